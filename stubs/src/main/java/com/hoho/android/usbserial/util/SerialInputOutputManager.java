// Stand-in for usb-serial-for-android (no registry here serves it): reads a serial port on its own
// thread and hands what arrives, or the error that ends reading, to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import java.util.Arrays;

public class SerialInputOutputManager {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception error);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile int readTimeout;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /** How long each read waits, in ms; 0 waits until data comes. */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void start() {
        if (running) throw new IllegalStateException("already reading");
        running = true;
        Thread reader = new Thread(this::run, "SerialInputOutputManager");
        reader.setDaemon(true);
        reader.start();
    }

    /** Asks the reader to end and returns at once, so the listener may call it on the reader thread. */
    public void stop() {
        running = false;
    }

    private void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, readTimeout);
                Listener current = listener;
                if (length > 0 && running && current != null) current.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            // An error after stop() is the port being closed under the read.
            Listener current = listener;
            if (running && current != null) {
                running = false;
                current.onRunError(e);
            }
        }
    }
}
