/*
 * Stops the audio modem first, then the module's running modes, and returns true once both calls
 * return.
 */
package app.aprs.audio

import kotlinx.coroutines.CoroutineScope

internal class DisconnectAction(private val module: AprsAudioModule) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        module.audioModem.stop()
        module.stopRunningModes()
        return true
    }
}
