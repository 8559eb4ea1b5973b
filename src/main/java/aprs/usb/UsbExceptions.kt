package aprs.usb

import expo.modules.kotlin.exception.CodedException

/** The phone has no USB host mode. */
class UsbUnavailableException :
  CodedException("ERR_USB_UNAVAILABLE", "This device has no USB host mode.", null)

/** No attached device has the id, or the vendor and product ids, asked for. */
class DeviceNotFoundException :
  CodedException("ERR_DEVICE_NOT_FOUND", "The USB device is not attached.", null)

/** The user declined access to the device. */
class PermissionRefusedException :
  CodedException("ERR_PERMISSION_REFUSED", "Permission to use the USB device was refused.", null)

/** The device's driver offers no serial port. */
class NoSerialPortException :
  CodedException("ERR_NO_SERIAL_PORT", "The USB device has no serial port.", null)

/** The port could not be opened or set up; [detail] says why. */
class PortConfigurationException(detail: String) :
  CodedException("ERR_PORT_CONFIGURATION", "Could not set up the serial port: $detail", null)
