// Stand-in for the Expo modules core (the host that loads these modules; not here): the base of
// every native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal var installedName: String = ""

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.emit(installedName, name, body)
  }
}
