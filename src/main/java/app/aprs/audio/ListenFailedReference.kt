/*
 * Callback that passes its message to the module as the reason to stop everything.
 */
package app.aprs.audio

internal class ListenFailedReference(private val module: AprsAudioModule) : (String) -> Unit  {
    override operator fun invoke(message: String)  { listenFailed2(message) }
    fun listenFailed2(p0: String) {
        module.stopAllWithReason(p0)
    }
}
