package app.aprs.audio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.MediaStore
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import morse.MorseToneGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource
import sstv.Image
import sstv.ImageSegment
import sstv.Segment
import sstv.SstvDecoder as Decoder
import sstv.SstvModeParser
import sstv.SilenceSegment
import testing.FAST_RGB_MODES
import testing.ShadowPlayedAudioTrack
import testing.ShadowUsbAudioRecord
import testing.pcm
import testing.robolectricHost
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPlayedAudioTrack::class])
class SstvJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = robolectricHost()
    private val module = host.install(AprsAudioModule())

    /**
     * The modes are parsed from the same JSON the module is given, so modes[0] is the Fast mode
     * the module will use.
     */
    private val modes = SstvModeParser.parseModes(module.module.parseJsonList(FAST_RGB_MODES))

    private val red = 0xFFC02020.toInt()
    private val blue = 0xFF3040C0.toInt()

    /** Set to fail the next read of the input, as a device that goes away. */
    @Volatile private var fail = false

    /**
     * The input plays [sound] at 48 kHz four times faster than real time (the receiver's queue
     * drops what it cannot take), then silence in real time until [fail].
     */
    private fun input(vararg sound: Segment) {
        // The segments are rendered one after another into float samples.
        val pcm = pcm(*sound)
        var position = 0
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Checked on every read, so setting fail stops the input at its next read,
                // wherever playback has got to.
                if (fail) return -3
                val count = minOf(size, pcm.size - position)
                // At 48 kHz, size / 48 ms is real time and size / 192 ms is four times faster. For
                // example, 4800 samples take 25 ms while sound remains and 100 ms once it has run
                // out.
                Thread.sleep(if (count > 0) size / 192L else size / 48L)
                // The whole request is zeroed before copying, so once the sound runs out each read
                // returns a full block of silence.
                data.fill(0, offset, offset + size)
                for (i in 0 until count) data[offset + i] = (pcm[position + i] * 32767).toInt().toShort()
                position += maxOf(count, 0)
                // Every read reports the full size requested, never a short read or an end.
                return size
            }
        }
        ShadowAudioRecord.setSource(source)
        // The USB shadow gets the same source, so a capture opened through that path hears the
        // same sound.
        ShadowUsbAudioRecord.source = source
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun event(name: String, match: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
        // Waits up to 20 s, because the input plays in real time after the sound and some events
        // come only after long quiet periods.
        waitFor(20_000) { host.events(name).any { match(it!!) } }
        return host.events(name).first { match(it!!) }!!
    }

    private fun assertColour(expected: Int, got: Int) {
        for (shift in intArrayOf(16, 8, 0)) assertEquals((expected shr shift and 0xFF).toDouble(), (got shr shift and 0xFF).toDouble(), 24.0)
    }

    private fun file(uri: Any?) = File((uri as String).removePrefix("file://"))

    @After
    fun tearDown() {
        module.destroy()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun aPictureHeardIsReceivedSavedRecordedAndIdentified() {
        // Columns 0 to 15 are red and columns 16 to 31 are blue.
        val picture = IntArray(32 * 16) { if (it % 32 < 16) red else blue }
        // The order is a lead-in of silence, the picture, a 0.2 s gap, a CW ID at 25 wpm and 700
        // Hz, then 11 s of quiet, which outlasts the 10 s the ID is listened for.
        input(SilenceSegment(0.5, 48000.0), ImageSegment(modes[0], picture, 48000.0), SilenceSegment(0.2, 48000.0),
            MorseToneGenerator("N0CALL", 25.0, 700.0, 48000.0), SilenceSegment(11.0, 48000.0))
        val options = mapOf("modesJson" to FAST_RGB_MODES, "record" to true, "inputDeviceType" to 15)
        assertEquals("microphone", module.call("sstvStart", options))

        // fromVis true means the mode was found from the VIS header, not from a lock.
        assertEquals(mapOf("mode" to "Fast", "width" to 32, "height" to 16, "fromVis" to true),
            event("onSstvStarted").filterKeys { it in setOf("mode", "width", "height", "fromVis") })
        val finished = event("onSstvFinished")
        // The picture finished normally with all 16 lines.
        assertEquals(listOf("Fast", 16, "complete"), listOf(finished["mode"], finished["linesDone"], finished["finish"]))
        assertTrue(host.events("onSstvProgress").isNotEmpty())
        val saved = BitmapFactory.decodeFile(file(finished["uri"]).path)
        assertEquals(listOf(32, 16), listOf(saved.width, saved.height))
        // (8, 8) and (24, 8) are the centres of the left and right halves.
        assertColour(red, saved.getPixel(8, 8))
        assertColour(blue, saved.getPixel(24, 8))

        // The CW ID after the picture is final once the 10 s it is listened for have passed.
        val id = event("onSstvId") { it["final"] == true }
        assertEquals(listOf("N0CALL", finished["uri"], true), listOf(id["text"], id["picture"], id["after"]))
        // Only these keys are compared, so other stats may hold anything.
        assertEquals(mapOf("listening" to true, "source" to "microphone", "droppedChunks" to 0),
            (module.call("sstvStats") as Map<*, *>).filterKeys { it in setOf("listening", "source", "droppedChunks") })
        // Set only after the ID is final, so the stop reason reported is the capture failure.
        fail = true
        assertEquals("audio capture failed (code -3)", event("onSstvStopped")["reason"])

        // The recording is a 12 kHz WAV that decodes back to the picture.
        val recording = event("onSstvRecording")
        assertEquals(finished["uri"], recording["picture"])
        val wav = ByteBuffer.wrap(file(recording["recording"]).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val text = { at: Int -> String(wav.array(), at, 4, Charsets.US_ASCII) }
        // The expected header holds the RIFF size (total − 8), a 16-byte fmt chunk, PCM format 1,
        // one channel, 12000 Hz, a byte rate of 24000 (12000 × 2 bytes), a block of 2 bytes, 16
        // bits per sample, and a data size of total − 44.
        assertEquals(listOf("RIFF", wav.capacity() - 8, "WAVE", "fmt ", 16, 1, 1, 12000, 24000, 2, 16, "data", wav.capacity() - 44),
            listOf(text(0), wav.getInt(4), text(8), text(12), wav.getInt(16), wav.getShort(20).toInt(), wav.getShort(22).toInt(),
                wav.getInt(24), wav.getInt(28), wav.getShort(32).toInt(), wav.getShort(34).toInt(), text(36), wav.getInt(40)))
        // The 16-bit samples after the 44-byte header are scaled to floats for a fresh decoder at
        // 12000 Hz.
        val audio = FloatArray((wav.capacity() - 44) / 2) { wav.getShort(44 + it * 2) / 32768f }
        var decoded: Image? = null
        Decoder(12000, object : Decoder.Listener {
            override fun onStart(image: Image) {}
            override fun onLinesReady(image: Image, startLine: Int, endLine: Int) {}
            override fun onComplete(image: Image) { decoded = image }
        }, modes).feed(audio, 0, audio.size)
        assertEquals(16, decoded!!.lineCount)
        // Pixel (24, 8) lies in the right half, so it must come back blue.
        assertColour(blue, decoded!!.pixels[8 * 32 + 24])
    }

    @Test
    @Config(shadows = [ShadowUsbAudioRecord::class])
    fun theSpeakerCopyPlaysAPictureHeardAfterAModemSession() {
        // The built-in speaker is the only output and the device audio tracks are routed to, so
        // the speaker copy can find a route.
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(speaker))
        ShadowAudioTrack.setRoutedDevice(speaker)
        input()
        assertEquals(true, module.call("connect", mapOf("sampleRate" to 48000)))
        // A modem session is opened and closed first, so SSTV receive must start cleanly after it.
        assertEquals(true, module.call("disconnect"))
        input(SilenceSegment(0.5, 48000.0), ImageSegment(modes[0], IntArray(32 * 16) { red }, 48000.0))
        // Drains what was played earlier, so the final check sees only the speaker copy.
        ShadowPlayedAudioTrack.take()
        module.call("sstvStart", mapOf("modesJson" to FAST_RGB_MODES))
        module.call("sstvSetSpeaker", true, 0.5)
        // The receive copy asks for the route every 500 ms of a clock that stands still here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        event("onSstvFinished")
        assertEquals("playing", (module.call("sstvStats") as Map<*, *>)["speaker"])
        // Any non-zero sample shows the copy really played sound.
        assertTrue(ShadowPlayedAudioTrack.take().any { it != 0.toShort() })
    }

    @Test
    fun aCwIdHeardAloneIsFinalAfterTwentySecondsOfQuiet() {
        // The 21 s of quiet after the ID outlasts the 20 s the test name gives for an ID heard
        // without a picture.
        input(SilenceSegment(0.5, 48000.0), MorseToneGenerator("N0CALL", 25.0, 700.0, 48000.0), SilenceSegment(21.0, 48000.0))
        module.call("sstvStart", mapOf("modesJson" to FAST_RGB_MODES))
        val id = event("onSstvId") { it["final"] == true }
        // With no picture before it, the ID links to no picture, and after is false.
        assertEquals(listOf("N0CALL", "", false), listOf(id["text"], id["picture"], id["after"]))
        assertEquals(true, module.call("sstvStop"))
        assertEquals(false, (module.call("sstvStats") as Map<*, *>)["listening"])
    }

    @Test
    fun aLockedModeIsUsedWhateverVisIsHeard() {
        // Four seconds of silence come before the picture, which leaves time for the lock to be
        // set after sstvStart. The picture is all zero pixels.
        input(SilenceSegment(4.0, 48000.0), ImageSegment(modes[0], IntArray(32 * 16), 48000.0))
        // Makes a two-mode table by string splicing. The first copy loses its closing bracket and
        // the second loses its opening bracket and is renamed Locked with VIS 45. The picture
        // heard still carries Fast's VIS 44.
        val twoModes = FAST_RGB_MODES.dropLast(1) + "," + FAST_RGB_MODES.drop(1).replace("\"Fast\",\"vis\":44", "\"Locked\",\"vis\":45")
        module.call("sstvStart", mapOf("modesJson" to twoModes))
        module.call("sstvSetLockedMode", "Locked")
        assertEquals("Locked", event("onSstvStarted")["mode"])
    }

    @Test
    fun badTablesRejectWithTheModeErrors() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Text that isn't JSON and a mode with only a name both fail when the modes are read.
        for (table in listOf("not json", """[{"name":"Fast"}]""")) {
            val error = assertThrows(CodedException::class.java) { module.call("sstvStart", mapOf("modesJson" to table)) }
            assertEquals("ERR_SSTV_MODES", error.code)
        }
        val picture = { table: String, markup: String ->
            assertThrows(CodedException::class.java) {
                module.call("sstvMakePicture", mapOf("modesJson" to table, "mode" to "Fast", "markupJson" to markup))
            }.code
        }
        // A broken or empty table fails with ERR_SSTV_MODE, while a good table with broken markup
        // fails with ERR_PICTURE.
        assertEquals("ERR_SSTV_MODE", picture("[", ""))
        assertEquals("ERR_SSTV_MODE", picture("[]", ""))
        assertEquals("ERR_PICTURE", picture(FAST_RGB_MODES, "[{"))
    }

    @Test
    fun picturesAndRecordingsAreSavedToTheSharedFolders() {
        val source = File(app.cacheDir, "saved.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val saves = mapOf(
            listOf("sstvSaveToPhotos", source.path, "Field day", "N0CALL") to listOf("Pictures/Field day", "N0CALL.png", "image/png"),
            listOf("savePictureToPhotos", source.path, "N0CALL", "image/jpeg", "Field day") to listOf("Pictures/Field day", "N0CALL.jpg", "image/jpeg"),
            listOf("saveToDownloads", source.path, "N0CALL.png", "image/png") to listOf("Download", "N0CALL.png", "image/png"),
            listOf("sstvSaveRecording", "file://" + source.path, "N0CALL") to listOf("Recordings/APRS Connect SSTV", "N0CALL.wav", "audio/x-wav"),
        )
        for ((call, entry) in saves) {
            // The arguments after the name are spread into the call.
            val uri = Uri.parse(module.call(call[0], *call.drop(1).toTypedArray()) as String)
            app.contentResolver.query(uri, arrayOf("relative_path", "_display_name", "mime_type", "is_pending"), null, null, null)!!.use {
                it.moveToFirst()
                // An is_pending of "0" means each entry is finished and visible in the shared
                // folder.
                assertEquals(entry + "0", (0..3).map { column -> it.getString(column) })
            }
            // The saved content must be the source bytes unchanged.
            assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toList() })
        }
        // A source that doesn't exist fails the save.
        val error = assertThrows(CodedException::class.java) { module.call("sstvSaveToPhotos", "/no/such.png", "", "") }
        assertEquals("ERR_SAVE_FAILED", error.code)
    }

    @Test
    fun playbackStartsAndStops() {
        val recording = File(app.cacheDir, "heard.wav").apply { writeBytes(ByteArray(44)) }
        // The player reports 2500 ms for this file, so sstvPlay returns 2.5 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.path), ShadowMediaPlayer.MediaInfo(2500, 0))
        assertEquals(2.5, module.call("sstvPlay", "file://" + recording.path))
        assertEquals(0.0, module.call("sstvPlaybackPosition"))
        module.call("sstvStopPlaying")
        // Exactly one playback event is sent, on stop, with playing false.
        assertEquals(listOf(mapOf("uri" to "file://" + recording.path, "playing" to false)), host.events("onSstvPlayback"))
        // A path to a file that doesn't exist fails to play.
        val error = assertThrows(CodedException::class.java) { module.call("sstvPlay", "/no/such.wav") }
        assertEquals("ERR_PLAYBACK_FAILED", error.code)
    }

    @Test
    fun pickedPicturesResolveToFilesAndACancelToNull() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Pickers are started from the current activity, so one is set up here.
        host.appContext.currentActivity = activity
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(7, 8, 9)) }

        var call = module.start("sstvPickPicture", "library")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        var started = shadowOf(activity).nextStartedActivityForResult
        // The library choice uses the system photo picker action.
        assertEquals("android.provider.action.PICK_IMAGES", started.intent.action)
        module.activityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals(listOf<Byte>(7, 8, 9), file(call.await()).readBytes().toList())

        call = module.start("sstvPickPicture", "camera")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        started = shadowOf(activity).nextStartedActivityForResult
        // The camera writes through the app's FileProvider.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("app.aprs.aprsaudiomodem.camera", output.authority)
        // The test writes the bytes in place of a camera.
        app.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(4, 5)) }
        // The camera result has no data. The module reads what was written to the output URI it
        // gave.
        module.activityResult(activity, started.requestCode, Activity.RESULT_OK, null)
        assertEquals(listOf<Byte>(4, 5), file(call.await()).readBytes().toList())

        call = module.start("sstvPickPicture", "library")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        module.activityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        // A cancelled pick resolves to null, not to an error.
        assertNull(call.await())

        // The viewer is started with the given URI as its data.
        assertEquals(true, module.call("openWithViewer", Uri.fromFile(photo).toString(), "image/jpeg"))
        assertEquals(Uri.fromFile(photo), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun aPictureIsMadeAtTheModesSizeAndShrunk() {
        // The card colour is given without alpha and comes back as the blue used in these tests.
        val made = module.call("sstvMakePicture", mapOf("modesJson" to FAST_RGB_MODES, "mode" to "Fast", "callsign" to "N0CALL",
            "cardColour" to 0x3040C0)) as Map<*, *>
        val picture = BitmapFactory.decodeFile(file(made["uri"]).path)
        assertEquals(listOf(32, 16), listOf(picture.width, picture.height))
        assertColour(blue, picture.getPixel(0, 0))
        // The call sign is drawn on the card.
        assertTrue((0 until 32 * 16).any { picture.getPixel(it % 32, it / 32) != picture.getPixel(0, 0) })

        val large = File(app.cacheDir, "large.png")
        large.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(red) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shrunk = module.call("shrinkPicture", large.path, 100, 80) as Map<*, *>
        // The scale is min(100 / 400, 80 / 200) = 0.25, so the 400 × 200 source becomes 100 × 50
        // and keeps its 2:1 shape. The source size is reported alongside.
        assertEquals(listOf(100, 50, 400, 200), listOf("width", "height", "sourceWidth", "sourceHeight").map { shrunk[it] })
        val copy = BitmapFactory.decodeFile(file(shrunk["uri"]).path)
        assertEquals(listOf(100, 50), listOf(copy.width, copy.height))
        // The centre pixel of the copy keeps the source's red.
        assertColour(red, copy.getPixel(50, 25))
    }
}
