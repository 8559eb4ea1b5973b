// The example plays the host's part: Robolectric stands in for the phone, the stand-in Expo host
// for the JS runtime. It installs each module, sets it going with input made here and prints what
// comes back. Run: mvn -B -q -Pexample -DskipTests test
package example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Base64
import app.aprs.audio.AprsAudioModule
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import app.bluetooth.AprsBleModule
import app.bluetooth2.BluetoothModule
import app.exitinfo.ExitInfoModule
import app.framing.Kiss
import app.framing.Modem
import expo.modules.aprsbackgroundlink.AprsBackgroundLinkModule
import expo.modules.aprsbackgroundlink.BackgroundLinkService
import aprs.usb.UsbSerialModule
import android.content.Intent
import androidx.car.app.HandshakeInfo
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import app.ixvora.AprsCarAppService
import app.ixvora.IxvoRaModule
import expo.modules.kotlin.host.ExpoHost
import sstv.ImageSegment
import sstv.SegmentSequence
import sstv.SstvModeParser
import sstv.SilenceSegment
import location.LocationModule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.time.Duration
import org.robolectric.shadows.ShadowBluetoothDevice
import testing.FAST_RGB_MODES
import testing.ShadowPlayedAudioTrack
import testing.ax25Address
import testing.hearInput
import testing.usbDevice
import testing.waitFor
import java.util.UUID
import kotlin.system.exitProcess

/**
 * Runs under Robolectric, so system services, permissions, Bluetooth, USB, the audio input and the
 * main looper are all shadows that each section sets up before installing its module. One host is
 * shared by every section; the main-thread looper stays paused unless a section idles it.
 */
@RunWith(RobolectricTestRunner::class)
// Robolectric's AudioTrack takes no shorts: this test shadow plays them for the audio modem.
@Config(shadows = [ShadowPlayedAudioTrack::class])
class ExampleRun {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The lambda handed to the host idles the paused main looper, so whatever was posted to the
     * main thread runs each time the host calls it.
     */
    private val host = ExpoHost(app) { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun run() {
        location()
        exitInfo()
        backgroundLink()
        bluetooth()
        bluetoothLe()
        usbSerial()
        car()
        audioModem()
        sstvReceive()
    }

    private fun location() {
        // The permission is granted before install, so the module sees it from its first call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        // The shadow manager returns this fix for GPS_PROVIDER, so getLastKnownPosition can report
        // latitude 47.37, longitude 8.54 with no real provider running.
        shadowOf(manager).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.37; longitude = 8.54; time = 1_700_000_000_000 }
        )
        val module = host.install(LocationModule())
        println("AprsLocation.isPlayServicesAvailable -> ${module.call("isPlayServicesAvailable")}")
        println("AprsLocation.getLastKnownPosition -> ${module.call("getLastKnownPosition")}")
        module.destroy()
    }

    // Robolectric starts no service by itself: the example plays Android and runs the one sent.
    private fun backgroundLink() {
        val module = host.install(AprsBackgroundLinkModule())
        // start returns a pending call instead of a value; it is awaited only after the service
        // below has been created and started.
        val call = module.start("start", "APRS", "Receiving", false, 15000, 0.0, false)
        var intent: Intent? = null
        // Polls until the module's startService intent shows up among the started services,
        // keeping that intent for buildService.
        waitFor { shadowOf(app).nextStartedService.also { intent = it } != null }
        // Creates the service from the captured intent and delivers onStartCommand with flags 0
        // and startId 1.
        val service = Robolectric.buildService(BackgroundLinkService::class.java, intent).create().startCommand(0, 1)
        // Advances the paused main looper's clock by twenty seconds, so delayed main-thread posts
        // such as ticks run at once without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        println("AprsBackgroundLink.start -> ${call.await()}, isRunning -> ${module.call("isRunning")}, onTick -> ${host.events("onTick")}")
        println("AprsBackgroundLink.stop -> ${module.call("stop")}")
        service.destroy()
        // Read after the service is destroyed, so the printout shows the state once both stop and
        // destruction have happened.
        println("AprsBackgroundLink.isRunning -> ${module.call("isRunning")}")
        module.destroy()
    }

    private fun exitInfo() {
        val module = host.install(ExitInfoModule())
        println("AprsExitInfo.isSupported -> ${module.call("isSupported")}")
        println("AprsExitInfo.setStateSummary -> ${module.call("setStateSummary", "example")}")
        println("AprsExitInfo.getExitReasons -> ${module.call("getExitReasons", 1000)}")
        println("AprsExitInfo.getMemory -> ${module.call("getMemory")}")
        module.destroy()
    }

    private fun bluetooth() {
        // Bonded devices and the enabled state are set before install, so listPaired and connect
        // see only this one shadow device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val radio = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(radio).setName("TNC")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(radio))
        val module = host.install(BluetoothModule())
        println("AprsBtClassic.isSupported/isEnabled/hasPermission -> " +
            "${module.call("isSupported")}/${module.call("isEnabled")}/${module.call("hasPermission")}")
        println("AprsBtClassic.listPaired -> ${module.call("listPaired")}")
        println("AprsBtClassic.connect -> ${module.call("connect", radio.address)}")
        println("AprsBtClassic.write -> ${module.call("write", "wADAAA==")}")
        // The four-byte buffer is filled from the shadow RFCOMM socket's output sink, where the
        // module's write lands, and each byte is then printed as two hex digits.
        val sent = ByteArray(4)
        shadowOf(radio.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink.read(sent)
        println("  the radio got ${sent.joinToString(" ") { "%02x".format(it) }}")
        println("AprsBtClassic.disconnect -> ${module.call("disconnect")}")
        module.destroy()
    }

    // A shadow LE radio offering the BLE KISS TNC service: the radio notifies on 0003, takes writes on 0002.
    private fun bluetoothLe() {
        val kiss = BluetoothGattService(UUID.fromString("00000001-ba2a-46c9-ae49-01b0961f68bb"), 0)
        // The UUID template puts n into the first group: n = 2 gives 00000002-ba2a-…, the write
        // characteristic; n = 3 gives 00000003-…, the notify one.
        for ((n, property) in listOf(2 to BluetoothGattCharacteristic.PROPERTY_WRITE, 3 to BluetoothGattCharacteristic.PROPERTY_NOTIFY))
            kiss.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("0000000$n-ba2a-46c9-ae49-01b0961f68bb"), property, 0))
        val radio = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:66")
        // Runs when the module opens GATT to this device: it makes the KISS service discoverable,
        // lets both characteristics notify, and then completes the connection.
        shadowOf(radio).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(kiss)
            kiss.characteristics.forEach(shadowOf(gatt)::allowCharacteristicNotification)
            gatt.connect()
        }
        val module = host.install(AprsBleModule())
        println("AprsBle.connectAddress -> ${module.call("connectAddress", radio.address, "auto")}")
        println("AprsBle.write -> ${module.call("write", "wADAAA==")}")
        println("AprsBle.disconnect -> ${module.call("disconnect")}")
        module.destroy()
    }

    private fun usbSerial() {
        // Without the USB host feature the module has no USB to report; the device is added with
        // permission already granted, so connect needs no permission prompt.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x1209, 0x0001), true)
        val module = host.install(UsbSerialModule())
        println("AprsUsbSerial.isSupported -> ${module.call("isSupported")}")
        println("AprsUsbSerial.listDevices -> ${module.call("listDevices")}")
        // Vendor and product ids match the device added above, so connect finds that device.
        println("AprsUsbSerial.connect -> ${module.call("connect", 0x1209, 0x0001, 9600, true)}")
        println("AprsUsbSerial.write -> ${module.call("write", "wADAAA==")}")
        println("AprsUsbSerial.disconnect -> ${module.call("disconnect")}")
        println("AprsUsbSerial.readLog -> ${(module.call("readLog") as List<*>).takeLast(3)}")
        module.destroy()
    }

    // app-testing's car context plays Android Auto: it starts a session from the app's service.
    private fun car() {
        // Installed first, and the looper idled, so the module's main-thread setup is done before
        // the car session exists.
        val module = host.install(IxvoRaModule())
        shadowOf(Looper.getMainLooper()).idle()
        val car = TestCarContext.createCarContext(app)
        car.updateHandshakeInfo(HandshakeInfo("example", CarAppApiLevels.LEVEL_7))
        // The car context's lifecycle is resumed before the session is created, so the session's
        // screens start inside a running car context.
        car.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        val session = SessionController(AprsCarAppService().onCreateSession(), car, Intent())
            .moveToState(Lifecycle.State.RESUMED)
        module.call("setReady", true)
        module.call("setPlaces", """{"pinned":[{"id":"N0CALL","latitude":47.37,"longitude":8.54,"pinned":true}]}""")
        // Idles again so the ready flag and the pinned place reach the screen before its template
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = car.getCarService(TestScreenManager::class.java).top
        // The casts throw ClassCastException unless the top screen is a map with a list inside it;
        // each row's title is printed.
        val list = (screen.onGetTemplate() as MapWithContentTemplate).contentTemplate as ListTemplate
        println("IxvoRa car rows -> ${list.singleList!!.items.map { (it as Row).title }}")
        println("IxvoRa.sessionState -> ${module.call("sessionState")}; events ${host.events("onSessionChanged")}")
        // Teardown runs session first, then the car context, the reverse of setup.
        session.moveToState(Lifecycle.State.DESTROYED)
        car.lifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        module.destroy()
    }

    private fun audioModem() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // An APRS frame, N0CALL to APRS, as KISS; the microphone hears it as 1200 Bd AFSK, then silence.
        val frame = Kiss.encodeFrame(ax25Address("APRS", 0x60) + ax25Address("N0CALL", 0x61) + byteArrayOf(0x03, 0xF0.toByte()) + ">example".toByteArray())
        // This modem only encodes, so its decode callback is empty; encode returns null when there
        // is no data frame, which the !! would turn into an exception.
        hearInput(Modem(48000) {}.encode(frame)!!)
        val module = host.install(AprsAudioModule())
        println("AprsAudioModem.connect -> ${module.call("connect", mapOf("sampleRate" to 48000, "modemMode" to "vhf1200"))}")
        // Waits until the capture thread has demodulated the heard frame and the module has
        // emitted onData.
        waitFor { host.events("onData").isNotEmpty() }
        println("AprsAudioModem.onData -> ${host.events("onData")}")
        // NO_WRAP keeps the Base64 string on one line; take() gives the samples the shadow track
        // played for this write.
        println("AprsAudioModem.write -> ${module.call("write", Base64.encodeToString(frame, Base64.NO_WRAP))} bytes, " +
            "${ShadowPlayedAudioTrack.take().size} samples played")
        println("AprsAudioModem.stats -> ${module.call("stats")}")
        // CW through the modem's audio channel, then a small picture with a CW ID from the phone's speaker.
        val cw = mapOf("text" to "CQ DE N0CALL", "wpm" to 20.0)
        // cwSendSeconds only estimates the length; cwSend starts sending in the background, so the
        // wait below has a 20-second limit.
        println("AprsAudioModem.cwSendSeconds -> ${module.call("cwSendSeconds", cw)}; cwSend -> ${module.call("cwSend", cw)}")
        waitFor(20_000) { host.events("onCwSendFinished").isNotEmpty() }
        println("AprsAudioModem.onCwSendFinished -> ${host.events("onCwSendFinished")}, ${ShadowPlayedAudioTrack.take().size} samples played")
        println("AprsAudioModem.disconnect -> ${module.call("disconnect")}")
        val picture = File(app.cacheDir, "example.png")
        picture.outputStream().use {
            // Row-major 32×16 pixels: an index below 16 modulo 32 falls in the left half and is
            // red. Index 40 is row 1, column 8, so it is red; index 50 is column 18, so it is
            // blue.
            Bitmap.createBitmap(IntArray(32 * 16) { if (it % 32 < 16) 0xFFC02020.toInt() else 0xFF3040C0.toInt() }, 32, 16, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // One options map serves the estimate, the send and the export, so all three use the same
        // mode, picture and CW ID.
        val sstv = mapOf("modesJson" to FAST_RGB_MODES, "mode" to "Fast", "picture" to picture.path, "cwId" to "N0CALL")
        println("AprsAudioModem.sstvSendSeconds -> ${module.call("sstvSendSeconds", sstv)}; sstvSend -> ${module.call("sstvSend", sstv)}")
        waitFor(20_000) { host.events("onSstvSendFinished").isNotEmpty() }
        println("AprsAudioModem.onSstvSendFinished -> ${host.events("onSstvSendFinished")}, ${ShadowPlayedAudioTrack.take().size} samples played")
        println("AprsAudioModem.sstvExportSound -> ${module.call("sstvExportSound", sstv, "N0CALL")}")
        println("AprsAudioModem.readLog -> ${(module.call("readLog") as List<*>).takeLast(2)}")
        module.destroy()
    }

    private fun sstvReceive() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The small fast RGB mode of FAST_RGB_MODES (32 x 16); the microphone hears a picture in it (red on
        // the left, blue on the right), then silence, four times faster than real time.
        val module = host.install(AprsAudioModule())
        // single() throws unless the mode table parses to exactly one mode.
        val mode = SstvModeParser.parseModes(module.module.parseJsonList(FAST_RGB_MODES)).single()
        val picture = IntArray(32 * 16) { if (it % 32 < 16) 0xFFC02020.toInt() else 0xFF3040C0.toInt() }
        // Half a second of silence at 48 kHz comes before the picture, so the decoder hears a
        // quiet start before the image.
        val sound = SegmentSequence(listOf(SilenceSegment(0.5, 48000.0), ImageSegment(mode, picture, 48000.0)))
        // 960 samples at 48000 Hz is 20 ms of sound for each read.
        val buffer = FloatArray(960)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Scales the float samples by 32767 into shorts and fills with zeros once the sound
            // runs out. It always returns the full size, so the recorder never sees a short read.
            // Each 20 ms block costs 5 ms of sleep, which gives the fourfold speed.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                val count = sound.read(buffer, 0, minOf(size, buffer.size))
                for (i in 0 until size) data[offset + i] = if (i < count) (buffer[i] * 32767).toInt().toShort() else 0
                Thread.sleep(5)
                return size
            }
        })
        println("AprsAudioModem.sstvStart -> ${module.call("sstvStart", mapOf("modesJson" to FAST_RGB_MODES, "record" to true))}")
        // Locks the decoder to the mode named Fast, the only one the table holds.
        module.call("sstvSetLockedMode", "Fast")
        module.call("sstvSetSpeaker", true, 0.5)
        // Waits up to 20 seconds for the decoder to report a finished picture before reading its
        // events and stats.
        waitFor(20_000) { host.events("onSstvFinished").isNotEmpty() }
        println("AprsAudioModem.onSstvStarted -> ${host.events("onSstvStarted")}")
        println("AprsAudioModem.onSstvFinished -> ${host.events("onSstvFinished")}")
        println("AprsAudioModem.sstvStats -> ${module.call("sstvStats")}")
        println("AprsAudioModem.sstvStop -> ${module.call("sstvStop")}; onSstvRecording ${host.events("onSstvRecording")}")
        println("AprsAudioModem.onSstvSpeaker -> ${host.events("onSstvSpeaker")}")
        module.destroy()
    }
}

/**
 * Runs the test class through JUnitCore and prints each failure's trace. The exit code is 0 only
 * when every test passed, so the calling build sees failures.
 */
fun main() {
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
