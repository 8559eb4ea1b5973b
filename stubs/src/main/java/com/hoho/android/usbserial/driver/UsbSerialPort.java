// Stand-in for usb-serial-for-android (no registry here serves it): one serial port of a USB
// device, as the USB serial module and the PTT code drive it.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import java.io.IOException;

public interface UsbSerialPort {
    /** No parity bit; the value is the one CDC line coding uses. */
    int PARITY_NONE = 0;

    UsbDevice getDevice();

    /** Claims the port's interfaces on the connection, which close() then closes. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** stopBits is the number of stop bits, 1 or 2. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Writes all of src, each transfer waiting at most timeout ms. */
    void write(byte[] src, int timeout) throws IOException;

    /** Reads what arrives into dest, waiting at most timeout ms (0: no limit); 0 when nothing came. */
    int read(byte[] dest, int timeout) throws IOException;

    boolean isOpen();

    boolean getDTR() throws IOException;

    void setDTR(boolean value) throws IOException;

    boolean getRTS() throws IOException;

    void setRTS(boolean value) throws IOException;

    void close() throws IOException;
}
