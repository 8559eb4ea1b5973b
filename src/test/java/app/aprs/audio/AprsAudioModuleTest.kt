/*
 * Drives AprsAudioModule through a Robolectric host by calling its functions by name, then checks
 * their return values, the stats maps and the events recorded under host.events. Input audio is
 * set with hearInput before each connect. Whatever the module plays is collected by
 * ShadowPlayedAudioTrack and demodulated again by a 1200-baud Modem, so a sent KISS frame can be
 * compared with what came out. Each test builds a fresh module, and tear-down destroys it before
 * clearing the recording source and taking any leftover played samples.
 */
package app.aprs.audio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Base64
import app.framing.Kiss
import app.framing.Modem
import app.framing.RadioMode
import expo.modules.kotlin.exception.CodedException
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
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import testing.ShadowPlayedAudioTrack
import testing.ax25Address
import testing.codeOf
import testing.hearInput
import testing.robolectricHost
import testing.usbDevice
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayedAudioTrack::class])
class AprsAudioModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = robolectricHost()
    /**
     * The installed handle: functions are invoked by name through call, or through start when the
     * answer arrives later.
     */
    private val module = host.install(AprsAudioModule())

    /** An APRS UI frame, N0CALL to APRS, as KISS. */
    private val kiss = Kiss.encodeFrame(
        ax25Address("APRS", 0x60) + ax25Address("N0CALL", 0x61) + byteArrayOf(0x03, 0xF0.toByte()) + "!4903.50N/07201.75W-".toByteArray(),
    )

    /**
     * Grants RECORD_AUDIO first, because connectWithoutTheRecordPermissionRejects shows connect
     * fails without it. The sample rate defaults to 48000 Hz.
     */
    private fun connect(options: Map<String, Any?> = mapOf("sampleRate" to 48000)): Any? {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return module.call("connect", options)
    }

    private fun stats() = module.call("stats") as Map<*, *>

    /** The frames a 1200-baud modem at [sampleRate] hears in what was played. */
    private fun playedFrames(sampleRate: Int = 48000): List<List<Byte>> {
        val heard = mutableListOf<List<Byte>>()
        val played = ShadowPlayedAudioTrack.take()
        // All played samples go to the modem in one feed at the given rate. Each frame is copied
        // to a List<Byte> because assertEquals compares arrays by identity, not by content.
        Modem(sampleRate, mode = RadioMode.vhf1200) { heard.add(it.toList()) }.feedSamples(played, played.size)
        return heard
    }

    @After
    fun tearDown() {
        // The module is destroyed before its input source is cleared, so nothing is still reading
        // from it when the source goes.
        module.destroy()
        ShadowAudioRecord.clearSource()
        ShadowPlayedAudioTrack.take()
    }

    @Test
    fun connectRunsTheModemWithItsOptions() {
        hearInput()
        // Edge values still connect: a sample rate of 0 and a negative input source. The chosen
        // mode and FX.25 check-byte count are then read back from stats.
        assertEquals(true, connect(mapOf("sampleRate" to 0, "modemMode" to "hf300", "fx25CheckBytes" to 16, "inputSource" to -1)))
        assertEquals(true, module.call("isConnected"))
        val stats = stats()
        assertEquals("hf300", stats["modemMode"])
        assertEquals(16, stats["fx25CheckBytes"])
        assertEquals("none", stats["pttKind"])
        // A negative source becomes voice recognition, which runs without input processing.
        assertEquals(true, stats["inputProcessingOff"])
    }

    @Test
    fun aFrameHeardAsAfskReachesOnData() {
        // The input carries the frame as 48 kHz AFSK, so the module must demodulate it to raise
        // onData.
        hearInput(Modem(48000) {}.encode(kiss)!!)
        connect()
        // The event comes from decoding that runs apart from the call, so the test polls for it.
        waitFor { host.events("onData").isNotEmpty() }
        // onData carries the frame as Base64 with NO_WRAP, so the string must equal the encoded
        // kiss exactly.
        assertEquals(Base64.encodeToString(kiss, Base64.NO_WRAP), host.events("onData").single()!!["data"])
        assertEquals(1, stats()["framesDecoded"])
    }

    @Test
    fun aWrittenFrameIsPlayedAsAfskAt22050Hz() {
        hearInput()
        connect(mapOf("sampleRate" to 22050))
        assertEquals(kiss.size, module.call("write", Base64.encodeToString(kiss, Base64.NO_WRAP)))
        // The checking modem must use the same 22050 Hz rate as the connection, or the tones would
        // be read at the wrong frequencies.
        assertEquals(listOf(kiss.toList()), playedFrames(22050))
        assertEquals(1, stats()["burstsSent"])
    }

    @Test
    fun captureMovesToTheAskedInputAndTransmitTextPlaysKiss() {
        hearInput()
        assertEquals(false, module.call("isCapturing"))
        // Before connect there is no running modem, so port selection is refused.
        assertEquals("ERR_NOT_RUNNING", codeOf { module.call("connectPort", 0) })
        connect()
        val audio = app.getSystemService(AudioManager::class.java)
        shadowOf(audio).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()))
        // The only registered input is the USB device, so capture moves to it. The returned name
        // is built from type 11 and the device name Robolectric gives it.
        assertEquals("USB audio (type 11) \"robolectric\"", module.call("startCapture", AudioDeviceInfo.TYPE_USB_DEVICE))
        assertEquals("Automatic", module.call("connectPort", 0))
        assertEquals(true, module.call("isCapturing"))
        // transmitText returns the byte count, and the same bytes come out of the speaker path as
        // an AFSK frame.
        assertEquals(kiss.size, module.call("transmitText", Base64.encodeToString(kiss, Base64.NO_WRAP)))
        assertEquals(listOf(kiss.toList()), playedFrames())
    }

    @Test
    fun writeRejectsWhileNotConnected() {
        val error = assertThrows(CodedException::class.java) { module.call("write", "AAAA") }
        assertEquals("ERR_NOT_RUNNING", error.code)
    }

    @Test
    fun disconnectStopsQuietlyAndAFailedInputCloses() {
        hearInput()
        connect()
        // A requested disconnect emits no onClose. Only a failure of the input does.
        assertEquals(true, module.call("disconnect"))
        assertEquals(false, module.call("isConnected"))
        assertTrue(host.events("onClose").isEmpty())

        // The input now ends with code -3. The module closes by itself, puts that code in the
        // reason and reports it is no longer connected.
        hearInput(end = -3)
        connect()
        waitFor { host.events("onClose").isNotEmpty() }
        assertEquals("audio capture failed (code -3)", host.events("onClose").single()!!["reason"])
        assertEquals(false, module.call("isConnected"))
    }

    @Test
    fun connectWithoutTheRecordPermissionRejects() {
        // No permission is granted in this test, so even empty options are refused before anything
        // starts.
        val error = assertThrows(CodedException::class.java) { module.call("connect", mapOf<String, Any?>()) }
        assertEquals("ERR_MISSING_PERMISSION", error.code)
        assertEquals(false, module.call("hasPermission"))
    }

    @Test
    fun supportAndDevices() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        assertEquals(true, module.call("isSupported"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, module.call("hasPermission"))
        val audio = app.getSystemService(AudioManager::class.java)
        shadowOf(audio).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()))
        // The USB input is listed with id 0, type 11 and input true.
        val usbAudio = mapOf("id" to 0, "type" to 11, "name" to "USB audio (type 11) \"robolectric\"", "input" to true)
        assertTrue(usbAudio in module.call("listDevices") as List<*>)

        val usb = app.getSystemService(UsbManager::class.java)
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x0d8c, 0x013c, UsbConstants.USB_CLASS_HID), true)
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 0x1209, 0x0001), true)
        // Only the first device, added with the HID class, is offered for PTT, and it is named
        // TNC. The second device, added without that class, is left out.
        assertEquals(
            listOf(mapOf("path" to "/dev/bus/usb/001/003", "vendorId" to 0x0d8c, "productId" to 0x013c, "name" to "TNC", "accessible" to true)),
            module.call("listPttDevices"),
        )
    }

    @Test
    fun aRefusedPttCardIsNotAskedAgainUnlessAsked() {
        val usb = app.getSystemService(UsbManager::class.java)
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x0d8c, 0x013c, UsbConstants.USB_CLASS_HID), false)
        val options = mapOf("vendorId" to 0x0d8c, "productId" to 0x013c, "path" to "/dev/bus/usb/001/003", "ask" to false)
        val action = "expo.modules.aprsaudiomodem.CM108_PERMISSION"
        // start returns at once, and the call resolves only when a permission answer is broadcast.
        val call = module.start("requestPttPermission", options)
        // Robolectric shows no dialog: the test answers it.
        waitFor { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(action) } }
        // The answer is sent only to this app's package and reports the permission as refused.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertEquals(false, call.await())
        // Asked again without ask: refused at once, with no receiver waiting for an answer.
        assertEquals(false, module.call("requestCm108PttPermission", options))
        // No receiver is left registered for the permission action, so nothing is waiting for
        // another answer.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(action) })
    }

    @Test
    fun readLogShowsTheModulesLines() {
        hearInput()
        connect()
        val log = module.call("readLog") as List<*>
        // Lines are matched by ending and by substring, so any text in front of a line doesn't
        // affect the check.
        assertTrue(log.any { (it as String).endsWith("module started") })
        assertTrue(log.any { (it as String).contains("modem started: vhf1200 at 48000 Hz") })
    }
}
