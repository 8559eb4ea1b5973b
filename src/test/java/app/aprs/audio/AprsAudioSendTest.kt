/*
 * Checks the sending paths end to end. An SSTV picture built from a four-colour PNG is sent
 * through the phone or exported as a WAV, then decoded again with SstvDecoder. CW text is sent and
 * decoded with MorseDecoder, and CW fed in as input must reach onCwHeard. A send of one kind is
 * refused while the other kind is under way. Played audio is collected through
 * ShadowPlayedAudioTrack and its length is compared with the seconds the module predicts.
 * Tear-down resets held before destroying the module, so a test that held playback leaves nothing
 * held for the next.
 */
package app.aprs.audio

import android.Manifest
import android.graphics.Bitmap
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import morse.MorseDecoder
import morse.MorseToneGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import sstv.Image
import sstv.SstvDecoder
import testing.FAST_RGB_MODES
import testing.ShadowPlayedAudioTrack
import testing.hearInput
import testing.robolectricHost
import testing.waitFor

/** SSTV send and export, CW receive and send, through the stand-in host. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayedAudioTrack::class])
class AprsAudioSendTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = robolectricHost()
    private val audio = AprsAudioModule()
    /**
     * audio is also kept directly, so the tests can reach findMode, inputRouter and cwProcessor as
     * well as calling by name.
     */
    private val module = host.install(audio)

    /** Four blocks of colour, split at row 8 and column 16. */
    private val colours = intArrayOf(0xFFC02020.toInt(), 0xFF20A040.toInt(), 0xFF3040C0.toInt(), 0xFFC0C080.toInt())

    private fun sstvOptions(cwId: String = ""): Map<String, Any?> {
        val file = File(app.cacheDir, "picture.png")
        // Pixel `it` sits at row it / 32 and column it % 32, and takes block row / 8 * 2 + column
        // / 16. For example, it = 300 is row 9, column 12, which gives block 2.
        val pixels = IntArray(32 * 16) { colours[it / 32 / 8 * 2 + it % 32 / 16] }
        // The quality of 100 makes no difference for PNG, which is lossless, so the file holds the
        // exact colours.
        file.outputStream().use { Bitmap.createBitmap(pixels, 32, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An empty cwId sends no ID, which is how the other tests get a picture without one.
        return mapOf("modesJson" to FAST_RGB_MODES, "mode" to "Fast", "picture" to "file://${file.absolutePath}", "cwId" to cwId)
    }

    /** Decodes [pcm] with the SSTV decoder and checks each block's colour. */
    private fun assertPicture(pcm: ShortArray, rate: Int) {
        var complete: Image? = null
        // The decoder knows only the Fast mode, so it can only find that picture.
        val decoder = SstvDecoder(rate, object : SstvDecoder.Listener {
            override fun onStart(image: Image) {}
            override fun onLinesReady(image: Image, startLine: Int, endLine: Int) {}
            override fun onComplete(image: Image) { complete = image }
        }, listOf(audio.findMode(FAST_RGB_MODES, "Fast")))
        // The 16-bit samples are scaled into floats between -1 and 1 for the decoder.
        val samples = FloatArray(pcm.size) { pcm[it] / 32768f }
        decoder.feed(samples, 0, samples.size)
        val image = complete ?: throw AssertionError("no picture decoded")
        for (block in colours.indices) {
            // Samples each block's centre at row block / 2 * 8 + 4 and column block % 2 * 16 + 8.
            // For example, block 3 gives row 12, column 24, so index 408.
            val got = image.pixels[(block / 2 * 8 + 4) * 32 + block % 2 * 16 + 8]
            for (shift in intArrayOf(16, 8, 0)) {
                // Each of red, green and blue may be off by up to 16 levels after the round trip
                // through audio.
                assertEquals((colours[block] shr shift and 0xFF).toDouble(), (got shr shift and 0xFF).toDouble(), 16.0)
            }
        }
    }

    /** The text of the last Morse transmission heard in [pcm], with seven seconds of silence after it. */
    private fun morse(pcm: ShortArray, rate: Int): String {
        var text = ""
        // Only final results are kept, and a later one replaces an earlier one, so the last
        // transmission wins.
        val decoder = MorseDecoder(rate) { if (it.final) text = it.text }
        // Seven seconds of zeros are appended so the decoder hears the end of the transmission and
        // reports a final result.
        val samples = FloatArray(pcm.size + 7 * rate) { if (it < pcm.size) pcm[it] / 32768f else 0f }
        // Fed in chunks of 4800 samples, which is 0.1 s at 48000 Hz. The last chunk is whatever
        // remains.
        for (start in samples.indices step 4800) decoder.feed(samples, start, minOf(4800, samples.size - start))
        return text
    }

    /**
     * Sets what the input plays and grants the recording permission in one step.
     */
    private fun input(pcm: ShortArray = ShortArray(0), end: Int = 0) {
        hearInput(pcm, end)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun finished(event: String): Map<String, Any?> {
        waitFor { host.events(event).isNotEmpty() }
        return host.events(event).single()!!
    }

    @After
    fun tearDown() {
        // Cleared first so any playback still held is released before the module is destroyed.
        ShadowPlayedAudioTrack.held = false
        module.destroy()
        ShadowAudioRecord.clearSource()
        ShadowPlayedAudioTrack.take()
    }

    @Test
    fun aPictureSentFromThePhoneDecodesBackWithItsCwId() {
        val options = sstvOptions(cwId = "N0CALL")
        val seconds = module.call("sstvSendSeconds", options) as Double
        // Without the ID the send ends 0.3 s after the picture, and the ID follows 0.1 s after it.
        val pictureEnd = ((module.call("sstvSendSeconds", sstvOptions()) as Double - 0.3) * 48000).toInt()
        module.call("sstvSetSendSpeaker", true, 1.0)
        assertEquals("phone", module.call("sstvSend", options))
        val result = finished("onSstvSendFinished")
        // Robolectric names no loudspeaker route, so the copy only starts.
        assertEquals(mapOf("state" to "starting", "route" to 0, "part" to "send"), host.events("onSstvSpeaker").first())
        assertEquals("sent", result["result"])
        assertEquals("phone", result["via"])
        // 16 lines is the picture's full height.
        assertEquals(16, result["linesSent"])
        assertTrue(host.events("onSstvSendProgress").isNotEmpty())
        val played = ShadowPlayedAudioTrack.take()
        // The played length must match the predicted seconds to within 0.05 s.
        assertEquals(seconds, played.size / 48000.0, 0.05)
        assertPicture(played, 48000)
        assertEquals("N0CALL", morse(played.copyOfRange(pictureEnd, played.size), 48000))
    }

    @Test
    fun exportWritesAWavOfThePicture() {
        val file = File(app.cacheDir, "sstv-export/K1 ABC.wav")
        // The slash in the name becomes a space in the file name, and the file goes under
        // sstv-export in the cache folder.
        assertEquals("file://${file.absolutePath}", module.call("sstvExportSound", sstvOptions(), "K1/ABC"))
        val bytes = file.readBytes()
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        // Bytes 24 to 27 of a WAV header hold the sample rate, so the export is made at 12000 Hz.
        assertEquals(12000, wav.getInt(24))
        // Bytes 40 to 43 hold the data size, which equals the file size minus the 44-byte header.
        assertEquals(bytes.size - 44, wav.getInt(40))
        assertPicture(ShortArray((bytes.size - 44) / 2) { wav.getShort(44 + 2 * it) }, 12000)
    }

    @Test
    fun cwSentThroughTheAudioChannelDecodesBack() {
        input()
        assertEquals(true, module.call("connect", mapOf("sampleRate" to 48000)))
        val options = mapOf("text" to "CQ TEST", "wpm" to 20.0, "pitchHz" to 700.0)
        val seconds = module.call("cwSendSeconds", options) as Double
        assertEquals("audio-channel", module.call("cwSend", options))
        val result = finished("onCwSendFinished")
        assertEquals("sent", result["result"])
        assertEquals("audio-channel", result["via"])
        // The position ends at 7, the length of "CQ TEST".
        assertEquals(7, result["position"])
        val played = ShadowPlayedAudioTrack.take()
        assertEquals(seconds, played.size / 48000.0, 0.05)
        assertEquals("CQ TEST", morse(played, 48000))

        // A speed of 100 wpm is refused even when only the duration is asked for.
        val error = assertThrows(CodedException::class.java) { module.call("cwSendSeconds", mapOf("text" to "CQ", "wpm" to 100.0)) }
        assertEquals("ERR_SEND_FAILED", error.code)
    }

    @Test
    fun cwHeardFromTheInputReachesOnCwHeard() {
        val tone = MorseToneGenerator("CQ TEST", 20.0, 700.0, 48000.0)
        val buffer = FloatArray(48000 * 5)
        // count is how many samples the tone produced, which must fit in the five-second buffer.
        val count = tone.read(buffer, 0, buffer.size)
        // The tone is scaled to 16-bit samples and followed by 24000 zero samples, which is half a
        // second of quiet at 48 kHz.
        input(ShortArray(count + 24000) { if (it < count) (buffer[it] * 32767).toInt().toShort() else 0 })
        assertEquals("microphone", module.call("cwStart", mapOf<String, Any?>()))
        // The text streams while the over runs; its last letter closes with the over.
        waitFor(10_000) { (module.call("cwStats") as Map<*, *>)["pattern"] == "CQ TES" }
        val stats = module.call("cwStats") as Map<*, *>
        assertEquals(true, stats["listening"])
        assertEquals("microphone", stats["source"])
        assertEquals(700.0, stats["pitchHz"] as Double, 20.0)
        // The pitch and speed are estimated from the audio, so they are checked within 20 Hz and 2
        // wpm.
        assertEquals(20.0, stats["wpm"] as Double, 2.0)
        assertEquals(0, stats["droppedChunks"])
        waitFor(10_000) { host.events("onCwHeard").any { it!!["final"] == true } }
        assertEquals("CQ TEST", host.events("onCwHeard").last()!!["text"])
        assertEquals(true, module.call("cwStop"))
        // After stopping, the input router holds no state.
        assertEquals("", audio.inputRouter.state)
        assertEquals(false, (module.call("cwStats") as Map<*, *>)["listening"])

        // An input that fails stops the reader with its reason.
        input(end = -3)
        module.call("cwStart", mapOf<String, Any?>())
        assertEquals("audio capture failed (code -3)", finished("onCwStopped")["reason"])
    }

    @Test
    fun aSenderRefusesWhileTheOtherSends() {
        // With playback held, the CW send stays under way until cwStopSending, which gives the
        // test time to try the other sender.
        ShadowPlayedAudioTrack.held = true
        module.call("cwSend", mapOf("text" to "CQ"))
        assertEquals(true, module.call("cwIsSending"))
        // While CW is sent, the CW receiver is muted. Its state is awaited because sending starts
        // apart from the call.
        waitFor { audio.cwProcessor.muted }
        val refused = assertThrows(CodedException::class.java) { module.call("sstvSend", sstvOptions()) }
        // Code and message are compared as a pair, so both must match.
        assertEquals("ERR_SEND_FAILED" to "Could not send the picture: CW is being sent", refused.code to refused.message)
        module.call("cwStopSending")
        assertEquals("stopped", finished("onCwSendFinished")["result"])

        module.call("sstvSend", sstvOptions())
        assertEquals(true, module.call("sstvIsSending"))
        val refusedCw = assertThrows(CodedException::class.java) { module.call("cwSend", mapOf("text" to "CQ")) }
        assertEquals("ERR_SEND_FAILED" to "Could not send CW: a picture is being sent", refusedCw.code to refusedCw.message)
        module.call("sstvStopSending")
        assertEquals("stopped", finished("onSstvSendFinished")["result"])
        // Once both sends are over, the CW receiver is no longer muted.
        assertEquals(false, audio.cwProcessor.muted)
    }
}
