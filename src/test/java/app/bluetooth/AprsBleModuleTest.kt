/*
 * Drives AprsBleModule through Robolectric's Bluetooth shadows. Scripted advertisements feed its
 * scan and locate calls, and scripted radios answer its GATT connections at once with chosen
 * services. Each service is built from a UUID base, with a notifying characteristic 3 and, unless
 * left out, a writable characteristic 2. That lets the tests offer KISS, UART, receive-only or
 * vendor-control setups. Notifications and link drops are pushed through the shadow's GATT
 * callback, and the module's events, written bytes, error codes and log are checked.
 */
package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.codeOf
import testing.robolectricHost
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AprsBleModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val host = robolectricHost()
    private val module = host.install(AprsBleModule())

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Puts n in the eighth character of the base, so uuid(kissBase, 3) is 00000003-ba2a-… and
     * uuid(uartBase, 2) is 6e400002-….
     */
    private fun uuid(base: String, n: Int) = UUID.fromString(base.replaceRange(7, 8, "$n"))
    private val kissBase = "00000001-ba2a-46c9-ae49-01b0961f68bb"
    private val uartBase = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"

    /** A service whose characteristic 3 notifies and whose characteristic 2 (unless left out) takes writes. */
    private fun service(base: String, writable: Boolean = true) =
        BluetoothGattService(uuid(base, 1), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(uuid(base, 3), PROPERTY_NOTIFY, 0).apply {
                // Adds the standard client characteristic configuration descriptor, through which
                // notifications on this characteristic are switched on.
                addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
            })
            if (writable) addCharacteristic(BluetoothGattCharacteristic(uuid(base, 2), PROPERTY_WRITE, 0))
        }

    /** A radio that answers a GATT connection at once and offers [services]. */
    private fun radio(address: String, vararg services: BluetoothGattService): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            // Runs when the module opens GATT to this device: registers each service and allows
            // notification on each characteristic before gatt.connect(), so connection and
            // discovery complete inside the module's call.
            shadowOf(it).setGattConnectionInterceptor { gatt ->
                services.forEach { s ->
                    shadowOf(gatt).addDiscoverableService(s)
                    s.characteristics.forEach(shadowOf(gatt)::allowCharacteristicNotification)
                }
                gatt.connect()
            }
        }

    private fun gattOf(device: BluetoothDevice): BluetoothGatt = shadowOf(device).bluetoothGatts.last()

    private fun advertise(address: String, name: String, vararg manufacturer: Byte) {
        // Each field is a length byte counting type plus payload, then the type: 0x09 for the
        // name, and -1 (0xFF) for manufacturer data, whose first two bytes the module reads as the
        // company id.
        val record = byteArrayOf((name.length + 1).toByte(), 0x09, *name.toByteArray()) +
            if (manufacturer.isEmpty()) byteArrayOf() else byteArrayOf((manufacturer.size + 1).toByte(), -1, *manufacturer)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0))
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test
    fun scansAndLocatesByAddressAndByName() {
        advertise("00:11:22:33:44:01", "TNC-A", 0x34, 0x12, 7)
        advertise("00:11:22:33:44:02", "TNC-B")

        assertEquals(true, module.call("startScan"))
        assertEquals(setOf("00:11:22:33:44:01", "00:11:22:33:44:02"), host.events("onDevice").map { it!!["address"] }.toSet())
        // Manufacturer bytes 0x34, 0x12 give company id 0x1234, low byte first.
        assertEquals(0x1234, host.events("onDevice").first { it!!["name"] == "TNC-A" }!!["companyId"])
        assertEquals(true, module.call("stopScan"))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())

        // The first call finds device 01 by its address with an empty name. In the second call
        // 00:11:22:33:44:09 was never advertised, so the name TNC-B picks device 02.
        assertEquals(mapOf("address" to "00:11:22:33:44:01", "companyId" to 0x1234),
            module.call("locate", listOf("00:11:22:33:44:01"), ""))
        // An advertisement without manufacturer data: no company id.
        assertEquals(mapOf("address" to "00:11:22:33:44:02", "companyId" to null),
            module.call("locate", listOf("00:11:22:33:44:09"), "TNC-B"))
    }

    @Test
    fun kissLinkCarriesDataBothWaysUntilDisconnect() {
        val kiss = service(kissBase)
        val device = radio("00:11:22:33:44:55", kiss)
        // Auto mode picks KISS, the only serial service offered here; receiveOnly is false because
        // characteristic 2 takes writes.
        assertEquals(mapOf("address" to device.address, "service" to "kiss", "mtu" to 517, "receiveOnly" to false),
            module.call("connectAddress", device.address, "auto"))
        val gatt = gattOf(device)

        // A notification on characteristic 3 reaches JS as onData, with the bytes in Base64.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, kiss.getCharacteristic(uuid(kissBase, 3)), "73".toByteArray())
        assertEquals(listOf(mapOf("data" to b64("73".toByteArray()))), host.events("onData"))

        // MTU 517: 600 bytes go out as 514 and 86.
        val frame = ByteArray(600) { it.toByte() }
        // The call returns the full count. 514 is 517 less the 3-byte ATT write header, and
        // latestWrittenBytes holds only the most recent write, the 86-byte tail.
        assertEquals(600, module.call("write", b64(frame)))
        assertArrayEquals(frame.copyOfRange(514, 600), shadowOf(gatt).latestWrittenBytes)

        assertEquals(true, module.call("disconnect"))
        assertTrue(shadowOf(gatt).isClosed)
        // A disconnect the caller asked for closes GATT without an onClose event.
        assertEquals(emptyList<Any>(), host.events("onClose"))
        assertEquals("ERR_NOT_CONNECTED", codeOf { module.call("write", "AA==") })
        // The log holds the link's lines, each after its date and time.
        val log = (module.call("readLog") as List<*>).map { (it as String).split(' ', limit = 3)[2] }
        // Splitting with limit 3 drops the date and time and keeps the level letter and message,
        // e.g. "D tx 514 bytes". The last five lines are the connect, one receive, two chunk
        // writes and the disconnect.
        assertEquals(listOf("I connected to ${device.address}: kiss, mtu 517", "D rx 2 bytes (onData)", "D tx 514 bytes", "D tx 86 bytes",
            "I disconnect requested"), log.takeLast(5))
    }

    @Test
    fun uartInTextModeAndLostLink() {
        val device = radio("00:11:22:33:44:66", service(kissBase), service(uartBase))
        // Text mode, found by the name TNC, passes over the KISS service and takes the UART one,
        // reported as text.
        assertEquals("text", (module.call("connect", device.address, "TNC", "text") as Map<*, *>)["service"])
        // An unrequested drop, unlike disconnect, gives onClose with the GATT status in its reason
        // and leaves the module unconnected.
        shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(mapOf("reason" to "link lost (status 8)")), host.events("onClose"))
        assertEquals("ERR_NOT_CONNECTED", codeOf { module.call("write", "AA==") })
    }

    @Test
    fun dialRefusals() {
        // A battery service is neither KISS nor UART, so auto mode finds no serial service.
        val battery = BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), 0)
        assertEquals("ERR_NO_SERIAL_SERVICE", codeOf { module.call("connectAddress", radio("00:11:22:33:44:77", battery).address, "auto") })
        // Text mode needs the UART service, which this radio lacks.
        assertEquals("ERR_NO_TEXT_SERVICE", codeOf { module.call("connect", radio("00:11:22:33:44:78", service(kissBase)).address, "TNC", "text") })
        assertEquals("ERR_BAD_ADDRESS", codeOf { module.call("connectAddress", "not an address", "kiss") })

        // Without characteristic 2 the link still opens, but writes are refused.
        module.call("connectAddress", radio("00:11:22:33:44:79", service(kissBase, writable = false)).address, "kiss")
        assertEquals("ERR_RECEIVE_ONLY", codeOf { module.call("write", "AA==") })
    }

    @Test
    fun vendorWriteGoesToTheControlService() {
        // Base 0000fff1 gives a notify characteristic 0000fff3 and a write characteristic
        // 0000fff2, the vendor control channel.
        val control = service("0000fff1-0000-1000-8000-00805f9b34fb")
        val device = radio("00:11:22:33:44:88", service(kissBase), control)
        module.call("connectAddress", device.address, "kiss")
        assertEquals(true, module.call("vendorWrite", b64(byteArrayOf(1, 2, 3))))
        val gatt = gattOf(device)
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)
        // characteristics[0] is the notifying characteristic 3, added first. Its byte 9 arrives as
        // onVendorData (CQ== in Base64), not as onData.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, control.characteristics[0], byteArrayOf(9))
        assertEquals(listOf(mapOf("data" to "CQ==")), host.events("onVendorData"))

        // A new connection to a radio without the control service makes vendorWrite fail.
        module.call("connectAddress", radio("00:11:22:33:44:89", service(kissBase)).address, "kiss")
        assertEquals("ERR_NO_VENDOR_SERVICE", codeOf { module.call("vendorWrite", "AQ==") })
    }
}
