// Stand-in for Expo's ReactActivityDelegateWrapper. Expo's module runtime is part of the host and
// needs React Native's JavaScript engine, which can't load on the JVM. This one starts the app's
// Expo modules with the React host and hands the activity's lifecycle to the listeners of the
// autolinked packages.
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

/**
 * Only onCreate and onNewIntent reach the listeners here; Expo's wrapper also forwards onResume,
 * onPause, onDestroy and onBackPressed.
 */
class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

  private val listeners = ExpoModulesPackageList.getPackageList()
    .flatMap { it.createReactActivityLifecycleListeners(activity) }

  override fun onCreate(savedInstanceState: Bundle?) {
    AppContext.start(activity)
    delegate.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
  }

  override fun onNewIntent(intent: Intent): Boolean {
    val handled = listeners.map { it.onNewIntent(intent) }.any { it }
    return delegate.onNewIntent(intent) || handled
  }
}
