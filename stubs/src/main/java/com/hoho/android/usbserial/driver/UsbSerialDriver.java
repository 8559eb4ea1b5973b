// Stand-in for usb-serial-for-android (no registry here serves it): a USB device with the serial
// ports a driver found on it.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
