/*
 * Drives MainActivity under Robolectric against a data server process that is started once for the
 * class on port 8089, and checks the text it shows. The helpers build the launcher intent with
 * user extras, open a screen through a main-screen button as Android would, and wait for the
 * asynchronous fetch to post its text. The tests cover a reading, a user switch by new intent, the
 * failure messages, meter number decoding and the age check. SearchScreenTest and ShowWebViewTest
 * reuse the helpers.
 */
package de.zalvevan.energieverbrauch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Process dataServer;

    @BeforeClass
    public static void startDataServer() throws Exception {
        // The server must be up before any activity is created, because each activity fetches at
        // once. ShowWebViewTest expects the app's default URL to be this host and port.
        dataServer = StandIns.start("localhost", 8089, "stubs/DataServer.java");
    }

    @AfterClass
    public static void stopDataServer() {
        dataServer.destroy();
    }

    // the launcher intent that the manifest declares
    static Intent launcher() {
        // Asking the package manager gives the same intent the home screen would use. It carries
        // no user extras.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.zalvevan.energieverbrauch");
    }

    static Intent launcher(int userID, String userName, String userPW) {
        return launcher().putExtra("userID", userID).putExtra("userName", userName).putExtra("userPW", userPW);
    }

    // the screen that the main screen's button starts, as Android starts it
    static <T extends Activity> ActivityController<T> openedFromMainScreen(Intent launcher, int button, Class<T> screen) {
        // setup() runs create, start and resume, so this screen's own fetch is already under way.
        // Nothing waits for that fetch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        main.findViewById(button).performClick();
        // Robolectric only records the started intent. It is checked for the expected class and
        // then built into its own controller, so the screen sees exactly the extras MainActivity
        // added.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    static String shownText(MainActivity activity) throws InterruptedException {
        TextView meterValues = activity.findViewById(R.id.meterValues);
        // Drains the main looper between polls, because the text only appears after the worker
        // posts it. idleUntil stops after 1200 rounds of 50 ms, about 60 seconds; the text is then
        // returned as it is, and the assertion fails on it.
        StandIns.idleUntil(() -> meterValues.getText().length() > 0);
        return meterValues.getText().toString();
    }

    @Test
    public void showsTheLatestReadingAndSwitchesUser() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher(1, "anna", "sonne2024")).setup();
        String text = shownText(controller.get());
        // The age in parentheses depends on the current time, so only the start and the end of the
        // text are compared.
        assertTrue(text, text.startsWith("Server OK.\nKeller (127.0.0.2)\nZählernummer: 1 ESY11 12345678\n"
                + "Zeit: 2026-12-17 09:00:00 (vor "));
        assertTrue(text, text.endsWith("Bezug: 12345 kWh\nEinspeisung: 4567 kWh\nSpannung L1/L2/L3: 230 / 231 / 232\n"
                + "Strom L1/L2/L3: 5 / 3 / 2\nFrequenz: 50"));

        TextView meterValues = controller.get().findViewById(R.id.meterValues);
        // The view is cleared first, so shownText waits for the new user's text and does not
        // return the previous text at once.
        meterValues.setText("");
        // newIntent reaches onNewIntent on the same activity instance, which refetches for the
        // second user.
        controller.newIntent(launcher(2, "bernd", "zaehler77"));
        text = shownText(controller.get());
        assertTrue(text, text.startsWith("Server OK.\nGarage (127.0.0.3)\nZählernummer: 1 ISK01 01234567\n"));
        assertTrue(text, text.contains("Bezug: 2500 kWh\n"));
    }

    @Test
    public void showsWhyThereIsNoReading() throws Exception {
        assertEquals("Kein Nutzer eigestellt.", shownText(Robolectric.buildActivity(MainActivity.class, launcher()).setup().get()));
        assertEquals("Server Verbindung abgelehnt.",
                shownText(Robolectric.buildActivity(MainActivity.class, launcher(1, "anna", "falsch")).setup().get()));
        assertEquals("Keine Daten vom Server.",
                shownText(Robolectric.buildActivity(MainActivity.class, launcher(3, "carla", "mond5")).setup().get()));

        // The connection to port 1 fails, and resultString then reports the IO exception without
        // any activity involved.
        getMeterData noServer = new getMeterData(1, "anna", "sonne2024", "http://localhost:1");
        noServer.getServerData();
        assertEquals("Server IO Exception.", noServer.resultString);
    }

    @Test
    public void decodesTheMeterNumberFormats() {
        getMeterData meter = new getMeterData(0, "", "", "");
        String[][] cases = {
                {"010A014553591100BC614E", "1 ESY11 12345678"},  // prefix 0A
                {"01090149534B010012D687", "1 ISK01 01234567"},  // prefix 09
                {"010649534B011F71FB04CB", "1 ISK 67890123"},    // prefix 06
                {"1111104F7006", "28678"},                       // prefix 04, with a later 06
                {"1234567890AB", "20015998341291"},              // plain hex
                {"0A01", "Convert-Error"}};
        for (String[] idAndNumber : cases) {
            // meterID is set directly, so getMeterNumber runs without a server. Each case's ID
            // also serves as the assertion message.
            meter.meterID = idAndNumber[0];
            assertEquals(idAndNumber[0], idAndNumber[1], meter.getMeterNumber());
        }
    }

    @Test
    public void tellsTheAgeOfTheReadingOrWhyNot() {
        getMeterData meter = new getMeterData(0, "", "", "");
        // Per these asserts, the negative results give the reason there is no age: -1 for no time,
        // -2 for text that is not a date, and -3 for 1970-01-01 00:00:00.
        meter.valueTime = null;
        assertEquals(-1, meter.checkIfDataActual());
        meter.valueTime = "gestern";
        assertEquals(-2, meter.checkIfDataActual());
        meter.valueTime = "1970-01-01 00:00:00";
        assertEquals(-3, meter.checkIfDataActual());
        // A UTC time one hour old should give about 3600 seconds. The upper bound leaves ten
        // seconds for a slow run.
        meter.valueTime = LocalDateTime.now(ZoneOffset.UTC).minusHours(1)
                .format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"));
        long age = meter.checkIfDataActual();
        assertTrue("age " + age, age >= 3600 && age < 3610);
    }
}
