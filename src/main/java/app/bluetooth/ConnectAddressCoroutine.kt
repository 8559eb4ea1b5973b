package app.bluetooth

/** Dials with the two given strings, leaving the middle argument of
  * [AprsBleModule.dialDevice] empty. */
internal class ConnectAddressCoroutine(private val module: AprsBleModule) {
    /**
     * Needs at least two String elements; null or other types fail the cast.
     */
    suspend fun run(arguments: Array<Any?>) =
        module.dialDevice(
            arguments[0] as String,
            "",
            arguments[1] as String,
        )
}
