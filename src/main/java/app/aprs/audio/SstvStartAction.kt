package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvStartOptions
import kotlinx.coroutines.CoroutineScope
import sstv.SstvModeParser

internal class SstvStartAction(private val module: AprsAudioModule, private val options: SstvStartOptions) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val modes =
            try {
                // Any RuntimeException from preparing or parsing the mode JSON becomes
                // ModeTableException, "unreadable" when it has no message.
                SstvModeParser.parse(module.prepareModesJson(options.modesJson))
            } catch (e: RuntimeException) {
                throw ModeTableException(e.message ?: "unreadable")
            }

        module.sstvReceiver.configure(
            modes,
            options.lockedMode,
            options.record,
        )
        // Started before capture is attached, so it is already running when buffers arrive.
        module.sstvSpeaker.start()
        val request = AudioModem.CaptureRequest(
            sampleRate = 48000,
            inputSource = module.resolveInputSourceFor(options),
            deviceType = options.inputDeviceType
        )
        val error = module.audioModem.addSink("sstv", AudioBufferListener(module), request, module.sstvSession)
        if (error == null) {
            return module.audioModem.state
        } else {
            // Undo the speaker start and receiver setup before reporting the error.
            module.sstvSpeaker.stop()
            module.sstvReceiver.finish()
            throw AudioUnavailableException(error)
        }
    }

}
