/*
 * Shows a web page in a WebView and, when a user ID is known, opens it by POSTing userID and hash
 * instead of a plain GET. The starting intent supplies targetURL, userHash and userID; without
 * extras a default URL and user 0 are used. onPause records the page currently shown and onResume
 * reloads it, posting the credentials again only while that page is still on the host of the first
 * URL. JavaScript alerts appear as toasts, and Back steps through the WebView history before
 * leaving the screen.
 */
package de.zalvevan.energieverbrauch;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

public class ShowWebView extends Activity {
    WebView appWebView;
    String targetURL;
    /**
     * 0 means no user, so pages are loaded with a plain GET.
     */
    int userID = 0;
    String hash;
    String loginHost;   // the site that userID and hash are posted to

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_web);

        Bundle inputData = getIntent().getExtras();
        if (inputData == null) {
            Set_Default();
        } else {
            targetURL = inputData.getString("targetURL");
            hash = inputData.getString("userHash");
            userID = inputData.getInt("userID");
        }
        // The host is taken from the first URL so that later reloads post credentials only to this
        // host.
        loginHost = Uri.parse(targetURL).getHost();

        appWebView = findViewById(R.id.Web_View);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        appWebView.setWebViewClient(new WebViewClient());
        appWebView.getSettings().setJavaScriptEnabled(true);
        appWebView.getSettings().setBuiltInZoomControls(true);
        appWebView.getSettings().setLoadWithOverviewMode(true);
        appWebView.getSettings().setUseWideViewPort(true);

        appWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Confirming at once lets the page's script continue; the alert text goes to a
                // toast instead of a dialog.
                result.confirm();

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                // Returning true tells the WebView the alert was handled, so it shows no dialog of
                // its own.
                return true;
            }});

        if  (userID != 0) {
            // Post Data...
            String post = "userID=" + userID + "&hash=" + hash;
            // The body is form-encoded as userID=<id>&hash=<hash>. onResume runs right after
            // onCreate and loads the URL again.
            appWebView.postUrl(targetURL, post.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void Set_Default() {
        // The default page comes from the defaultURL string resource.
        targetURL = String.valueOf(getText(R.string.defaultURL));
        userID = 0;
        hash = "";
    }

    // Save the current target URL on screen rotation
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("targetURL", targetURL);
    }

    // Restore 'targetURL' on screen rotation
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        targetURL=savedInstanceState.getString("targetURL");
    }

    @Override
    public void onResume() {
        // Credentials are posted only while targetURL is still on loginHost. After the user has
        // moved to another host, the page is fetched with a plain GET.
        if  (userID != 0 && loginHost.equals(Uri.parse(targetURL).getHost())) {
            // Post Data...
            String post = "userID=" + userID + "&hash=" + hash;
            appWebView.postUrl(targetURL, post.getBytes(StandardCharsets.UTF_8));
        } else {
            appWebView.loadUrl(targetURL);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // getUrl is the page currently on screen, so a resume reloads where the user left off
        // rather than the start page.
        targetURL = appWebView.getUrl();
        super.onPause();
    }

    // Allows the Back Button to switch through browsing pages
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history; otherwise the default handling
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && appWebView.canGoBack()) {
            appWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
