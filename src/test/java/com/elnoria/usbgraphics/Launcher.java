/*
 * Drives the app under Robolectric with helpers the tests share. attachDevice registers a USB
 * device with the shadow UsbManager, and connect walks the Connect menu and device list and hands
 * the result back. feed writes bytes into the pipe behind the app's pending read, then waits for
 * the reading thread to take them. The DeviceUsbRequest shadow records the newest UsbRequest and
 * the thread that queued on it; device, line, feed and reader all go through those statics, so
 * after a reconnect they follow the newest connection.
 */
package com.elnoria.usbgraphics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnoria.usbgraphics.ui.DeviceListActivity;
import com.elnoria.usbgraphics.ui.MainActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Starts the app under Robolectric as Android's launcher does, attaches a stand-in USB serial
 * device, connects to it through the Connect menu and the device list, feeds it the bytes of the
 * file that -Dframes names and prints what the app shows:
 * mvn -q test -Dtest=Launcher -Dframes=example/frames.txt
 * The tests play the host's part with its helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceUsbRequest.class)
public class Launcher {
    /** The device's end of the line: the read request that the app's port made. */
    @Implements(UsbRequest.class)
    public static class DeviceUsbRequest extends ShadowUsbRequest {
        /**
         * Replaced on every initialize, so it is the request the newest port made.
         */
        static DeviceUsbRequest last;
        static Thread reader;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            last = this;
            // Cleared so reader waits for a thread queuing on the new request, not the old one.
            reader = null;
            return super.initialize(connection, endpoint);
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            // The thread that queues a read is the app's reading thread, which feed watches.
            reader = Thread.currentThread();
            return super.queue(buffer);
        }
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start().get();
        attachDevice(UsbConstants.USB_CLASS_CDC_DATA, true);
        connect(activity);
        // The frames property must be set, since Paths.get throws on null.
        feed(Files.readAllBytes(Paths.get(System.getProperty("frames"))));
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.title_right_txt)).getText());
        int[] charts = {R.id.graph, R.id.graph1, R.id.graph2};
        for (int i = 0; i < charts.length; i++) {
            LineChart chart = activity.findViewById(charts[i]);
            if (chart.getVisibility() != View.VISIBLE) continue;
            LineData data = chart.getData();
            for (int set = 0; set < data.getDataSetCount(); set++) {
                ArrayList<Entry> entries = data.getDataSetByIndex(set).getYVals();
                System.out.println("chart " + i + ", data set " + set + ": " + entries.size() + " points, last "
                        + (entries.isEmpty() ? "-" : entries.get(entries.size() - 1).getVal()));
            }
        }
        System.out.println("terminal: " + ((TextView) activity.findViewById(R.id.txtTerminal)).getText());
    }

    /** Starts the activity that the manifest names as the launcher's. */
    static ActivityController<? extends MainActivity> start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN and LAUNCHER activity of the manifest;
        // asSubclass throws if it is not a MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume, as a launch from the home screen would.
        return Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup();
    }

    /** A device with one interface of the given class, holding a bulk IN and a bulk OUT endpoint. */
    static UsbDevice attachDevice(int interfaceClass, boolean hasPermission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // The class decides whether the default prober finds a driver: the tests list a CDC data
        // interface and no vendor-specific one.
        UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration conf = new UsbConfiguration(1, null, 0x80, 50);
        conf.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 0, 0, 0, "maker",
                "board", "1.0", new UsbConfiguration[]{conf}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Calling again for the same device updates its permission, as the permission test does.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /**
     * Runs a drawer menu item as if it were tapped.
     */
    static void select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Connect menu, first row of the device list; returns the list's result. */
    static Intent connect(MainActivity activity) {
        select(activity, R.id.nav_connect);
        // Connect must have started an activity for a result; otherwise this is null and the test
        // fails here.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ((ListView) list.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        // Delivers the list's result to MainActivity as onActivityResult would; the idle below
        // then runs what it posted.
        shadowOf(activity).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list).getResultIntent();
    }

    static PipedOutputStream device() {
        // Reads private fields of the Robolectric shadow by name; bytes written to this pipe are
        // what the app's pending read receives.
        return ReflectionHelpers.getField(DeviceUsbRequest.last, "incomingDataPipedOutputStream");
    }

    static ShadowUsbDeviceConnection line() {
        // Its outgoing data stream holds what the app wrote to the device.
        return shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(DeviceUsbRequest.last, "usbDeviceConnection"));
    }

    /** Sends bytes from the device, waits until the app's reader has taken them all, then runs what it posted. */
    static void feed(byte[] bytes) throws Exception {
        // Taken before writing, so the thread is known while it still waits for data.
        Thread reader = reader();
        device().write(bytes);
        device().flush();
        PipedInputStream pipe = ReflectionHelpers.getField(DeviceUsbRequest.last, "incomingDataPipedInputStream");
        // Since && binds before ||, waiting goes on while unread bytes remain, or while a live
        // reader is busy rather than back in its timed wait; a dead reader leaves only the first
        // half.
        for (int waited = 0; pipe.available() > 0 || reader.isAlive() && reader.getState() != Thread.State.TIMED_WAITING; )
            waited = tick(waited);
        // What the app posted to the main looper while reading runs only when idle is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's reading thread, once it has asked for the device's first byte. */
    static Thread reader() throws InterruptedException {
        for (int waited = 0; DeviceUsbRequest.reader == null; ) waited = tick(waited);
        return DeviceUsbRequest.reader;
    }

    private static int tick(int waited) throws InterruptedException {
        // About 10 seconds of 5 ms sleeps, counted without measuring real time, before the test
        // fails.
        if (waited > 10000) throw new AssertionError("the app does not read the device");
        Thread.sleep(5);
        return waited + 5;
    }

    static void feed(String text) throws Exception {
        feed(text.getBytes());
    }
}
