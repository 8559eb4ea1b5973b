package enginehost

/**
 * Whether the JS engine is hosted and running. JS reports it through the background link module;
 * the module's destruction and stopEngineHost end it.
 */
object EngineHost {
    @Volatile
    private var available: Boolean = false

    fun setAvailable(available: Boolean) {
        this.available = available
    }

    fun isRunning(): Boolean = available

    fun stop() {
        available = false
    }
}
