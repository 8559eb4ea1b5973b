/*
 * Finds CM108 USB sound cards that expose a HID interface, asks for USB permission, and opens one
 * as a push-to-talk keyer. The device is chosen by Cm108Devices.selectDevice from the settings'
 * vendor id, product id and path, and the chosen entry is mapped back to its UsbDevice by device
 * name. requestPermission has to succeed before openPtt, which refuses a device without
 * permission, claims its HID interface and wraps a HidPttWriter in a PttController. The writer
 * sends HID output reports by interrupt transfer or SET_REPORT, switching to whichever one works,
 * and watches for the device being detached until it is closed.
 */
package app.aprs.audio

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal object Cm108Ptt {
    /**
     * Private broadcast action that carries the permission result back to the receiver registered
     * in requestPermission; the same string names the intent and the filter.
     */
    private const val PERMISSION_ACTION = "expo.modules.aprsaudiomodem.CM108_PERMISSION"

    /**
     * Null when the system offers no USB service; callers then return null, an empty list or
     * false, except openPtt, which throws.
     */
    private fun getUsbManager(context: Context): UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    private fun deviceLabel(device: UsbDevice): String =
        Cm108Devices.describeDevice(device.productName ?: "", device.vendorId, device.productId)

    private fun describeDevice(device: UsbDevice): Cm108Devices.Device =
        Cm108Devices.Device(device.deviceName, device.vendorId, device.productId, device.productName ?: "")

    /**
     * Keeps only devices that Cm108Devices accepts by vendor and product id and that also have a
     * HID interface, since keying goes through that interface.
     */
    private fun listPttDevices(manager: UsbManager): List<UsbDevice> =
        manager.deviceList.values.filter {
            Cm108Devices.isCm108Device(it.vendorId, it.productId) && findHidInterface(it) != null
        }

    /**
     * Picks the first interface of HID class; any later HID interfaces are ignored.
     */
    private fun findHidInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }

    fun findPttDevice(context: Context, settings: Cm108PttSettings): UsbDevice? {
        val manager = getUsbManager(context) ?: return null
        val devices = listPttDevices(manager)
        // The reason callback is left empty, so a failed match just yields null; match?.path is
        // then null and no device name equals it.
        val match = Cm108Devices.selectDevice(
            devices = devices.map { describeDevice(it) },
            keyerVendorId = settings.vendorId,
            keyerProductId = settings.productId,
            path = settings.path,
        ) {}
        return devices.firstOrNull { it.deviceName == match?.path }
    }

    /**
     * Lists every candidate, including those without permission yet, with accessible telling
     * whether the app may open it now.
     */
    fun listDevices(context: Context): List<Map<String, Any?>> {
        val manager = getUsbManager(context) ?: return emptyList()
        return listPttDevices(manager).map {
            mapOf(
                "path" to it.deviceName,
                "vendorId" to it.vendorId,
                "productId" to it.productId,
                "name" to (it.productName ?: ""),
                "accessible" to manager.hasPermission(it),
            )
        }
    }

    fun openPtt(
        context: Context,
        settings: Cm108PttSettings,
        onUnplugged: (String) -> Unit,
    ): PttController {
        val manager = getUsbManager(context)
            ?: throw IllegalStateException("this device has no USB host mode")
        val devices = listPttDevices(manager)
        var noDeviceReason = "the CM108 sound card is not attached"
        // selectDevice may hand back a reason for finding nothing, which replaces the default
        // message thrown when the match is null.
        val match = Cm108Devices.selectDevice(
            devices = devices.map { describeDevice(it) },
            keyerVendorId = settings.vendorId,
            keyerProductId = settings.productId,
            path = settings.path,
        ) { noDeviceReason = it }
            ?: throw IllegalStateException(noDeviceReason)

        // Cannot fail, because the match was built from this same list, so its path is one of
        // these device names.
        val device = devices.first { it.deviceName == match.path }
        val label = deviceLabel(device)
        // Permission is only checked here, not requested; requestPermission has to be awaited
        // first.
        if (!manager.hasPermission(device)) {
            throw IllegalStateException("permission to use $label for PTT has not been granted")
        }

        val hidInterface = findHidInterface(device)
            ?: throw IllegalStateException("$label has no HID interface")
        val connection = manager.openDevice(device)
            ?: throw IllegalStateException("$label could not be opened")
        // Forcing the claim detaches any kernel driver holding the interface; on refusal the
        // connection is closed so it is not left open.
        if (!connection.claimInterface(hidInterface, true)) {
            connection.close()
            throw IllegalStateException("$label would not let go of its HID interface")
        }

        // Takes the first interrupt OUT endpoint, if there is one; with none, the writer can only
        // use SET_REPORT control transfers.
        val outEndpoint = (0 until hidInterface.endpointCount)
            .map { hidInterface.getEndpoint(it) }
            .firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_INT &&
                    it.direction == UsbConstants.USB_DIR_OUT
            }

        val writer = HidPttWriter(context, connection, hidInterface, outEndpoint, device, label, onUnplugged)
        val pin = Cm108Devices.clampGpio(settings.pin)
        try {
            // A first report with the flag false checks that the device takes reports before any
            // controller is handed out; on failure, closing the writer also releases the interface
            // and unregisters the detach receiver.
            writer.write(Cm108Devices.buildHidReport(pin, false))
        } catch (e: IOException) {
            writer.close()
            throw IllegalStateException("$label would not take a PTT report: ${e.message}")
        }

        // The address is printed in hex without padding, so an endpoint address of 2 shows as 0x2.
        val endpointNote = outEndpoint?.let {
            "interrupt OUT endpoint 0x${it.address.toString(16)}"
        } ?: "no OUT endpoint"
        AprsLog.log(
            'I',
            "AprsAudioPtt",
            "PTT: opened $label at ${device.deviceName}, HID interface ${hidInterface.id}, " +
                "$endpointNote, keying on GPIO$pin, pin low by ${writer.reportMode()}",
        )
        return PttController(Cm108GpioPtt(writer, pin))
    }

    suspend fun requestPermission(context: Context, settings: Cm108PttSettings): Boolean {
        val manager = getUsbManager(context) ?: return false
        val device = findPttDevice(context, settings) ?: return false
        if (manager.hasPermission(device)) return true

        AprsLog.log('I', "AprsAudioPtt", "PTT: asking for permission to use ${deviceLabel(device)}")
        // Suspends until the permission broadcast for this device arrives or the coroutine is
        // cancelled; both paths unregister the receiver.
        val granted = suspendCancellableCoroutine { cont ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (intent.action != PERMISSION_ACTION) return
                    val result = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // A result naming a different device is ignored; a result without any device
                    // is taken to be for this one.
                    if (result != null && result.deviceId != device.deviceId) return
                    unregisterQuietly(context, this)
                    // Prevents resuming after cancellation has already ended the coroutine.
                    if (cont.isActive) {
                        cont.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    }
                }
            }
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(PERMISSION_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            cont.invokeOnCancellation {
                unregisterQuietly(context, receiver)
            }
            // Setting the package makes the broadcast explicit to this app, which a receiver
            // registered as not exported needs in order to get it.
            val intent = Intent(PERMISSION_ACTION).setPackage(context.packageName)
            // From Android 12 the PendingIntent must be mutable so the system can add the device
            // and granted extras.
            val piFlags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            manager.requestPermission(
                device,
                PendingIntent.getBroadcast(context, 1, intent, piFlags),
            )
        }
        val label = deviceLabel(device)
        AprsLog.log(
            if (granted) 'I' else 'W',
            "AprsAudioPtt",
            "PTT: permission to use $label ${if (granted) "granted" else "refused"}",
        )
        return granted
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; ignoring it
     * lets both the result path and the cancellation path call this.
     */
    private fun unregisterQuietly(context: Context, receiver: BroadcastReceiver) {
        try {
            context.unregisterReceiver(receiver)
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * Sends HID reports to one claimed interface and owns the connection until close.
     */
    private class HidPttWriter(
        private val context: Context,
        private val connection: UsbDeviceConnection,
        private val hid: UsbInterface,
        private val endpoint: UsbEndpoint?,
        private val device: UsbDevice,
        private val label: String,
        private val onUnplugged: (String) -> Unit,
    ) : HidTransport {
        /**
         * Set by close and read by write and the detach receiver; volatile so a close on one
         * thread is seen on the others.
         */
        @Volatile
        private var closed = false

        /**
         * Starts true only when an interrupt OUT endpoint exists; write flips it after the other
         * method succeeds.
         */
        @Volatile
        private var interruptMode = endpoint != null

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
                val detached = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                // Matched by device name; once the writer is closed, a detach is no longer
                // reported.
                if (detached.deviceName != device.deviceName || closed) return
                AprsLog.log('W', "AprsAudioPtt", "PTT: $label was unplugged")
                // The callback runs on its own thread, so the broadcast handler returns without
                // waiting for it.
                Thread(
                    { onUnplugged("the CM108 sound card that keys the radio was unplugged") },
                    "aprs-ptt-unplugged",
                ).start()
            }
        }

        init {
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        private fun sendSetReport(report: ByteArray): Boolean {
            val sent = connection.controlTransfer(
                0x21, // host to device | class request | to the interface
                0x09, // HID SET_REPORT
                0x0200, // output report, report id 0
                hid.id,
                report,
                report.size,
                500,
            )
            // Any non-negative count is taken as success, even a short transfer, whereas the
            // interrupt path needs the full length.
            return sent >= 0
        }

        private fun sendInterruptReport(report: ByteArray): Boolean {
            val out = endpoint ?: return false
            return connection.bulkTransfer(out, report, report.size, 500) == report.size
        }

        @Throws(IOException::class)
        override fun write(report: ByteArray) {
            if (closed) throw IOException("the PTT device is closed")
            val preferInterrupt = interruptMode
            // Example: with an endpoint, the first write tries the interrupt transfer; if that
            // fails and SET_REPORT works, interruptMode becomes false and later writes try
            // SET_REPORT first.
            val sent = if (preferInterrupt) sendInterruptReport(report) else sendSetReport(report)
            if (sent) return

            val other = endpoint
            // Without an endpoint there is no other method to try, so a single failure throws.
            val recovered = other != null && if (preferInterrupt) {
                sendSetReport(report)
            } else {
                sendInterruptReport(report)
            }
            if (!recovered) throw IOException("$label did not take the report")

            interruptMode = !preferInterrupt
            AprsLog.log('I', "AprsAudioPtt", "PTT: $label takes its reports by ${reportMode()}")
        }

        override fun close() {
            // A second close returns here before touching the already closed connection.
            if (closed) return
            closed = true
            try {
                context.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
            connection.releaseInterface(hid)
            connection.close()
        }

        fun reportMode(): String =
            if (interruptMode) "the interrupt OUT endpoint" else "SET_REPORT"
    }
}
