// Stand-in for Expo's Module and its definition DSL (see ReactActivityDelegateWrapper): a name,
// events, OnCreate and OnDestroy, and functions of 0 to 3 arguments, async ones with a Promise.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
    private set
  lateinit var moduleDefinition: ModuleDefinitionData
    private set

  abstract fun definition(): ModuleDefinitionData

  internal fun start(context: AppContext) {
    appContext = context
    moduleDefinition = definition()
  }

  fun sendEvent(name: String, body: Bundle?) {
    @Suppress("DEPRECATION")
    sendEvent(name, body?.let { b -> b.keySet().associateWith { b.get(it) } })
  }

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    require(name in moduleDefinition.events) { "Event $name is not declared" }
    appContext.events += name to (body ?: emptyMap())
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  /** A function of 0 to 3 arguments; the lambda's own parameters tell how many. */
  fun Function(name: String, body: kotlin.Function<Any?>) {
    functions[name] = { a ->
      when (body) {
        is Function0<*> -> body()
        is Function1<*, *> -> (body as (Any?) -> Any?)(a[0])
        is Function2<*, *, *> -> (body as (Any?, Any?) -> Any?)(a[0], a[1])
        else -> (body as (Any?, Any?, Any?) -> Any?)(a[0], a[1], a[2])
      }
    }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) { functions[name] = { Promise().also(body) } }
  /**
   * Async functions take at most one argument besides the Promise here, unlike Expo's DSL.
   */
  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    functions[name] = { a -> Promise().also { body(a[0] as P0, it) } }
  }

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
