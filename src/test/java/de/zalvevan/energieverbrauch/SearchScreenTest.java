package de.zalvevan.energieverbrauch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    private WifiManager wifiManager;

    // the device is in a WLAN as 127.0.0.1, so that the scan runs over 127.0.0.1 to 127.0.0.254
    @Before
    public void joinTheWlan() throws Exception {
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    static SearchScreen openedFromMainScreen() {
        return MainActivityTest.openedFromMainScreen(MainActivityTest.launcher(), R.id.searchButton, SearchScreen.class).get();
    }

    static void scanUntilTheEnd() throws InterruptedException {
        // Waits for either toast that ends a scan. String.valueOf turns a missing toast into the
        // text "null", so matches never gets a null.
        StandIns.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("Finish.*|No logger.*"));
    }

    @Test
    public void findsAndListsTheLoggers() throws Exception {
        // Each logger binds port 80 on its own loopback address, which the system must allow. The
        // finally block stops both processes even when an assertion fails.
        Process keller = StandIns.start("127.0.0.2", 80, "stubs/LoggerStub.java", "127.0.0.2", "Keller");
        Process garage = StandIns.start("127.0.0.3", 80, "stubs/LoggerStub.java", "127.0.0.3", "Garage");
        try {
            SearchScreen screen = openedFromMainScreen();
            // The help dialog is already showing on opening, before any scan.
            AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(help.isShowing());
            assertEquals(screen.getString(R.string.scan_text), shadowOf(help).getMessage().toString());

            screen.findViewById(R.id.search_new_logger).performClick();
            scanUntilTheEnd();
            assertEquals("Finish scanning network.", ShadowToast.getTextOfLatestToast());
            RecyclerView list = screen.findViewById(R.id.listLogger);
            // Robolectric lays out nothing by itself, so the list is measured and laid out by
            // hand. Without this the list has no child views to inspect.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            assertEquals(2, list.getChildCount());
            assertEquals("127.0.0.2", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());
            assertEquals("Keller", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText());
            assertEquals("127.0.0.3", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText());
            assertEquals("Garage", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText());
        } finally {
            keller.destroy();
            garage.destroy();
        }
    }

    @Test
    public void tellsWhenNoLoggerAnswersAndWhileScanning() throws Exception {
        SearchScreen screen = openedFromMainScreen();
        screen.findViewById(R.id.search_new_logger).performClick();
        // The second click lands while the first scan runs and only brings the warning toast. With
        // no logger process running, the first scan then ends with no logger found.
        screen.findViewById(R.id.search_new_logger).performClick();
        assertEquals("Scan is running!", ShadowToast.getTextOfLatestToast());
        scanUntilTheEnd();
        assertEquals("No logger founded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesToScanWithoutWlan() {
        // Wi-Fi is turned off on the shadow before the screen opens, so the click is refused at
        // once and nothing needs to be awaited.
        wifiManager.setWifiEnabled(false);
        SearchScreen screen = openedFromMainScreen();
        screen.findViewById(R.id.search_new_logger).performClick();
        assertEquals("Abruch, keine WLAN-Verbindung.", ShadowToast.getTextOfLatestToast());
    }
}
