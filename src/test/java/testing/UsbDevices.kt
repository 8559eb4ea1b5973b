/*
 * Builds a UsbDevice with one configuration. Interface 0 has the given class, subclass 2, protocol
 * 1 and an interrupt IN endpoint. For the communication class it is followed by a CDC data
 * interface with a bulk IN and a bulk OUT endpoint, the pair CdcAcmSerialDriver turns into one
 * port.
 */
package testing

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

/** A device with one interface of [interfaceClass]; a CDC-ACM one gets its data interface too. */
fun usbDevice(name: String, vendorId: Int, productId: Int, interfaceClass: Int = UsbConstants.USB_CLASS_COMM): UsbDevice {
    val control = UsbInterface(0, 0, null, interfaceClass, 2, 1).apply {
        setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)))
    }
    val data = UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
        setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0),
        ))
    }
    val config = UsbConfiguration(1, null, 0, 50).apply {
        // Any other class leaves the control interface on its own, so CdcAcmSerialDriver finds no
        // port on the device.
        setInterfaces(if (interfaceClass == UsbConstants.USB_CLASS_COMM) arrayOf(control, data) else arrayOf(control))
    }
    return UsbDevice.Builder(name, vendorId, productId, 2, 0, 0, "Maker", "TNC", "1.0", arrayOf(config), null,
        false, false, false, false, false).build(IUsbSerialReader.Default())
}
