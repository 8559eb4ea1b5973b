package enginehost

import expo.modules.kotlin.modules.Module

/**
 * The module instance that hosts the engine now. A module only clears the registration (and the
 * engine's availability) while it is still the one registered.
 */
object EngineHostRegistry {
    @Volatile
    var module: Module? = null
}
