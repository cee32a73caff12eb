/*
 * Exercises MainActivity end to end under Robolectric with a simulated CDC serial device from
 * Launcher. It covers the connect and permission flow, the device list, sending, parsing of
 * E-marked frames into charts, chart scrolling and restarting, the terminal, settings, logging,
 * and lifecycle changes. Tests change behaviour through the default shared preferences, set before
 * starting or before a pause and resume. closePort runs after each test because the
 * ConnectionHelper instance is static, so an open port and its reading thread are not left to the
 * next test.
 */
package com.elnoria.usbgraphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elnoria.usbgraphics.core.ConnectionHelper;
import com.elnoria.usbgraphics.ui.AppOptions;
import com.elnoria.usbgraphics.ui.DeviceListActivity;
import com.elnoria.usbgraphics.ui.InformationClass;
import com.elnoria.usbgraphics.ui.MainActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** At 120 px wide a chart holds 20 points and a terminal line 16 characters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceUsbRequest.class, qualifiers = "w120dp-h320dp")
public class MainActivityTest {
    /**
     * A CDC data interface is a class the default prober finds a driver for; the vendor-specific
     * class is not.
     */
    private static final int CDC = UsbConstants.USB_CLASS_CDC_DATA;

    @After
    public void closePort() {
        ConnectionHelper.getInstance().disconnect();
    }

    private static SharedPreferences.Editor prefs() {
        // The same store AppOptions edits and MainActivity reads; commit writes before returning.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.title_right_txt)).getText().toString();
    }

    private static LineData chart(MainActivity activity, int id) {
        return ((LineChart) activity.findViewById(id)).getData();
    }

    /** "x:value" for each entry of a data set. */
    private static String points(LineData data, int set) {
        StringBuilder sb = new StringBuilder();
        // For example "0:1.5 1:4.0"; trim drops the trailing space.
        for (Entry e : data.getDataSetByIndex(set).getYVals()) sb.append(e.getXIndex()).append(':').append(e.getVal()).append(' ');
        return sb.toString().trim();
    }

    private static String frames(String format, int count) {
        StringBuilder sb = new StringBuilder();
        // Every % becomes the frame number: frames("E%,1%,2%\n", 2) gives "E1,11,21\nE2,12,22\n".
        for (int i = 1; i <= count; i++) sb.append(format.replace("%", String.valueOf(i)));
        return sb.toString();
    }

    private static ActivityController<? extends MainActivity> connected() throws Exception {
        Launcher.attachDevice(CDC, true);
        ActivityController<? extends MainActivity> controller = Launcher.start();
        Launcher.connect(controller.get());
        return controller;
    }

    @Test
    public void startShowsChartZeroAndReportsThatNoDeviceIsChosen() throws Exception {
        MainActivity a = Launcher.start().get();
        assertEquals(6, ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.graph).getVisibility());
        for (int id : new int[]{R.id.graph1, R.id.graph2, R.id.txtTerminal, R.id.MessageLayout})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        // Starting with no device still makes a connection attempt; the toast carries the same
        // message with a trailing newline.
        assertEquals("connection failed: device not found", title(a));
        assertEquals("connection failed: device not found\n", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void connectPicksAPortOfTheDeviceList() throws Exception {
        Launcher.attachDevice(CDC, true);
        MainActivity a = Launcher.start().get();
        Intent picked = Launcher.connect(a);
        // No baud rate is chosen, so 115200 comes from the spinner's initial selection.
        assertEquals(115200, picked.getIntExtra("baud", 0));
        assertTrue(picked.getBooleanExtra("withIoManager", false));
        assertEquals("connected", title(a));
        assertTrue(ConnectionHelper.getInstance().isConnected());
    }

    @Test
    public void deviceWithoutDriverIsNotListed() {
        // Vendor-specific class: no driver, so no rows.
        Launcher.attachDevice(UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.device_list)).getCount());
    }

    @Test
    public void permissionIsAskedForThenDeniedOrGranted() throws Exception {
        Launcher.attachDevice(CDC, false);
        // First the user denies, then grants, each time with a fresh activity.
        for (boolean granted : new boolean[]{false, true}) {
            ActivityController<? extends MainActivity> c = Launcher.start();
            MainActivity a = c.get();
            Launcher.connect(a);
            // connect only asked for permission, so no port is open yet.
            assertFalse(ConnectionHelper.getInstance().isConnected());
            // FLAG_NO_CREATE returns only an existing PendingIntent with the same action, package
            // and request code 0, so a non-null result proves that connect asked.
            PendingIntent asked = PendingIntent.getBroadcast(a, 0, new Intent("com.elnoria.usbgraphics.GRANT_USB")
                    .setPackage(a.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            assertNotNull(asked);
            // The shadow manager's permission is set to match the answer before it is broadcast.
            Launcher.attachDevice(CDC, granted);
            // Fills in EXTRA_PERMISSION_GRANTED as the system would when the user answers.
            asked.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(granted ? "connected" : "connection failed: permission denied", title(a));
            assertEquals(granted, ConnectionHelper.getInstance().isConnected());
            c.destroy();
        }
    }

    @Test
    public void sendWritesTheMessageOrReportsThatNoDeviceIsConnected() throws Exception {
        MainActivity a = Launcher.start().get();
        // Switching to the terminal shows the message field and send button.
        Launcher.select(a, R.id.nav_switching);
        ((EditText) a.findViewById(R.id.Message)).setText("hello");
        a.findViewById(R.id.send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No device is attached yet, so send's "not connected" is shown as a lost connection.
        assertEquals("connection lost: not connected", title(a));
        Launcher.attachDevice(CDC, true);
        Launcher.connect(a);
        // "hello" is still in the field from the first click.
        a.findViewById(R.id.send_btn).performClick();
        byte[] sent = new byte[5];
        // The shadow connection's outgoing stream holds exactly the 5 bytes that send wrote.
        assertEquals(5, Launcher.line().getOutgoingDataStream().read(sent));
        assertEquals("hello", new String(sent));
    }

    @Test
    public void framesInPiecesGiveOnePointPerValueAndLinesWithoutMarkerAreDropped() throws Exception {
        MainActivity a = connected().get();
        // A frame split over two reads: "E1.5,2" waits until ",3\n" completes it as E1.5,2,3.
        Launcher.feed("E1.5,2");
        // "no marker" lacks the leading E and adds no point; each of the three values per frame
        // gets its own data set.
        Launcher.feed(",3\nno marker\nE4,5,6\n");
        LineData data = chart(a, R.id.graph);
        assertEquals(3, data.getDataSetCount());
        assertEquals("0:1.5 1:4.0", points(data, 0));
        assertEquals("0:2.0 1:5.0", points(data, 1));
        assertEquals("0:3.0 1:6.0", points(data, 2));
        // Calls the listener callback directly: "E2" waits for ",2,2\n", and set 0 gains 7, 1 and
        // 2 at x 2 to 4.
        a.onNewData("E7,8,9\nE1,1,1\nE2".getBytes());
        a.onNewData(",2,2\n".getBytes());
        // The idle lets the updates posted from onNewData run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:1.5 1:4.0 2:7.0 3:1.0 4:2.0", points(chart(a, R.id.graph), 0));
    }

    @Test
    public void fullChartScrollsLeftOrWithRefreshStartsOver() throws Exception {
        ActivityController<? extends MainActivity> c = connected();
        // 21 frames into a 20-point chart: the first value scrolls out, so x 0 holds 2 and x 19
        // holds 21.
        Launcher.feed(frames("E%\n", 21));
        assertEquals(20, chart(c.get(), R.id.graph).getDataSetByIndex(0).getEntryCount());
        assertTrue(points(chart(c.get(), R.id.graph), 0).startsWith("0:2.0 1:3.0"));
        assertTrue(points(chart(c.get(), R.id.graph), 0).endsWith("19:21.0"));
        prefs().putBoolean(MainActivity.PREF_REFRESH_GRAPH, true).commit();
        Launcher.select(c.get(), R.id.nav_settings);
        // Preferences are read again on resume.
        c.pause().resume();
        Launcher.feed(frames("E%\n", 21));
        // With refresh on, a full chart starts over instead of scrolling, leaving the 21st frame
        // alone at x 0.
        assertEquals("0:21.0", points(chart(c.get(), R.id.graph), 0));
    }

    @Test
    public void multipleGraphsPlotTheirChosenValuesAndStartOverWhenFull() throws Exception {
        // Each chart plots the value whose 1-based position its VAL key names: graph the third,
        // graph1 the first, graph2 the second.
        prefs().putBoolean(MainActivity.PREF_MULTIPLE_GRAPH, true).putBoolean(MainActivity.PREF_REFRESH_GRAPH, true)
                .putString(MainActivity.PREF_VAL_1, "3").putString(MainActivity.PREF_VAL_2, "1")
                .putString(MainActivity.PREF_VAL_3, "2").commit();
        MainActivity a = connected().get();
        Launcher.feed(frames("E%,1%,2%\n", 21));
        int[] charts = {R.id.graph, R.id.graph1, R.id.graph2};
        // Frame 21 is "E21,121,221", so the charts end on 221, 21 and 121, each alone at x 0 after
        // restarting at 20 points.
        String[] last = {"0:221.0", "0:21.0", "0:121.0"};
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, a.findViewById(charts[i]).getVisibility());
            assertEquals(last[i], points(chart(a, charts[i]), 0));
        }
    }

    @Test
    public void terminalShowsRawTextInLinesAndKeepsTheLast2000Characters() throws Exception {
        MainActivity a = connected().get();
        Launcher.select(a, R.id.nav_switching);
        // Terminal mode hides the chart and shows the terminal with the message bar.
        assertEquals(View.GONE, a.findViewById(R.id.graph).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.MessageLayout).getVisibility());
        TextView terminal = a.findViewById(R.id.txtTerminal);
        assertEquals(View.VISIBLE, terminal.getVisibility());
        Launcher.feed("abcdefghijklmnopqrstuvwxyz");
        // The input has no newline; the terminal itself breaks the 26 letters after the fifteenth.
        assertEquals("abcdefghijklmno\npqrstuvwxyz", terminal.getText().toString());
        // Numbers 1 to 700 make 9 + 180 + 1803 = 1992 digits, which with the earlier text passes
        // 2000, so the oldest characters are dropped and the text ends with the newest.
        Launcher.feed(frames("%", 700));
        assertEquals(2000, terminal.length());
        assertTrue(terminal.getText().toString().endsWith("700"));
        // Selecting the item again switches back to the chart.
        Launcher.select(a, R.id.nav_switching);
        assertEquals(View.VISIBLE, a.findViewById(R.id.graph).getVisibility());
        assertEquals(View.GONE, terminal.getVisibility());
    }

    @Test
    public void settingsHoldEveryKeyWithItsDefaultAndApplyOnResume() throws Exception {
        ActivityController<? extends MainActivity> c = connected();
        Launcher.select(c.get(), R.id.nav_settings);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AppOptions.class.getName(), next.getComponent().getClassName());
        AppOptions options = Robolectric.buildActivity(AppOptions.class, next).setup().get();
        // Each edit-text key with the default the preference screen shows.
        String[][] texts = {{MainActivity.PREF_SEPARATOR, ","}, {MainActivity.PREF_NUMOV, "0"}, {MainActivity.PREF_NUMOG, "3"},
                {MainActivity.PREF_VAL_1, "1"}, {MainActivity.PREF_VAL_2, "2"}, {MainActivity.PREF_VAL_3, "3"}};
        for (String[] t : texts) assertEquals(t[1], ((EditTextPreference) options.findPreference(t[0])).getText());
        for (String key : new String[]{MainActivity.PREF_MULTIPLE_GRAPH, MainActivity.PREF_REFRESH_GRAPH,
                MainActivity.PREF_NEGATIVE_1, MainActivity.PREF_NEGATIVE_2, MainActivity.PREF_NEGATIVE_3})
            assertFalse(((CheckBoxPreference) options.findPreference(key)).isChecked());
        // The new separator and count apply only after the pause and resume below.
        prefs().putString(MainActivity.PREF_SEPARATOR, ";").putString(MainActivity.PREF_NUMOV, "2").commit();
        c.pause().resume();
        // With NUMOV at 2, the three-value frame E3;4;5 adds no point, as the 1 then 6 of set 0
        // shows.
        Launcher.feed("E1;2\nE3;4;5\nE6;7\n");
        LineData data = chart(c.get(), R.id.graph);
        assertEquals(2, data.getDataSetCount());
        assertEquals("0:1.0 1:6.0", points(data, 0));
        assertEquals("0:2.0 1:7.0", points(data, 1));
    }

    @Test
    public void informationShowsHowToUseTheApp() throws Exception {
        MainActivity a = Launcher.start().get();
        Launcher.select(a, R.id.nav_information);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InformationClass.class.getName(), next.getComponent().getClassName());
        InformationClass info = Robolectric.buildActivity(InformationClass.class, next).setup().get();
        assertTrue(((TextView) info.findViewById(R.id.information_text)).getText().toString().contains("E1.5,2,3\\n"));
    }

    @Test
    public void logWritesEachFrameToTheNextLogDirectory() throws Exception {
        MainActivity a = connected().get();
        // The first selection starts a log; chart frames are logged without their E, and terminal
        // text is logged as it came.
        Launcher.select(a, R.id.nav_log);
        Launcher.feed("E1,2\nE3,4\n");
        Launcher.select(a, R.id.nav_switching);
        a.onNewData("ok\n".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting log again ends the log before the file is read; the next selection starts
        // log2.
        Launcher.select(a, R.id.nav_log);
        File dir = new File(Environment.getExternalStorageDirectory(), "USBGraphics");
        // "E1,2\nE3,4\n" is stored as "1,2\n3,4\n", followed by the terminal's "ok\n".
        assertEquals("1,2\n3,4\nok\n", new String(Files.readAllBytes(new File(dir, "log1/log.txt").toPath())));
        Launcher.select(a, R.id.nav_log);
        assertTrue(new File(dir, "log2").isDirectory());
    }

    @Test
    public void fullVersionOpensTheStorePage() throws Exception {
        MainActivity a = Launcher.start().get();
        Launcher.select(a, R.id.nav_get_full_version);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("play.google.com", view.getData().getHost());
    }

    @Test
    public void lostLineReportsAndDisconnectsAndDestroyClosesThePort() throws Exception {
        ActivityController<? extends MainActivity> c = connected();
        // Closing the device's end makes the app's pending read fail, which ends the reading
        // thread.
        Launcher.device().close();
        Launcher.reader().join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connection lost: read failed", title(c.get()));
        assertFalse(ConnectionHelper.getInstance().isConnected());
        // Reconnecting after the loss works; destroying the activity disconnects and stops the new
        // reader.
        Launcher.connect(c.get());
        Thread reader = Launcher.reader();
        c.destroy();
        assertEquals("disconnected", title(c.get()));
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void rotationRecomputesTheWidthsAndResetsTheGraphs() throws Exception {
        ActivityController<? extends MainActivity> c = connected();
        MainActivity a = c.get();
        Launcher.feed("E1\n");
        assertEquals(20, chart(a, R.id.graph).getXValCount());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(a.getResources().getConfiguration());
        // The activity handles the change itself instead of being recreated.
        assertSame(a, c.get());
        // The wider landscape screen gives the chart 220 x positions and clears its data.
        assertEquals(220, chart(a, R.id.graph).getXValCount());
        assertEquals(0, chart(a, R.id.graph).getDataSetCount());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() throws Exception {
        MainActivity a = Launcher.start().get();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Back closes an open drawer, and the activity stays.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
