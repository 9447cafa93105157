/*
 * Tests how the Website750095 screen handles links and navigation through the WebViewClient it
 * installs on webView1. Before each test the activity is built and fully set up, and the client is
 * taken from the WebView's shadow. Links are routed by scheme: phone, SMS and mail links start
 * outside apps, http links stay in the WebView, and mivorio links open a new instance of a screen
 * at one of its asset pages. Further tests cover the toasts shown when no app answers, Refresh,
 * and Back.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website750095Test {

    private Website750095 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Website750095.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // This is the client the activity itself set on the WebView, so calling it directly
        // exercises the activity's link routing.
        client = shadowOf(webView).getWebViewClient();
    }


    @Test
    public void linksGoToOtherAppsByScheme() {
        // A true return means the activity took the link; the dial intent's number is expected
        // with its spaces removed, so "tel:+1 555 0100" becomes "tel:+15550100".
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555 0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:+15550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com?subject=Hello there"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The space in the subject is expected to be percent-encoded as %20 in the intent data.
        assertEquals("mailto:info@example.com?subject=Hello%20there", mail.getDataString());

        // False leaves http and https loading to the WebView itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLinkNoAppAnswersShowsItsOwnToast() {
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded, which is what triggers the screen's no-app toasts.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:52.37,4.89"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internalLinksOpenTheScreenAtTheirPage() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website750095/about.html"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website750095.class.getName(), page.getComponent().getClassName());
        Website750095 about = Robolectric.buildActivity(Website750095.class, page).setup().get();
        assertEquals("file:///android_asset/Website750095/about.html",
                shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl());

        // A host that names no screen is still taken, and a toast shows the failed URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen/x.html"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/x.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndBackWalksHistory() {
        ShadowWebView shadow = shadowOf(webView);
        // After this call, page loads fire the client's page callbacks; the idle below lets those
        // callbacks run for about.html, and Refresh is then expected to reload about.html rather
        // than about:blank.
        shadow.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("file:///android_asset/Website750095/about.html");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals("file:///android_asset/Website750095/about.html", shadow.getLastLoadedUrl());

        // When the WebView can go back, Back is expected to step back once in its history without
        // finishing the activity, even with a null event.
        shadow.setCanGoBack(true);
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once the page's renderer is gone, Back leaves the screen.
        assertTrue(client.onRenderProcessGone(webView, null));
        android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back));
    }
}
