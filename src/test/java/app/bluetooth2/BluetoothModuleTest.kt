/*
 * Tests BluetoothModule's classic link over an RFCOMM socket with Robolectric shadows. One bonded
 * radio named TNC is set up before each test, and the shadow socket's feeder and sink play the
 * radio's side. Bytes the module writes are read from the sink, and bytes written to the feeder
 * come back as onData. Closing the feeder ends the link from the far side.
 */
package app.bluetooth2

import android.Manifest
import android.bluetooth.BluetoothManager
import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import testing.codeOf
import testing.robolectricHost
import testing.waitFor
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val address = "00:11:22:33:44:55"
    private val host = robolectricHost()
    private val module = host.install(BluetoothModule())

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val radio = ShadowBluetoothDevice.newInstance(address)
        shadowOf(radio).setName("TNC")
        shadowOf(adapter).setBondedDevices(setOf(radio))
    }

    /** The shadow hands every caller the same SPP socket. */
    private fun socket() = shadowOf(
        adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())
    )

    @Test
    fun listsThePairedDevices() {
        // deviceClass is 0 because the shadow device was given no class.
        assertEquals(listOf(mapOf("address" to address, "name" to "TNC", "deviceClass" to 0)), module.call("listPaired"))
    }

    @Test
    fun dataGoesBothWaysUntilDisconnect() {
        assertEquals(true, module.call("connect", address))
        assertEquals(true, module.call("isConnected"))

        // Data crosses the module as Base64; the call returns the decoded byte count, 3.
        assertEquals(3, module.call("write", Base64.encodeToString(byteArrayOf(-64, 0, -64), Base64.NO_WRAP)))
        val sent = ByteArray(3)
        socket().outputStreamSink.read(sent)
        assertEquals(listOf<Byte>(-64, 0, -64), sent.toList())

        socket().inputStreamFeeder.write("73 de N0CALL".toByteArray())
        // Received data arrives asynchronously, so the test polls until the event appears.
        waitFor { host.events("onData").isNotEmpty() }
        assertEquals("73 de N0CALL", String(Base64.decode(host.events("onData").single()!!["data"] as String, 0)))

        assertEquals(true, module.call("disconnect"))
        assertEquals(false, module.call("isConnected"))
        // Only a peer-side close reports onClose. A requested disconnect reports nothing, and a
        // write afterwards throws.
        assertEquals(emptyList<Any>(), host.events("onClose"))
        assertThrows(CodedException::class.java) { module.call("write", "AA==") }
    }

    @Test
    fun peerCloseGivesOnClose() {
        module.call("connect", address)
        // Ending the feeder stream is what the module sees as the peer closing.
        socket().inputStreamFeeder.close()
        waitFor { host.events("onClose").isNotEmpty() }
        assertEquals(mapOf("reason" to "stream closed by peer"), host.events("onClose").single())
        assertEquals(false, module.call("isConnected"))
    }

    @Test
    fun badAddressAndAdapterOffReject() {
        assertEquals("ERR_BAD_ADDRESS", codeOf { module.call("connect", "not an address") })
        assertEquals(true, module.call("isEnabled"))
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, module.call("isEnabled"))
        // Once isEnabled turns false, connect is refused even for the bonded address.
        assertEquals("ERR_BLUETOOTH_OFF", codeOf { module.call("connect", address) })
    }

    @Test
    fun readLogShowsTheLink() {
        module.call("connect", address)
        val log = module.call("readLog") as List<*>
        // Log lines begin with date and time, so only the end of the line is matched.
        assertEquals(true, log.any { (it as String).endsWith("I connected to $address") })
    }
}
