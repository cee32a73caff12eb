/*
 * Stand-in for the USB serial library's IO manager (no registry here serves that library): a thread
 * that reads the port and hands each chunk to the listener, or the error that ended the reading.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this, SerialInputOutputManager.class.getSimpleName()).start();
    }

    /** Reading ends when the port is closed; a read that fails after stop is no error. */
    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1];
        try {
            while (running) {
                int length = port.read(buffer);
                listener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            if (running) {
                running = false;
                listener.onRunError(e);
            }
        }
    }
}
