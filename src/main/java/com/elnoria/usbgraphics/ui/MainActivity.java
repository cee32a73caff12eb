/*
 * Plots number frames that arrive over a USB serial link as live line charts, or shows the raw
 * text in a terminal view. Serial callbacks (onNewData, onRunError) are posted through mainLooper,
 * so processData, the chart updates and status run on the main thread. processData buffers chunks
 * in sb until a frame that starts with 'E' and ends in a newline is complete. It splits the frame
 * by mSeparator and sends the numbers either to chart 0 with one data set per field
 * (addMultiEntry) or to up to three charts with one set each (addEntry). applySettings reads
 * preferences on every onStart and again after the settings screen, and it rebuilds empty chart
 * data through resumeGraphs. Connections go through the ConnectionHelper singleton, and a
 * broadcast receiver connects again when a USB permission reply arrives.
 */
package com.elnoria.usbgraphics.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.elnoria.usbgraphics.R;
import com.elnoria.usbgraphics.core.ConnectionHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SerialInputOutputManager.Listener {
    private static final String TAG = "usbgraphics";
    /**
     * Debug switch: when true, lifecycle steps are logged at error level under TAG.
     */
    private static final boolean D = true;
    public static final String PREF_SEPARATOR = "prefSeparator";
    public static final String PREF_VAL_1 = "prefGraphOneShow";
    public static final String PREF_VAL_2 = "prefGraphTwoShow";
    public static final String PREF_VAL_3 = "prefGraphThreeShow";
    /**
     * Stored as a string; "0" selects the automatic value count, which is taken from the field
     * count of each frame.
     */
    public static final String PREF_NUMOV = "prefNumberOfValue";
    public static final String PREF_NUMOG = "prefNumberOfGraph";
    /**
     * These three keys hold booleans that are read into positive_flag_array, one per chart in
     * mChartList order, and passed to setStartAtZero.
     */
    public static final String PREF_NEGATIVE_1 = "prefGraphOnePositive";
    public static final String PREF_NEGATIVE_2 = "prefGraphTwoPositive";
    public static final String PREF_NEGATIVE_3 = "prefGraphThreePositive";
    public static String PREF_MULTIPLE_GRAPH = "prefMultipleGraph";
    public static String PREF_REFRESH_GRAPH = "prefRefreshGraph";

    /**
     * max_graphwidth is the number of x slots per chart and the point count at which a set is
     * shifted or restarted. max_txtwidth is the terminal line length at which a newline is forced.
     * refreshWidths sets both.
     */
    private int max_graphwidth, width, max_txtwidth;
    private ArrayList<LineChart> mChartList = new ArrayList<>();
    private boolean terminal_flag;
    private boolean auto_num_of_val = true;
    DisplayMetrics metrics = new DisplayMetrics();
    private SharedPreferences mSharedPref;
    private int pref_num_ofv;
    /**
     * Index i belongs to chart i in mChartList.
     */
    private boolean[] positive_flag_array = {false, false, false};
    private boolean settings_changed;
    private String[] values;

    private String mSeparator = ",";
    /**
     * Field count per frame. In auto mode processData resets it from each frame; otherwise
     * applySettings sets it from the preference.
     */
    private int number_of_value = 1;
    private int number_of_graph = 3;
    /**
     * These are 1-based field indexes (1 to 7), one per chart in multiple-graph mode, and are
     * passed to getValue.
     */
    private int ValueIDGraph1 = 1;
    private int ValueIDGraph2 = 2;
    private int ValueIDGraph3 = 3;

    private String mConnectedDeviceName;
    /**
     * sb collects raw chunks until a frame is complete. sb_terminal counts the characters since
     * the last line break in the terminal view.
     */
    private StringBuilder sb, sb_terminal;
    private LinearLayout mMessageLy;

    private EditText mMessage;
    private TextView mTitle;
    private TextView mTerminalView;
    private Button mSendButton;
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private boolean log_on;
    private File root;
    private boolean multiple_graph;
    private boolean refresh;

    /**
     * Connection parameters for every connect call. They keep these defaults until
     * DeviceListActivity returns a choice.
     */
    private int deviceId = -1, portNum = 0, baudRate = 115200;
    private boolean withIoManager = true;
    /**
     * Starts as Unknown. broadcastReceiver sets it from the permission reply, and it is passed to
     * every connect call.
     */
    private ConnectionHelper.UsbPermission usbPermission = ConnectionHelper.UsbPermission.Unknown;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled. EXTRA_PERMISSION_GRANTED decides between Granted and
            // Denied, and the connect is retried with the stored device, port and baud rate.
            if (intent.getAction().equals("com.elnoria.usbgraphics.GRANT_USB")) {
                usbPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?
                        ConnectionHelper.UsbPermission.Granted : ConnectionHelper.UsbPermission.Denied;
                ConnectionHelper.getInstance().connect(deviceId, portNum, baudRate, withIoManager, usbPermission);
            }
        }
    };

    /**
     * Main-thread handler, so work posted from serial callbacks touches views on the UI thread.
     */
    private Handler mainLooper;

    public MainActivity() {
        // Seven zero fields, so getValue(1..7) has a value before the first frame arrives.
        values = new String[]{"0", "0", "0", "0", "0", "0", "0"};
        sb = new StringBuilder();
        sb_terminal = new StringBuilder();

        mConnectedDeviceName = null;
        log_on = false;
        terminal_flag = false;
        settings_changed = false;
        refresh = true;
        mainLooper = new Handler(Looper.getMainLooper());

        // The helper singleton is created in the constructor, before onCreate. Its onReceive does
        // nothing here; incoming data is handled in onNewData, and status text from the helper
        // goes to status().
        ConnectionHelper.init(new ConnectionHelper(this, this) {
            @Override
            public void onReceive(byte[] data) { }

            @Override
            public void onStatusChange(String status) {
                MainActivity.this.status(status);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(D) Log.e(TAG, "+++ ON CREATE +++");
        setContentView(R.layout.activity_main);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        initUI();
        initAds();

        // Runtime permission requests exist only from API 23 (M), so the call is gated. The
        // storage permissions serve the log files that processLog and appendLog write under
        // external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // This order fixes indexes 0, 1 and 2, which addEntry, resumeGraphs and
        // positive_flag_array use.
        this.mChartList.add(findViewById(R.id.graph));
        this.mChartList.add(findViewById(R.id.graph1));
        this.mChartList.add(findViewById(R.id.graph2));
        this.mTitle = findViewById(R.id.title_right_txt);
        this.mTerminalView = findViewById(R.id.txtTerminal);
        this.mSendButton = findViewById(R.id.send_btn);
        this.mMessageLy = findViewById(R.id.MessageLayout);
        this.mMessage = findViewById(R.id.Message);
        this.mTerminalView.setMovementMethod(new ScrollingMovementMethod());

        // Sets max_graphwidth before resumeGraphs builds any chart data.
        refreshWidths();
        // The receiver must be registered before the connection attempt, so its permission reply
        // is not missed. Registered once here, it is unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("com.elnoria.usbgraphics.GRANT_USB"));
        // The first attempt uses the default fields (deviceId -1, port 0, 115200 baud) and Unknown
        // permission. The receiver above retries once a permission reply is broadcast.
        ConnectionHelper.getInstance().connect(deviceId, portNum, baudRate, withIoManager, usbPermission);
    }

    private void initAds() {
        // The completion callback is empty, and the ad request below does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // A rotation or size change alters the display width. max_graphwidth is recomputed, and
        // resumeGraphs rebuilds empty data with the new slot count, which discards the plotted
        // points.
        refreshWidths();
        resumeGraphs();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (D) Log.e(TAG, "++ ON START ++");
        // Runs on every start, so returning to this screen re-reads the settings and clears the
        // charts.
        setupSerial();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Log.e(TAG, "+ ON RESUME +");
        // processSettings sets this flag before it opens the settings screen, so the new values
        // apply when this screen resumes.
        if (settings_changed) {
            applySettings();
            settings_changed = false;
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D) Log.e(TAG, "-- ON STOP --");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (D) Log.e(TAG, "--- ON DESTROY ---");

        // Disconnects only when a connection is open.
        if (ConnectionHelper.getInstance().isConnected()) {
            status("disconnected");
            ConnectionHelper.getInstance().disconnect();
        }
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. The activity handles back only when the drawer is
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads every display setting, resets the chart data, then chooses which charts show. List
     * preferences are stored as strings and parsed with Integer.parseInt, which throws
     * NumberFormatException on non-numeric text.
     */
    private void applySettings() {
        multiple_graph = mSharedPref.getBoolean(MainActivity.PREF_MULTIPLE_GRAPH, false);
        refresh = mSharedPref.getBoolean(MainActivity.PREF_REFRESH_GRAPH, false);
        mSeparator = mSharedPref.getString(MainActivity.PREF_SEPARATOR, ",");
        ValueIDGraph1 = Integer.parseInt(mSharedPref.getString(MainActivity.PREF_VAL_1, "1"));
        ValueIDGraph2 = Integer.parseInt(mSharedPref.getString(MainActivity.PREF_VAL_2, "2"));
        ValueIDGraph3 = Integer.parseInt(mSharedPref.getString(MainActivity.PREF_VAL_3, "3"));
        pref_num_ofv = Integer.parseInt(mSharedPref.getString(MainActivity.PREF_NUMOV, "0"));
        number_of_graph = Integer.parseInt(mSharedPref.getString(MainActivity.PREF_NUMOG, "3"));
        positive_flag_array[0] = mSharedPref.getBoolean(MainActivity.PREF_NEGATIVE_1, false);
        positive_flag_array[1] = mSharedPref.getBoolean(MainActivity.PREF_NEGATIVE_2, false);
        positive_flag_array[2] = mSharedPref.getBoolean(MainActivity.PREF_NEGATIVE_3, false);
        // A stored count of 0 means automatic. Example: a stored "3" fixes frames to three fields,
        // and processData drops any frame with another count.
        if (pref_num_ofv == 0) auto_num_of_val = true;
        else {
            auto_num_of_val = false;
            number_of_value = pref_num_ofv;
        }
        resumeGraphs();
        // Visibility changes only while chart 0 is showing, that is outside terminal mode, where
        // processSwitch has hidden every chart. processSwitch applies the same rule when it
        // switches back.
        if (mChartList.get(0).getVisibility() == LineChart.VISIBLE) {
            mChartList.get(0).setVisibility(View.GONE);
            mChartList.get(1).setVisibility(View.GONE);
            mChartList.get(2).setVisibility(View.GONE);

            // Single-graph mode shows only chart 0, whatever number_of_graph is. Example:
            // multiple_graph true with number_of_graph 2 shows charts 0 and 1.
            if (number_of_graph == 1 || !multiple_graph) mChartList.get(0).setVisibility(View.VISIBLE);
            else {
                if(number_of_graph == 2){
                    mChartList.get(0).setVisibility(View.VISIBLE);
                    mChartList.get(1).setVisibility(View.VISIBLE);
                }
                else if (number_of_graph == 3){
                    mChartList.get(0).setVisibility(View.VISIBLE);
                    mChartList.get(1).setVisibility(View.VISIBLE);
                    mChartList.get(2).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs from onStart, so the send button listener is set again on each start.
     */
    private void setupSerial() {
        Log.d(TAG, "setupSerial()");
        applySettings();

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mMessage.getText().toString();
                try {
                    // The field text is sent as typed, with no line ending added. A failure goes
                    // to onRunError, which reports it and disconnects.
                    ConnectionHelper.getInstance().send(message);
                } catch (Exception e) {
                    onRunError(e);
                }
            }
        });
    }

    /**
     * Single-graph path: plots one point per value on chart 0, with ref[i] going to set i. Nothing
     * happens while chart 0 has no LineData; resumeGraphs installs empty data.
     */
    private void addMultiEntry(float ref[], boolean refresh) {
        LineData data = mChartList.get(0).getData();

        ArrayList<LineDataSet> mDataSetList = new ArrayList<LineDataSet>();
        int number_of_sets = ref.length;
        if (data != null) {
            for (int i = 0; i < number_of_sets; i++)
                mDataSetList.add(data.getDataSetByIndex(i));

            //There is no data set at all, add new ones
            if (mDataSetList.get(0) == null) {
                for (int i = 0; i < number_of_sets; i++) {
                    mDataSetList.set(i, createSet(null, i));
                    data.addDataSet(mDataSetList.get(i));
                }
            }
            //Graph is full and  doesn't support refreshing
            else if (mDataSetList.get(0).getEntryCount() >= max_graphwidth && !refresh)
                data = addMultiEntryNonRefreshing(mDataSetList, data, number_of_sets);
                //Graph is full and supports refreshing
            else if (mDataSetList.get(0).getEntryCount() >= max_graphwidth && refresh)
                data = addMultiEntryRefreshing(mDataSetList, data, number_of_sets);

            //Finally, append the incoming entry to recent stored entries [shifted in above code section]
            for (int i = 0; i < number_of_sets; i++) {
                // The x index is the set's current entry count, so points fill slots 0, 1, 2 and
                // so on in arrival order. After a shift the new point lands at max_graphwidth - 1;
                // after a restart it lands at 0.
                data.addEntry(new Entry(ref[i], data.getDataSetByIndex(i).getEntryCount()), i);
            }
            mChartList.get(0).notifyDataSetChanged();
            mChartList.get(0).invalidate();
        }
    }

    /**
     * Multiple-graph path: adds one point to the only set of chart graph_id. When the set holds
     * max_graphwidth points, it is shifted left by one or restarted empty, depending on refresh.
     */
    private void addEntry(int graph_id, float ref, boolean refresh) {
        LineData data = mChartList.get(graph_id).getData();
        LineDataSet set;
        if (data != null) {
            set = data.getDataSetByIndex(0);
            if (set == null) {
                set = createSet(null, graph_id);
                data.addDataSet(set);
            } else if (set.getEntryCount() >= max_graphwidth && !refresh) {
                ArrayList<Entry> entries = new ArrayList<Entry>();
                ArrayList<Entry> values = set.getYVals();
                // Shift: new entry i takes the value of old entry i+1 for x slots 0 to
                // getXValCount()-2. Example: with 980 slots, 980 old points become 979, and the
                // new point then lands at x 979.
                for (int i = 0; i < data.getXValCount() - 1; i++) {
                    entries.add(new Entry(values.get(i + 1).getVal(), i));
                }
                // The shifted copy replaces the old set and keeps the color chosen by graph_id.
                set = createSet(entries, graph_id);
                removeDataSet(graph_id);
                data.addDataSet(set);
                mChartList.get(graph_id).notifyDataSetChanged();
                mChartList.get(graph_id).invalidate();
            } else if (set.getEntryCount() >= max_graphwidth && refresh) {
                removeDataSet(graph_id);
                set = createSet(null, graph_id);
                data.addDataSet(set);
            }
            // Always index 0, because each chart in this mode holds one set.
            data.addEntry(new Entry(ref, set.getEntryCount()), 0);
            mChartList.get(graph_id).notifyDataSetChanged();
            mChartList.get(graph_id).invalidate();
        }
    }

    /**
     * Restart for the single-graph path: every set is replaced by an empty one on fresh LineData.
     * The new LineData is returned because addEmptyData installs a new object, and the caller adds
     * the next points to that object.
     */
    private LineData addMultiEntryRefreshing(ArrayList<LineDataSet> dataSetList, LineData data, int number_of_sets) {
        for (int i = 0; i < number_of_sets; i++) {
            dataSetList.set(i, createSet(null, i));
        }
        mChartList.get(0).clear();
        mChartList.get(0).invalidate();

        addEmptyData(0);
        data = mChartList.get(0).getData();
        for (int i = 0; i < number_of_sets; i++) {
            data.addDataSet(dataSetList.get(i));
        }
        mChartList.get(0).notifyDataSetChanged();
        mChartList.get(0).invalidate();
        return data;
    }
    /**
     * Applies addEntry's one-step shift to every set. Values 1 to n-1 of each old set move to x 0
     * to n-2, where n is the x slot count. The shifted sets are then placed on fresh LineData,
     * which is returned to the caller.
     */
    private LineData addMultiEntryNonRefreshing(ArrayList<LineDataSet> mDataSetList, LineData data, int dataSize) {
        ArrayList<ArrayList<Entry>> mCachedDataSet = new ArrayList<ArrayList<Entry>>();
        ArrayList<ArrayList<Entry>> mShiftedDataSet = new ArrayList<ArrayList<Entry>>();

        for (int i = 0; i < dataSize; i++) {
            // Old values are captured before clear() so that the shift can copy them.
            mCachedDataSet.add(mDataSetList.get(i).getYVals());
        }
        for (int j = 0; j < dataSize; j++) {
            mShiftedDataSet.add(new ArrayList<Entry>());
            for (int i = 0; i < data.getXValCount() - 1; i++) {
                mShiftedDataSet.get(j).add(new Entry(mCachedDataSet.get(j).get(i + 1).getVal(), i));
            }
        }
        for (int i = 0; i < dataSize; i++) {
            mDataSetList.set(i, createSet(mShiftedDataSet.get(i), i));
        }
        mChartList.get(0).clear();
        mChartList.get(0).invalidate();

        addEmptyData(0);
        data = mChartList.get(0).getData();
        for (int i = 0; i < dataSize; i++) {
            data.addDataSet(mDataSetList.get(i));
        }
        mChartList.get(0).notifyDataSetChanged();
        mChartList.get(0).invalidate();
        return data;
    }

    /**
     * Builds a styled line set without circles. counter picks one of seven fixed colors, so it
     * must be 0 to 6.
     */
    private LineDataSet createSet(ArrayList<Entry> entries, int counter) {
        int[] colors = {Color.rgb(240, 99, 99), Color.rgb(0, 153, 0), Color.rgb(99, 99, 240),
                Color.rgb(255, 153, 0), Color.rgb(99, 240, 240), Color.rgb(100, 100, 100),
                Color.rgb(0, 0, 0)};
        LineDataSet set = new LineDataSet(entries, "DataSet" + counter);
        set.setLineWidth(1.5f);
        set.setDrawCircles(false);
        set.disableDashedLine();
        set.setColor(colors[counter]);
        set.setHighLightColor(Color.rgb(190, 190, 190));
        return set;
    }

    /**
     * Removes data sets from the chart's current data by index and redraws. Callers add a
     * replacement set afterwards.
     */
    private void removeDataSet(int graph_id) {
        LineData data = mChartList.get(graph_id).getData();
        if (data != null) {
            for (int i = 0; i < data.getDataSetCount(); i++) {
                data.removeDataSet(i);
            }
            mChartList.get(graph_id).notifyDataSetChanged();
            mChartList.get(graph_id).invalidate();
        }
    }

    /**
     * Gives the chart a LineData with no sets and max_graphwidth x labels "0", "1" and so on.
     * Example: 980 labels make getXValCount() 980, which is the number of points a chart holds
     * before it shifts or restarts.
     */
    private void addEmptyData(int id) {
        String[] x_axis = new String[max_graphwidth];
        for (int i = 0; i < max_graphwidth; i++)
            x_axis[i] = i + "";
        LineData data = new LineData(x_axis);
        mChartList.get(id).setData(data);
        mChartList.get(id).invalidate();
    }

    /**
     * Restyles all three charts and replaces their data with empty LineData, which discards the
     * plotted points. positive_flag_array[i] decides whether chart i's axis starts at zero.
     */
    private void resumeGraphs() {
        for (int i = 0; i < mChartList.size(); i++) {
            mChartList.get(i).setDrawYValues(false);
            mChartList.get(i).setDrawGridBackground(true);
            mChartList.get(i).setStartAtZero(positive_flag_array[i]);
            mChartList.get(i).setDescription("");
            addEmptyData(i);
            mChartList.get(i).invalidate();
        }
    }

    /**
     * Example: a display 1080 pixels wide gives max_graphwidth 980 and max_txtwidth (int)(1080 ×
     * 0.141) = 152 characters.
     */
    private void refreshWidths() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        max_graphwidth = width - 100;
        max_txtwidth = (int) (width * 0.141);
    }

    /**
     * Maps a 1-based field index to values[id - 1] for ids 1 to 7, and any other id falls back to
     * the first field. An id past the current frame's length throws
     * ArrayIndexOutOfBoundsException, which the catch in processData absorbs.
     */
    private String getValue(int id) {
        switch (id) {
            case 1:
                return values[0];
            case 2:
                return values[1];
            case 3:
                return values[2];
            case 4:
                return values[3];
            case 5:
                return values[4];
            case 6:
                return values[5];
            case 7:
                return values[6];
        }
        return values[0];
    }

    /**
     * Called on the main thread with each received chunk, which can end anywhere inside a frame.
     * In graph mode it buffers text in sb and handles complete frames; in terminal mode it echoes
     * the text into mTerminalView.
     */
    private void processData(String data) {
        if (!terminal_flag) {
            // A frame starts with 'E' and ends with a newline
            this.sb.append(data);
            // si and ei are read once per call, and both delete branches below use these
            // positions.
            int si = sb.indexOf("E");
            int ei = sb.indexOf("\n");

            //Frame doesn't start with the marker, discard it
            if (ei >= 0 && si != 0) {
                this.sb.delete(0, ei + 1);
            }

            // Example: sb "E1.5,2.0\nE3" gives si 0 and ei 8, so datavalue is "1.5,2.0", and "E3"
            // waits for more bytes once the frame is removed.
            if (ei > 0 && si == 0) {
                String datavalue = this.sb.substring(1, ei);

                if (log_on) appendLog(datavalue, null);

                // String.split treats mSeparator as a regular expression and drops trailing empty
                // fields.
                values = datavalue.split(mSeparator);

                // In auto mode, a new field count resets the charts in single-graph mode, because
                // chart 0 holds one set per field.
                if (auto_num_of_val && number_of_value != values.length) {
                    number_of_value = values.length;
                    if (!multiple_graph) resumeGraphs();
                }

                if (values.length == number_of_value) {
                    // Only the frame is removed, so bytes that followed the newline in the same
                    // chunk stay for the next frame.
                    sb.delete(0, ei + 1);
                    // A field that is not a number, or an index past the frame's length, throws
                    // here, and the sample is skipped. The frame has already been removed from sb.
                    try {
                        if (!multiple_graph) {
                            // Fields 1 to number_of_value are parsed in order, and each becomes
                            // one set on chart 0.
                            float mfloat_array[] = new float[number_of_value];
                            for (int i = 0; i < number_of_value; i++)
                                mfloat_array[i] = Float.parseFloat(getValue(i + 1));
                            addMultiEntry(mfloat_array, refresh);
                        } else {
                            // Each chart plots the field chosen for it in settings. A
                            // number_of_graph outside 1 to 3 plots nothing.
                            if (number_of_graph == 1) addEntry(0, Float.parseFloat(getValue(ValueIDGraph1)), refresh);
                            else if (number_of_graph == 2) {
                                addEntry(0, Float.parseFloat(getValue(ValueIDGraph1)), refresh);
                                addEntry(1, Float.parseFloat(getValue(ValueIDGraph2)), refresh);
                            }
                            else if (number_of_graph == 3) {
                                addEntry(0, Float.parseFloat(getValue(ValueIDGraph1)), refresh);
                                addEntry(1, Float.parseFloat(getValue(ValueIDGraph2)), refresh);
                                addEntry(2, Float.parseFloat(getValue(ValueIDGraph3)), refresh);
                            }
                        }
                    } catch (Exception c) {
                    }
                } else {
                    //Data is not complete, discard and retry incoming data
                    this.sb.delete(0, ei + 1);
                }
            }
            // A chunk may hold more than one frame; each is taken in turn.
            if (sb.indexOf("\n") >= 0) processData("");
        } else {
            // Terminal mode: raw chunks are logged as they came and shown with line wrapping at
            // max_txtwidth characters.
            if (log_on) appendLog(null, data);
            sb_terminal.append(data);
            // A chunk that contains a newline resets the count. Otherwise, once the count reaches
            // max_txtwidth, a newline goes before the chunk. Example: with max_txtwidth 152 and
            // 150 characters already counted, a 5-character chunk makes 155, so it starts a new
            // line.
            if (data.contains("\n")) {
                mTerminalView.append(data);
                sb_terminal.delete(0, sb_terminal.length());
            }
            else if (sb_terminal.length() < max_txtwidth) mTerminalView.append(data);
            else {
                mTerminalView.append("\n" + data);
                sb_terminal.delete(0, sb_terminal.length());
            }
            // Trims the view from the front to its last 2000 characters.
            if (mTerminalView.length() > 2000)
                mTerminalView.getEditableText().delete(0, mTerminalView.length() - 2000);
        }
    }

    /**
     * Opens, appends and closes the file on every call. A frame is written as one line, and a
     * terminal chunk is written as it came, without a newline.
     */
    public void appendLog(String log_data, String c) {
        // root comes from processLog, so each logging session writes log.txt in its own directory.
        File logFile = new File(root, "log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            if (log_data != null) {
                buf.append(log_data);
                buf.newLine();
            } else buf.append(c);
            buf.flush();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chosen device comes back through onActivityResult under REQUEST_CONNECT_DEVICE.
     */
    private void processConnect() {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * Switches between the charts and the terminal. terminal_flag also decides which branch
     * processData takes for incoming data.
     */
    private void processSwitch() {
        if (!terminal_flag) {
            for (int i = 0; i < mChartList.size(); i++) mChartList.get(i).setVisibility(View.GONE);
            mMessageLy.setVisibility(View.VISIBLE);
            mTerminalView.setVisibility(View.VISIBLE);
            terminal_flag = true;
        } else {

            // Restores the same chart visibility rule that applySettings uses.
            if (number_of_graph == 1 || !multiple_graph) mChartList.get(0).setVisibility(View.VISIBLE);
            else {
                if(number_of_graph == 2){
                    mChartList.get(0).setVisibility(View.VISIBLE);
                    mChartList.get(1).setVisibility(View.VISIBLE);
                }
                else if (number_of_graph == 3){
                    mChartList.get(0).setVisibility(View.VISIBLE);
                    mChartList.get(1).setVisibility(View.VISIBLE);
                    mChartList.get(2).setVisibility(View.VISIBLE);
                }
            }

            mTerminalView.setVisibility(View.GONE);
            mMessageLy.setVisibility(View.GONE);
            terminal_flag = false;
        }
    }

    private void processInfo() {
        startActivity(new Intent(this, InformationClass.class));
    }

    private void processSettings() {
        // The flag is set before leaving the screen, so onResume reapplies the settings even when
        // nothing changed.
        settings_changed = true;
        startActivity(new Intent(this, AppOptions.class));
    }

    /**
     * Starting a log takes a new numbered directory from the log_count counter. Example: a stored
     * count of 4 becomes 5, and the directory is USBGraphics/log5 under external storage. commit()
     * writes synchronously, and log_on is set whichever toast is shown.
     */
    private void processLog() {
        if (!log_on) {
            int log_id = mSharedPref.getInt("log_count", 0);
            log_id = log_id + 1;
            root = new File(Environment.getExternalStorageDirectory() + "/USBGraphics/log" + log_id);
            SharedPreferences.Editor edit = mSharedPref.edit();
            edit.putInt("log_count", log_id);
            edit.commit();
            if (root.mkdirs()) {
                Toast.makeText(this, "Log Directroy Created: " + root.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } else Toast.makeText(this, "Directroy Failed " + root.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            log_on = true;
        } else {
            log_on = false;
            Toast.makeText(this, "Log is stoped", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a web address through an ACTION_VIEW intent, which the system passes to a matching
     * app.
     */
    private void processGetFullVersion() {
        startActivity(new Intent(Intent.ACTION_VIEW).
                setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elnoria.usbgraphicsadfree")));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer item calls its process method. The drawer closes after any item, and
        // returning true marks the item as handled.
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_connect:
                processConnect();
                break;
            case R.id.nav_switching:
                processSwitch();
                break;
            case R.id.nav_information:
                processInfo();
                break;
            case R.id.nav_settings:
                processSettings();
                break;
            case R.id.nav_log:
                processLog();
                break;
            case R.id.nav_get_full_version:
                processGetFullVersion();
                break;
            default:
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(D) Log.d(TAG, "onActivityResult " + resultCode);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // Stores the chosen device, port, baud rate and I/O-manager flag, then reconnects
                // on the main looper, closing any open connection first. No connect is attempted
                // here while permission is Denied.
                if (resultCode == Activity.RESULT_OK) {
                    deviceId = data.getExtras().getInt("device");
                    portNum = data.getExtras().getInt("port");
                    baudRate = data.getExtras().getInt("baud");
                    withIoManager = data.getExtras().getBoolean("withIoManager");
                    if (usbPermission == ConnectionHelper.UsbPermission.Unknown || usbPermission == ConnectionHelper.UsbPermission.Granted)
                        mainLooper.post(() -> {
                            if (ConnectionHelper.getInstance().isConnected()) {
                                ConnectionHelper.getInstance().disconnect();
                            }
                            ConnectionHelper.getInstance().connect(deviceId, portNum, baudRate, withIoManager, usbPermission);
                        });
                }
                break;
        }
    }

    @Override
    public void onNewData(final byte[] data) {
        // Runs on the serial reader's thread, so decoding and processing are posted to the main
        // thread. new String(data) uses the platform default charset.
        mainLooper.post(() -> processData(new String(data)));

    }

    @Override
    public void onRunError(final Exception e) {
        // Posted to the main thread; reports the error text and closes the connection. Send
        // failures from the send button arrive here too.
        mainLooper.post(() -> {
            status("connection lost: " + e.getMessage());
            ConnectionHelper.getInstance().disconnect();
        });
    }

    void status(String str) {
        // Shows the text as a toast in the accent color and in the title view. mTitle must already
        // be set by initUI.
        SpannableStringBuilder ssb = new SpannableStringBuilder(str + '\n');
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.accent)), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Toast.makeText(this, ssb, Toast.LENGTH_SHORT).show();
        mTitle.setText(str);
    }
}
