package app.aprs.audio

import kotlinx.coroutines.CoroutineScope

// Detaches the SSTV sink from the audio input, then stops the speaker and the receiver.
internal class SstvFinishAction(private val module: AprsAudioModule) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // The sink is removed first, so speaker and receiver stop after capture is detached.
        module.inputRouter.removeSink("sstv", module.audioModem)
        module.sstvSpeaker.stop()
        module.sstvReceiver.stop()
        return true
    }
}
