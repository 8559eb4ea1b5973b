/*
 * Drives UsbSerialModule through the Robolectric host with a shadowed UsbManager: device listing,
 * permission requests answered by broadcast, connecting, data in both directions, and closing by
 * disconnect or by unplugging. RecordingUsbManager keeps the connection the module opens in a
 * companion field, so a test can read what the module wrote and feed it bytes from the device
 * side. tearDown clears that field because the companion lives across tests. Each test attaches
 * the device first, with or without permission, before calling the module.
 */
package aprs.usb

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import testing.robolectricHost
import testing.usbDevice
import testing.waitFor

/** Keeps the connection the module opens, so the test can play the device's side of it. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    /**
     * Delegates to Robolectric's shadow and only records the connection it returns.
     */
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        var opened: UsbDeviceConnection? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class UsbSerialModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(UsbManager::class.java)!!
    /**
     * Vendor 0x1209 and product 0x0001; connect asks for the same pair.
     */
    private val tnc = usbDevice("/dev/bus/usb/001/002", 0x1209, 0x0001)
    private val host = robolectricHost()
    private val module = host.install(UsbSerialModule())
    /**
     * The broadcast action that the module's permission receiver listens for; answerPermission
     * sends it.
     */
    private val permissionAction = "${app.packageName}.USB_SERIAL_PERMISSION"

    @After
    fun tearDown() {
        // The shadow's companion outlives the test: the next one must not find this connection.
        RecordingUsbManager.opened = null
    }

    private fun attach(permission: Boolean) = shadowOf(manager).addOrUpdateUsbDevice(tnc, permission)

    private fun connect() = module.call("connect", 0x1209, 0x0001, 9600, true)

    /** Plays the system's permission dialog: Robolectric asks nobody, so the test answers. */
    private fun answerPermission(granted: Boolean): Any? {
        // start returns without waiting for the result, so the broadcast can be sent while the
        // call is still pending.
        val call = module.start("requestPermission", 0)
        // A broadcast sent before the receiver is registered would reach no one and leave the call
        // hanging.
        waitFor { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(permissionAction) } }
        app.sendBroadcast(Intent(permissionAction).setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, tnc).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        return call.await()
    }

    @Test
    fun listsTheSerialDevicesOnly() {
        // isSupported reports true only after the USB host feature is set.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        attach(false)
        // An HID-class device is also attached, this time with permission; the list must still
        // leave it out.
        shadowOf(manager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x0d8c, 0x013c, UsbConstants.USB_CLASS_HID), true)
        assertEquals(true, module.call("isSupported"))
        // hasPermission is false here because the device was attached without permission.
        assertEquals(
            listOf(mapOf("deviceId" to 0, "vendorId" to 0x1209, "productId" to 0x0001, "productName" to "TNC",
                "manufacturerName" to "Maker", "portCount" to 1, "hasPermission" to false)),
            module.call("listDevices"),
        )
    }

    @Test
    fun permissionGrantedThenRefusedAndConnectStopsAsking() {
        attach(false)
        assertEquals(true, answerPermission(true))
        assertEquals(false, answerPermission(false))
        // After a refusal, connect must fail with ERR_PERMISSION_REFUSED, and the test answers no
        // further dialog.
        val error = assertThrows(CodedException::class.java) { connect() }
        assertEquals("ERR_PERMISSION_REFUSED", error.code)
    }

    @Test
    fun dataGoesBothWaysUntilDisconnect() {
        attach(true)
        assertEquals(true, connect())
        assertEquals(true, module.call("isConnected"))
        // opened is null until connect has opened the device, so this must follow connect.
        val connection = shadowOf(RecordingUsbManager.opened)

        // The Base64 string encodes the three bytes 0xC0 0x00 0xC0, and write returns the byte
        // count, 3.
        assertEquals(3, module.call("write", Base64.encodeToString(byteArrayOf(-64, 0, -64), Base64.NO_WRAP)))
        val sent = ByteArray(3)
        connection.readOutgoingData(sent)
        assertEquals(listOf<Byte>(-64, 0, -64), sent.toList())

        // These 16 bytes arrive from the device side, and the module's reader raises onData on
        // another thread, hence the wait.
        connection.writeIncomingData("one 16-byte pkt.".toByteArray())
        waitFor { host.events("onData").isNotEmpty() }
        // The event's data field is Base64, and decoding it gives back the same 16 bytes.
        assertEquals("one 16-byte pkt.", String(Base64.decode(host.events("onData").single()!!["data"] as String, 0)))
        // Each readLog entry ends with a level letter and a message; one entry must record that
        // the port opened.
        assertEquals(true, (module.call("readLog") as List<*>).any { (it as String).endsWith("I port open, reading") })

        assertEquals(true, module.call("disconnect"))
        assertEquals(false, module.call("isConnected"))
        assertEquals("ERR_NOT_CONNECTED", assertThrows(CodedException::class.java) { module.call("write", "AA==") }.code)
        // A requested disconnect raises no onClose, unlike an unplug.
        assertEquals(emptyList<Any>(), host.events("onClose"))
    }

    @Test
    fun unplugGivesOnClose() {
        attach(true)
        connect()
        // The device is removed from the manager and the detach broadcast is sent, as both happen
        // on a real unplug.
        shadowOf(manager).removeUsbDevice(tnc)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, tnc))
        waitFor { host.events("onClose").isNotEmpty() }
        assertEquals(mapOf("reason" to "the USB device was unplugged"), host.events("onClose").single())
        assertEquals(false, module.call("isConnected"))
        // Once the device is gone, connect reports ERR_DEVICE_NOT_FOUND.
        assertEquals("ERR_DEVICE_NOT_FOUND", assertThrows(CodedException::class.java) { connect() }.code)
    }
}
