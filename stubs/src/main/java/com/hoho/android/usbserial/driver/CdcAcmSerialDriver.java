// Stand-in for usb-serial-for-android (no registry here serves it): the driver for standard
// CDC-ACM devices, over UsbDeviceConnection: line coding and control lines by class requests on
// the communication interface, data by bulk transfers on the data interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int ACM_SUBCLASS = 2;
    /** Class request to an interface, host to device. */
    private static final int REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 5000;
    /** Longest bulk transfer that every Android version takes. */
    private static final int MAX_TRANSFER = 16384;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    /** One port for each ACM communication interface followed by a data interface. */
    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    && intf.getInterfaceSubclass() == ACM_SUBCLASS) {
                control = intf;
            } else if (control != null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                UsbEndpoint in = bulkEndpoint(intf, UsbConstants.USB_DIR_IN);
                UsbEndpoint out = bulkEndpoint(intf, UsbConstants.USB_DIR_OUT);
                if (in != null && out != null) ports.add(new Port(control, intf, in, out));
                control = null;
            }
        }
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class Port implements UsbSerialPort {
        private final UsbInterface control;
        private final UsbInterface data;
        private final UsbEndpoint in;
        private final UsbEndpoint out;
        private volatile UsbDeviceConnection connection;
        /** The one request reads go through; a read that timed out leaves it queued for the next. */
        private volatile UsbRequest request;
        private ByteBuffer pending;
        private boolean dtr;
        private boolean rts;

        Port(UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
            this.control = control;
            this.data = data;
            this.in = in;
            this.out = out;
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("the port is already open");
            if (!connection.claimInterface(control, true) || !connection.claimInterface(data, true)) {
                throw new IOException("could not claim the serial interfaces");
            }
            UsbRequest reader = new UsbRequest();
            if (!reader.initialize(connection, in)) throw new IOException("could not set up reading");
            request = reader;
            pending = null;
            this.connection = connection;
        }

        private UsbDeviceConnection connection() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("the port is not open");
            return c;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            int charFormat;
            // Only 1 and 2 stop bits are taken here. usb-serial-for-android also takes
            // STOPBITS_1_5 (value 3, sent as bCharFormat 1). It throws IllegalArgumentException
            // for a baud rate of zero or below, for data bits outside 5 to 8 and for an unknown
            // parity, which this stub sends unchecked.
            if (stopBits == 1) charFormat = 0;
            else if (stopBits == 2) charFormat = 2;
            else throw new IllegalArgumentException("stop bits: " + stopBits);
            // dwDTERate (little-endian), bCharFormat, bParityType, bDataBits
            byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits,
            };
            if (connection().controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, control.getId(), coding,
                    coding.length, CONTROL_TIMEOUT) < 0) {
                throw new IOException("the device refused the line coding");
            }
        }

        private void sendControlLines(boolean dtr, boolean rts) throws IOException {
            int value = (dtr ? 1 : 0) | (rts ? 2 : 0);
            if (connection().controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, value, control.getId(), null,
                    0, CONTROL_TIMEOUT) < 0) {
                throw new IOException("the device refused the control lines");
            }
            this.dtr = dtr;
            this.rts = rts;
        }

        @Override
        public boolean getDTR() {
            return dtr;
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            sendControlLines(value, rts);
        }

        @Override
        public boolean getRTS() {
            return rts;
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            sendControlLines(dtr, value);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection c = connection();
            for (int offset = 0; offset < src.length; ) {
                int sent = c.bulkTransfer(out, src, offset, Math.min(src.length - offset, MAX_TRANSFER), timeout);
                if (sent <= 0) throw new IOException("write of " + src.length + " bytes failed after " + offset);
                offset += sent;
            }
        }

        /** Reads at most one packet, so a short reply is handed on as soon as it comes. */
        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection c = connection();
            UsbRequest reader = request;
            if (pending == null) {
                ByteBuffer buffer = ByteBuffer.allocate(Math.min(dest.length, in.getMaxPacketSize()));
                if (reader == null || !reader.queue(buffer, buffer.capacity())) {
                    throw new IOException("reading stopped");
                }
                pending = buffer;
            }
            UsbRequest done;
            try {
                // A wait with a time limit exists from Android 8.
                done = timeout > 0 && Build.VERSION.SDK_INT >= 26 ? c.requestWait(timeout) : c.requestWait();
            } catch (TimeoutException e) {
                return 0;
            }
            ByteBuffer buffer = pending;
            pending = null;
            if (done != reader) throw new IOException("the connection was lost");
            int length = buffer.position();
            System.arraycopy(buffer.array(), 0, dest, 0, length);
            return length;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = connection();
            connection = null;
            UsbRequest reader = request;
            request = null;
            if (reader != null) {
                reader.cancel();
                reader.close();
            }
            c.releaseInterface(data);
            c.releaseInterface(control);
            c.close();
        }
    }
}
