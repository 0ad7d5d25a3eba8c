/*
 * Tests ShowWebView. It checks that a user's ID and hash are posted to the server URL and not to
 * other pages, that without a user the default page loads and its current URL survives recreation,
 * that Back walks the page history, and that a page's JavaScript alert becomes a toast. A custom
 * WebView shadow keeps the last posted URL and body in static fields for the tests to read.
 */
package de.zalvevan.energieverbrauch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs the recording shadow in place of the normal WebView shadow for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowWebViewTest.PostRecordingWebView.class)
public class ShowWebViewTest {
    // Robolectric records no postUrl: this shadow does
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * The fields are static because the tests never hold the shadow instance. Each postUrl
         * call overwrites both fields.
         */
        static String postedTo;
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedTo = url;
            // The body is decoded as UTF-8 so the test can compare it as form text.
            posted = new String(postData, StandardCharsets.UTF_8);
        }
    }

    static ActivityController<ShowWebView> openedFromMainScreen(Intent launcher) {
        return MainActivityTest.openedFromMainScreen(launcher, R.id.webButton, ShowWebView.class);
    }

    @Test
    public void postsTheUserToTheServerPageOnly() {
        ActivityController<ShowWebView> controller = openedFromMainScreen(MainActivityTest.launcher(1, "anna", "sonne2024"));
        // Opening with a user posts to the default URL, with the user ID and hash as form fields.
        assertEquals("http://localhost:8089", PostRecordingWebView.postedTo);
        assertEquals("userID=1&hash=63cb582832422ebbb19cb24b0e6052c42942fdfe", PostRecordingWebView.posted);

        // the user follows a link to another site: back in the app, that site gets a plain request
        PostRecordingWebView.postedTo = null;
        WebView webView = controller.get().findViewById(R.id.Web_View);
        webView.loadUrl("http://example.org/");
        controller.pause().resume();
        // postedTo was cleared just before, so null shows that pausing and resuming posted
        // nothing.
        assertNull(PostRecordingWebView.postedTo);
        assertEquals("http://example.org/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadsTheDefaultPageWithoutUserAndKeepsItsUrl() {
        WebView webView = openedFromMainScreen(MainActivityTest.launcher()).get().findViewById(R.id.Web_View);
        assertEquals("http://localhost:8089", shadowOf(webView).getLastLoadedUrl());

        // An intent with no extras at all also falls back to the default URL.
        ActivityController<ShowWebView> controller = Robolectric.buildActivity(ShowWebView.class, new Intent()).setup();
        webView = controller.get().findViewById(R.id.Web_View);
        assertEquals("http://localhost:8089", shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("http://localhost:8089/seite2");
        // recreate destroys and rebuilds the activity. The new WebView must show the page loaded
        // last, not the default page.
        controller.recreate();
        webView = controller.get().findViewById(R.id.Web_View);
        assertEquals("http://localhost:8089/seite2", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        ShowWebView activity = Robolectric.buildActivity(ShowWebView.class, new Intent()).setup().get();
        WebView webView = activity.findViewById(R.id.Web_View);
        // the pages that the user has browsed
        shadowOf(webView).pushEntryToHistory("http://localhost:8089");
        // With two entries the second is the current page, so Back has one page to return to.
        shadowOf(webView).pushEntryToHistory("http://localhost:8089/seite2");
        // true means the key was consumed by going back a page, not passed on to close the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("http://localhost:8089", webView.getOriginalUrl());
    }

    @Test
    public void showsAPageAlertAsToast() {
        ShowWebView activity = Robolectric.buildActivity(ShowWebView.class, new Intent()).setup().get();
        WebView webView = activity.findViewById(R.id.Web_View);
        // The shadow's chrome client is called directly, as a page alert would call it. The
        // JsResult callback does nothing here.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://localhost:8089", "Zählerstand gespeichert",
                new JsResult(result -> { }));
        assertEquals("Zählerstand gespeichert", ShadowToast.getTextOfLatestToast());
    }
}
