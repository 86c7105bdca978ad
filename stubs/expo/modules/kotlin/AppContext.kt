// Stand-in for Expo's AppContext, with the part of React Native's bridge that the app's JavaScript
// uses (see ReactActivityDelegateWrapper): it creates the autolinked modules, runs their OnCreate,
// calls a module function by name with JavaScript's arguments, and keeps the events the modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.ExpoModulesPackageList
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Expo's AppContext is built by the React host around its ReactApplicationContext; this one takes
 * any Context and creates and starts its modules itself.
 */
class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null

  /** The events sent to JavaScript, in order: name and body. */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  val modules: Map<String, Module> = ExpoModulesPackageList.getModulesList()
    .map { it.getDeclaredConstructor().newInstance() }
    .onEach { it.start(this) }
    .associateBy { it.moduleDefinition.name }

  init {
    modules.values.forEach { it.moduleDefinition.onCreate() }
  }

  /** Calls [function] of [module] as JavaScript does; an async function gives its [Promise]. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val m = modules[module] ?: throw IllegalArgumentException("No module $module")
    val f = m.moduleDefinition.functions[function] ?: throw IllegalArgumentException("No function $module.$function")
    return f(args.toList())
  }

  /** Tears the React instance down: every module's OnDestroy runs. */
  fun destroy() {
    modules.values.forEach { it.moduleDefinition.onDestroy() }
    if (current === this) current = null
  }

  companion object {
    /** The running React instance's context, created with the first activity. */
    @Volatile var current: AppContext? = null

    fun start(activity: Activity): AppContext {
      val c = current ?: AppContext(activity.applicationContext).also { current = it }
      c.currentActivity = activity
      return c
    }
  }
}
