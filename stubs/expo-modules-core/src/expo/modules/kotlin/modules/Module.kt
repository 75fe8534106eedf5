// Stand-in for expo-modules-core's Module: the host side sets appContext and listens to the events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  /** The host's ear: receives every sendEvent. */
  var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventListener?.invoke(name, body)
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data
