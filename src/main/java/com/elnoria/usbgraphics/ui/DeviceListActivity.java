/*
 * Builds one row for each port of each attached USB device that the default prober has a driver
 * for. A tap returns that port's device id and index, the spinner's baud rate and withIoManager
 * set to true as the activity result, then finishes.
 */
package com.elnoria.usbgraphics.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.elnoria.usbgraphics.R;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;

/**
 * Lists every port of every attached USB serial device. Picking one returns its device id, port
 * index and the chosen baud rate to MainActivity.
 */
public class DeviceListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry i holds {device id, port index} for list row i; both are appended in the same loop, so
     * positions match.
     */
    private final ArrayList<int[]> mPorts = new ArrayList<>();
    private Spinner mBaudRate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        mBaudRate = findViewById(R.id.baud_rate);
        ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
            UsbDevice device = driver.getDevice();
            for (int i = 0; i < driver.getPorts().size(); i++) {
                mPorts.add(new int[]{device.getDeviceId(), i});
                // For example "board /dev/bus/usb/001/002, port 0"; a null product name shows as
                // "null".
                names.add(device.getProductName() + " " + device.getDeviceName() + ", port " + i);
            }
        }
        ListView list = findViewById(R.id.device_list);
        list.setAdapter(names);
        list.setOnItemClickListener(this);
    }

    /**
     * The selected spinner item must parse as a decimal integer, or parseInt throws before any
     * result is set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the IO manager, MainActivity receives all data through onNewData.
        Intent result = new Intent()
                .putExtra("device", mPorts.get(position)[0])
                .putExtra("port", mPorts.get(position)[1])
                .putExtra("baud", Integer.parseInt(mBaudRate.getSelectedItem().toString()))
                .putExtra("withIoManager", true);
        setResult(Activity.RESULT_OK, result);
        // finish hands the result to the activity that started this one for a result.
        finish();
    }
}
