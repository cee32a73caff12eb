/*
 * Opens one port of an attached USB serial device, picked by device id and port index, at the
 * given baud rate with 8 data bits, 1 stop bit and no parity. It can also start a
 * SerialInputOutputManager that feeds the constructor's listener. The port and ioManager fields
 * hold all connection state: connect sets them, disconnect clears them, and isConnected and send
 * read the port. Callers share one instance through init and getInstance.
 */
package com.elnoria.usbgraphics.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;

/**
 * Connects to one port of a USB serial device and reports each outcome through onStatusChange. The
 * app holds one instance, set with init.
 */
public abstract class ConnectionHelper {
    private static final String INTENT_ACTION_GRANT_USB = "com.elnoria.usbgraphics.GRANT_USB";
    private static final int WRITE_WAIT_MILLIS = 2000;
    /**
     * Null until init is called, so getInstance returns null before then.
     */
    private static ConnectionHelper instance;

    /**
     * Only Unknown lets connect ask the user; Granted or Denied without the system's permission
     * fail as permission denied.
     */
    public enum UsbPermission {Unknown, Granted, Denied}

    private final Context context;
    private final SerialInputOutputManager.Listener listener;
    private UsbSerialPort port;
    private SerialInputOutputManager ioManager;

    /** Only stores its arguments: it runs before the context is attached. */
    public ConnectionHelper(Context context, SerialInputOutputManager.Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static void init(ConnectionHelper helper) {
        instance = helper;
    }

    public static ConnectionHelper getInstance() {
        return instance;
    }

    public abstract void onReceive(byte[] data);

    public abstract void onStatusChange(String status);

    /**
     * Without permission for the device, an Unknown permission asks for it once and the answer's
     * broadcast comes back with GRANT_USB; any other permission fails.
     */
    public void connect(int deviceId, int portNum, int baudRate, boolean withIoManager, UsbPermission usbPermission) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        try {
            UsbDevice device = null;
            // Keeps the last device whose id matches; no match leaves null.
            for (UsbDevice v : usbManager.getDeviceList().values())
                if (v.getDeviceId() == deviceId) device = v;
            if (device == null) throw new IOException("device not found");
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
            if (driver == null) throw new IOException("no driver for device");
            // A driver with one port accepts only index 0.
            if (portNum < 0 || portNum >= driver.getPorts().size())
                throw new IOException("not enough ports at device");
            if (!usbManager.hasPermission(device)) {
                if (usbPermission != UsbPermission.Unknown) throw new IOException("permission denied");
                // The request returns without any status, so the caller must call connect again
                // once the answer is broadcast. FLAG_MUTABLE lets the system add the granted flag
                // to this intent.
                Intent intent = new Intent(INTENT_ACTION_GRANT_USB).setPackage(context.getPackageName());
                usbManager.requestPermission(device,
                        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
                return;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) throw new IOException("open failed");
            // Assigned before open so that the catch's disconnect also closes a half-opened port.
            port = driver.getPorts().get(portNum);
            port.open(connection);
            port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            // Leaves port null, so isConnected is false after any failure.
            disconnect();
            onStatusChange("connection failed: " + e.getMessage());
            return;
        }
        if (withIoManager) {
            ioManager = new SerialInputOutputManager(port, listener);
            ioManager.start();
        }
        onStatusChange("connected");
    }

    public boolean isConnected() {
        return port != null;
    }

    /**
     * Stops the reading loop before closing the port; with nothing open it does nothing.
     */
    public void disconnect() {
        if (ioManager != null) ioManager.stop();
        ioManager = null;
        try {
            if (port != null) port.close();
        } catch (IOException ignored) {
            // The port closed itself when opening it failed.
        }
        // Cleared even when close throws.
        port = null;
    }

    public void send(String str) throws IOException {
        if (port == null) throw new IOException("not connected");
        // getBytes uses the default charset, so "hello" goes out as 5 bytes.
        port.write(str.getBytes(), WRITE_WAIT_MILLIS);
    }
}
