package app.bluetooth

/** Dials with the three given strings, passed to [AprsBleModule.dialDeviceEntry] in order. */
internal class CommandCoroutine(private val module: AprsBleModule) {
    /**
     * Needs at least three String elements; any element past index 2 is ignored.
     */
    suspend fun run(arguments: Array<Any?>) =
            module.dialDeviceEntry(
                arguments[0] as String,
                arguments[1] as String,
                arguments[2] as String
            )
}
