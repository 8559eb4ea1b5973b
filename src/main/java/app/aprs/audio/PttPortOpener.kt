package app.aprs.audio

import android.content.Context
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException

/**
 * Opens a USB-serial adapter for keying PTT; every failure surfaces as IllegalStateException with
 * an operator-readable message.
 */
object PttPortOpener {

    /**
     * Open [vendorId]/[productId]'s first serial port and hand back a [PttController] for it, asserted low.
     *
     * @param keyOnRts key on RTS rather than DTR; see [SerialPtt]
     * @throws IllegalStateException with a message the operator can act on, if the port cannot be had
     */
    fun openPtt(context: Context, vendorId: Int, productId: Int, keyOnRts: Boolean): PttController {
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw IllegalStateException("this device has no USB host mode")
        // If several attached adapters share this vendor and product id, the first one the prober
        // returns is used.
        val driver = UsbSerialProber.getDefaultProber().findAllDrivers(usb)
            .firstOrNull { it.device.vendorId == vendorId && it.device.productId == productId }
            ?: throw IllegalStateException("the PTT interface is not attached")
        // Permission must already be held; this never prompts for it.
        if (!usb.hasPermission(driver.device)) {
            throw IllegalStateException("permission for the PTT interface has not been granted")
        }
        val connection = usb.openDevice(driver.device)
            ?: throw IllegalStateException("the PTT interface could not be opened")
        // Only the first serial port of a multi-port adapter is used.
        val port = driver.ports.firstOrNull()
            ?: throw IllegalStateException("the PTT interface has no serial port")
        try {
            port.open(connection)
            // Start with both control lines low.
            port.setRTS(false)
            port.setDTR(false)
        } catch (e: IOException) {
            // Port and connection are released on failure so the device is not left claimed; a
            // close error is ignored so the open error is reported.
            try { port.close() } catch (_: IOException) {}
            connection.close()
            throw IllegalStateException(e.message ?: "could not open the PTT port")
        } catch (e: UnsupportedOperationException) {
            try { port.close() } catch (_: IOException) {}
            connection.close()
            throw IllegalStateException("that adapter has no control lines to key with")
        }
        // Ids print as four hex digits, e.g. vendorId 1027 gives "0x0403".
        AprsLog.log(
            'I', SerialPtt.TAG,
            "PTT: opened ${driver.javaClass.simpleName} 0x${vendorId.toString(16).padStart(4, '0')}:" +
                "0x${productId.toString(16).padStart(4, '0')}, keying on " +
                "${if (keyOnRts) "RTS" else "DTR"}, both lines low",
        )
        return PttController(SerialPtt(port, keyOnRts))
    }
}
