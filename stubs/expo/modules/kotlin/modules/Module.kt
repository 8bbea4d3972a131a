// Stand-in for Expo's module runtime: the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    /** Set by the host before it uses the module. */
    var appContext: AppContext = AppContext()

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        appContext.onEvent(name, body)
    }
}
