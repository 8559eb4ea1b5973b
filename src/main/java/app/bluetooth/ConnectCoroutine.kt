package app.bluetooth

/** Dials with the three given strings, passed to [AprsBleModule.dialDevice] in order. */
internal class ConnectCoroutine(private val module: AprsBleModule) {
    /**
     * Needs at least three String elements; any element past index 2 is ignored.
     */
    suspend fun run(arguments: Array<Any?>) =
            module.dialDevice(
                arguments[0] as String,
                arguments[1] as String,
                arguments[2] as String
            )
}
