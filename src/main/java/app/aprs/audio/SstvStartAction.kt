/*
 * Starts SSTV reception by parsing the mode table, starting the receiver and the speaker, and then
 * attaching a 48 kHz capture sink named sstv to the input router. On success it returns the
 * router's state. If the router reports an error, the speaker and the receiver are stopped again
 * before AudioUnavailableException is thrown.
 */
package app.aprs.audio

import expo.modules.aprsaudiomodem.SstvStartOptions
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import sstv.SstvModeParser

internal class SstvStartAction(private val module: AprsAudioModule, private val options: SstvStartOptions) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val modes =
            try {
                // Any RuntimeException or JSONException from preparing or parsing the mode JSON
                // becomes ModeTableException, "unreadable" when it has no message.
                SstvModeParser.parseModes(module.parseJsonList(options.modesJson))
            } catch (e: RuntimeException) {
                throw ModeTableException(e.message ?: "unreadable")
            } catch (e: JSONException) {
                throw ModeTableException(e.message ?: "unreadable")
            }

        // The receiver and the speaker start before the sink is added, so no captured buffer
        // reaches them before they have started.
        module.sstvReceiver.start(
            modes,
            options.lockedMode,
            options.record,
        )
        module.sstvSpeaker.start()
        val request = AudioCapture.Want(
            sampleRate = 48000,
            source = module.inputSourceFor(options),
            deviceType = options.inputDeviceType
        )
        val error = module.inputRouter.addSink("sstv", AudioBufferListener(module), request, module.audioModem)
        // A null error from addSink means the sink was attached.
        if (error == null) {
            return module.inputRouter.state
        } else {
            module.sstvSpeaker.stop()
            module.sstvReceiver.stop()
            throw AudioUnavailableException(error)
        }
    }

}
