/*
 * Shows the meter reading for the user passed in the starting intent, and opens the search and web
 * screens. One getMeterData object, built in onCreate, holds the user, fetches on a worker thread
 * and keeps the result in its fields. showMeterData then reads those fields on the main thread
 * through showHandler. When the activity is reused for a new intent, onNewIntent swaps the user in
 * that same object and fetches again.
 */
package de.zalvevan.energieverbrauch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private getMeterData meterData;
    private TextView meterValues;
    /**
     * The handler is created with the activity on the main thread, so it is bound to the main
     * looper. Posting to it is how the worker thread hands the result back to the UI.
     */
    private Handler showHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        meterValues = findViewById(R.id.meterValues);

        Intent input = getIntent();
        // A missing userID extra gives 0, which startWebView treats as no user.
        meterData = new getMeterData(input.getIntExtra("userID", 0), input.getStringExtra("userName"),
                input.getStringExtra("userPW"), getString(R.string.defaultURL));
        loadMeterData();
    }

    // started again for another user
    @Override
    protected void onNewIntent(Intent input) {
        super.onNewIntent(input);
        meterData.setNewUser(input.getIntExtra("userID", 0), input.getStringExtra("userName"),
                input.getStringExtra("userPW"), getString(R.string.defaultURL));
        loadMeterData();
    }

    private void loadMeterData() {
        meterData.newThread(new Runnable() {
            public void run() {
                meterData.getServerData();
                // Views may only be touched on the main thread, so the display step is posted here
                // instead of being run on the worker.
                showHandler.post(new Runnable() {
                    public void run() {
                        showMeterData();
                    }
                });
            }
        }).start();
    }

    private void showMeterData() {
        String text = meterData.resultString;
        // The meter fields are appended only on code 200. Any other code shows resultString alone,
        // as the tests expect for a missing user or a refused login.
        if (meterData.resultCode == 200) {
            text += "\n" + getString(R.string.meter_values, meterData.meterName, meterData.meterIP,
                    meterData.getMeterNumber(), meterData.valueTime, meterData.checkIfDataActual(),
                    meterData.actualFromGrid1, meterData.actualIntoGrid1,
                    meterData.voltageL1, meterData.voltageL2, meterData.voltageL3,
                    meterData.currentL1, meterData.currentL2, meterData.currentL3, meterData.frequency);
        }
        meterValues.setText(text);
    }

    public void startSearch(View view) {
        Intent search = new Intent(this, SearchScreen.class);
        search.putExtra("userID", meterData.userID);
        startActivity(search);
    }

    public void startWebView(View view) {
        Intent web = new Intent(this, ShowWebView.class);
        web.putExtra("targetURL", getString(R.string.defaultURL));
        web.putExtra("userID", meterData.userID);
        // The hash is added only for a real user. With userID 0 the web screen gets the ID alone.
        if (meterData.userID != 0) web.putExtra("userHash", meterData.generateHash());
        startActivity(web);
    }
}
