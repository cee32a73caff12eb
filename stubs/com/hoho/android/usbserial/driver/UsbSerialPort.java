/*
 * Stand-in for the USB serial library's port (no registry here serves that library): a CDC-ACM port
 * over Android's UsbDeviceConnection. It writes with bulk transfers on the OUT endpoint and reads
 * one byte per UsbRequest on the IN endpoint.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {
    /** Values as CDC's SET_LINE_CODING request takes them. */
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 0;
    public static final int PARITY_NONE = 0;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbInterface dataInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    UsbSerialPort(UsbInterface dataInterface) {
        this.dataInterface = dataInterface;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        this.connection = connection;
        boolean claimed = connection.claimInterface(dataInterface, true);
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) writeEndpoint = endpoint;
            else {
                readRequest = new UsbRequest();
                readRequest.initialize(connection, endpoint);
            }
        }
        if (!claimed || writeEndpoint == null || readRequest == null) {
            close();
            throw new IOException("no claimable data interface with bulk endpoints");
        }
    }

    /** Sends the line coding to the control interface, which CDC-ACM devices number 0. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, SET_LINE_CODING, 0, 0,
                lineCoding, lineCoding.length, 1000) < 0)
            throw new IOException("setting the line coding failed");
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null) throw new IOException("port not open");
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < src.length)
            throw new IOException("write failed");
    }

    /** Blocks until a byte arrives; returns the number of bytes read into dest. */
    public int read(byte[] dest) throws IOException {
        UsbDeviceConnection connection = this.connection;
        UsbRequest request = readRequest;
        ByteBuffer buffer = ByteBuffer.allocate(1);
        if (connection == null || !request.queue(buffer) || connection.requestWait() != request)
            throw new IOException("read failed");
        dest[0] = buffer.get(0);
        return 1;
    }

    public void close() throws IOException {
        if (connection == null) throw new IOException("port not open");
        if (readRequest != null) readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        readRequest = null;
        writeEndpoint = null;
    }
}
