// Stand-in for usb-serial-for-android (no registry here serves it): finds the attached devices a
// driver here can serve; only standard CDC-ACM devices.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            CdcAcmSerialDriver driver = new CdcAcmSerialDriver(device);
            if (!driver.getPorts().isEmpty()) drivers.add(driver);
        }
        return drivers;
    }
}
