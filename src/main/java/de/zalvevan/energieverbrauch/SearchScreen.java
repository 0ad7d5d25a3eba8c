/*
 * Scans the phone's Wi-Fi subnet for meter loggers and lists the hosts that answer as loggers. A
 * tap on the button starts two background threads. One keeps the first three octets of the
 * device's own address and tries host numbers 1 to 254, pinging each one and sending reachable
 * hosts an HTTP probe. The other copies the shared progressStatus into the progress bar through
 * progHandler. Hosts whose reply is JSON containing DTZLOGGER are appended to foundLogger, and
 * when the walk ends a message to finishLoggerScan brings control back to the UI thread, which
 * clears the running flag and rebuilds the list.
 */
package de.zalvevan.energieverbrauch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchScreen extends AppCompatActivity {
    private ListLoggerItem listLoggerItem;
    private RecyclerView recyclerView;
    /**
     * True from a scan's start until finishScan runs; findLogger refuses to start a second scan
     * while it is set.
     */
    private boolean running = false;
    /**
     * Flat list of pairs: each found logger adds its IP and then the DTZLOGGER value from its
     * reply, so the number of loggers is size()/2. It is filled from the scan thread and shown by
     * binding it to the list adapter.
     */
    private ArrayList<String> foundLogger = new ArrayList<>();
    /**
     * Written by the scan thread, read by the progress thread and set to 100 by finishScan. The
     * scan itself tops out at 99 (254*100/255 is 99 in integer math), so the progress loop, which
     * runs while the value is below 100, ends only when finishScan runs.
     */
    private int progressStatus = 0;
    private TextView progressView;
    private ProgressBar progressBar;
    /**
     * Octets of the device's Wi-Fi address, filled by localIP; the scan uses only the first three.
     * All stay 0 if Wi-Fi was off when the activity was created.
     */
    private int IPa, IPb, IPc, IPd;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch views.
     */
    private Handler progHandler = new Handler();
    /**
     * The user ID copied at scan start, which the scan thread sends in each probe.
     */
    private int searchid;
    private int userid;
    /**
     * Dotted form of the device address, shown beside each host being probed.
     */
    private String privateIP;

    WifiManager wifiMgr;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        progressBar = findViewById(R.id.progressBar);
        progressView = findViewById(R.id.progressText);

        // userid stays 0 when the starting intent carries no extras.
        Bundle inputData = getIntent().getExtras();
        if (inputData != null) {
            userid = inputData.getInt("userID");
        }

        // The octets are read only here, once per creation of the activity.
        if (wifiMgr.isWifiEnabled()) {
            localIP();
        }

        // The help dialog appears each time the activity is created, before any scan.
        ShowHelpInfo("Info", getString(R.string.scan_text));

        final FloatingActionButton scanButton = findViewById(R.id.search_new_logger);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wi-Fi is checked again at tap time, so a scan never starts while Wi-Fi is off.
                if (wifiMgr.isWifiEnabled()) {
                    findLogger(userid);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Abruch, keine WLAN-Verbindung.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Binds a fresh adapter over foundLogger. It is called with the emptied list when a scan
     * starts and again when it finishes, so results appear only at the end.
     */
    private void showResultsOfLoggers(){
        recyclerView = findViewById(R.id.listLogger);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        listLoggerItem = new ListLoggerItem(getApplicationContext(), foundLogger);
        // This method runs twice per scan, so the divider is added only on the first call; without
        // the check, dividers would stack up.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(listLoggerItem);
    }

    // --- do scan in network ----------------------------------------------------------------------
    private boolean findLogger(int userid){
        // Returns true only when a new scan was started, and false if Wi-Fi is off or a scan is
        // already running.
        if (wifiMgr.isWifiEnabled()) {
            if (!running) {
                // Clearing before showResultsOfLoggers removes the previous scan's results from
                // the screen.
                foundLogger.clear();
                showResultsOfLoggers();
                this.searchid = userid;

                Toast.makeText(getApplicationContext(), "Scan local network...", Toast.LENGTH_LONG).show();
                // Reset before the progress thread starts, because a previous scan left it at 100
                // and the new loop would otherwise exit at once.
                progressStatus = 0;
                Thread progThread = new Thread(progBar);
                progThread.start();

                Thread scanThread = new Thread(scanNetwork);
                scanThread.start();

                // Set after both threads start; only finishScan clears it again.
                running = true;
                return true;
            }  else {
                Toast.makeText(getApplicationContext(), "Scan is running!", Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Refreshes the bar and its text every 200 ms until progressStatus reaches 100. Views are
     * touched only inside the posted runnable, on the main thread.
     */
    Runnable progBar = new Runnable() {
        public void run() {
            while (progressStatus < 100) {
                progHandler.post(new Runnable() {
                    public void run() {
                        progressBar.setProgress(progressStatus);
                        progressView.setText(progressStatus+"/"+progressBar.getMax());
                    }
                });
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException err){
                    // do nothing..
                }
            }
        }
    };

    /**
     * Probes run one after another on this thread. Each host costs up to 100 ms of ping and, when
     * reachable, up to 1 s to connect plus 2.5 s to read in checkIsLogger.
     */
    Runnable scanNetwork = new Runnable() {
        public void run() {
            String channelHostIP;

            for (int i=1; i < 255; i++) {
                // Example: i = 128 gives 12800/255 = 50.
                progressStatus = i * 100 / 255;
                channelHostIP = IPa + "." + IPb + "." + IPc + "." + i;

                // A failure for one host, such as a lookup error, is swallowed by the catch below
                // and skips only that host.
                try {
                    InetAddress address = InetAddress.getByName(channelHostIP);
                    // Hosts that don't answer within 100 ms are skipped without an HTTP probe.
                    if(!address.isReachable(100))
                        continue;
                    else {
                        TextView scannedAdress = findViewById(R.id.showScanningIP);
                        String scanText = privateIP + ": Is Logger? -> " + channelHostIP;
                        // The label is changed through progHandler because this background thread
                        // may not touch views.
                        progHandler.post(() -> scannedAdress.setText(scanText));

                        checkIsLogger(channelHostIP, searchid);
                    }
                } catch (Exception er) {
                    // do nothing..
                }
            }

            // Hands control to the main thread, where finishScan may update views.
            finishLoggerScan.sendEmptyMessage(0);
        }
    };

    // --- send HTTP request to a host to find logger
    private void checkIsLogger(String Ip, int searchid){
        String returnResult = "";
        String urllong = "";
        HttpURLConnection myConnection = null;

        try {
            urllong = "http://" + Ip + "/searchLogger?" + searchid;

            URL url = new URL(urllong);
            myConnection = (HttpURLConnection) url.openConnection();
            // The timeouts keep a silent host from stalling the scan: 1 s to connect and 2.5 s to
            // read.
            myConnection.setConnectTimeout(1000);
            myConnection.setReadTimeout(2500);
            myConnection.setRequestMethod("GET");
            InputStream myStream = myConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(myStream));

            String zeile;
            returnResult = "";
            while ((zeile = reader.readLine()) != null) {
                returnResult += zeile;
            }

            if (returnResult.contains("DTZLOGGER")) {
                try {
                    JSONObject json = new JSONObject(returnResult);

                    // The IP and the logger's DTZLOGGER value go in as one consecutive pair, the
                    // layout foundLogger keeps.
                    foundLogger.add(Ip);
                    foundLogger.add(json.getString("DTZLOGGER"));

                } catch (JSONException err) {
                    // no json -> not a logger
                }
            }

        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            // host is not a logger
        }
        myConnection.disconnect();
    }

    // --- update gui and set finish state ---------------------------------------------------------

    Handler finishLoggerScan = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler was created on the main thread with the activity, so this runs there and
            // finishScan may touch views.
            finishScan();
        }
    };

    private void finishScan() {
        // Setting 100 ends the progress thread's loop; the scan loop alone never reaches it.
        progressStatus = 100;
        running = false;

        TextView scannedAdress = findViewById(R.id.showScanningIP);
        scannedAdress.setText(" ");

        if (foundLogger.size() == 0) Toast.makeText(getApplicationContext(), "No logger founded.", Toast.LENGTH_LONG).show();
        else  Toast.makeText(getApplicationContext(), "Finish scanning network.", Toast.LENGTH_LONG).show();

        // Example: two loggers leave four entries, shown as Found: 2.
        progressView.setText("Finish, Found: " + foundLogger.size()/2 + " Logger");

        // Rebinds the adapter so entries added by the scan thread appear.
        showResultsOfLoggers();
    }

    // --- prepair and intitialize -----------------------------------------------------------------
    Runnable NoNameYet = new Runnable() {
        @Override
        public void run() {
            NoName.sendEmptyMessage(0);
        }
    };

    public void reserve(){
       wifiMgr.startScan();
    }

    void startNoNamedThread() {
        Thread scanThread = new Thread(NoNameYet);
        scanThread.start();
    }

    Handler NoName = new Handler(){
        @Override
        public void handleMessage(Message msg){
        }
    };

    // --- get local IP of device ------------------------------------------------------------------
    private void localIP(){
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        privateIP = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        // e1 to e3 are the positions of the three dots in the dotted address; each octet is the
        // digits between them.
        int e1 = privateIP.indexOf(".",0);
        int e2 = privateIP.indexOf(".",e1+1);
        int e3 = privateIP.indexOf(".",e2+1);
        if (!(privateIP.isEmpty())) {
            IPa = Integer.parseInt(privateIP.substring(0, e1));
            IPb = Integer.parseInt(privateIP.substring(e1 + 1, e2));
            IPc = Integer.parseInt(privateIP.substring(e2 + 1, e3));
            IPd = Integer.parseInt(privateIP.substring(e3 + 1));
        } else {
            // With an empty address all four octets are 0.
            IPa = 0;
            IPb = 0;
            IPc = 0;
            IPd = 0;
        }
    }

    // --- Show info -------------------------------------------------------------------------------
    private void ShowHelpInfo(String title, String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(msg);
        // A null listener means Ok just closes the dialog.
        alert.setNeutralButton("Ok", null);

        alert.create();
        alert.show();
    }

}
