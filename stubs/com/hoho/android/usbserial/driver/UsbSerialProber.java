/*
 * Stand-in for the USB serial library's prober (no registry here serves that library): it knows one
 * driver, CDC-ACM, for devices with a CDC data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** Returns null for a device that has no serial port. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        UsbSerialDriver driver = new UsbSerialDriver(device);
        return driver.getPorts().isEmpty() ? null : driver;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }
}
