/*
 * Checks MainActivity's start through the shared launcher. It covers the bridge's first URL, its
 * plugins and clients, and the permissions it asks for. It also covers how the url and stop_alarm
 * extras of a new intent are handled, and how main-frame navigations are routed. request builds
 * the navigation requests that the popup tests reuse as well. lastLoadedUrl idles the main looper
 * first, so any load posted to the main thread has run before the URL is read.
 */
package com.galtarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A navigation request as the WebView hands it to its clients. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary between requests; every request reports a user
        // gesture, no redirect, and a GET with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String lastLoadedUrl(ActivityController<? extends MainActivity> app) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void appStartsTheBridgeOnTheWebAppWithPluginsClientsAndPermissions() {
        MainActivity activity = AppLauncher.launch(null).get();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();

        // No idling is needed here, because the first load is done by the end of setup.
        assertEquals("https://app.shop.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge.getPlugin("OrderAlarm"));
        assertNotNull(bridge.getPlugin("PushNotifications"));
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof FacebookPopupWebChromeClient);
        assertSame(bridge.getWebViewClient(), shadowOf(webView).getWebViewClient());
        // The client must be the very one set on the WebView and must be a subclass rather than
        // Capacitor's own class, so the app's routing runs on every navigation.
        assertTrue(bridge.getWebViewClient().getClass() != BridgeWebViewClient.class);
        // Multiple-window support must be on, or window.open in the page never reaches the chrome
        // client's onCreateWindow.
        assertTrue(webView.getSettings().supportMultipleWindows());
        // When neither permission is held, both are asked for in one request, in this order.
        assertEquals(
            Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
        );

        // Nothing is asked once both are held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The second launch runs in the same application, so the grants made above apply to it.
        assertNull(shadowOf(AppLauncher.launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void urlFromAnIntentLoadsOnlyHttpsUrlsOnTheAppHost() {
        ActivityController<? extends MainActivity> app =
            AppLauncher.launch(new Intent().putExtra("url", "/dashboard/orders/12"));
        // A url that is only a path is joined to the app host over https.
        assertEquals("https://app.shop.example/dashboard/orders/12", lastLoadedUrl(app));

        // The host check ignores case, and the URL is loaded exactly as given, capitals included.
        app.newIntent(new Intent().putExtra("url", "https://APP.shop.example/dashboard/orders/"));
        assertEquals("https://APP.shop.example/dashboard/orders/", lastLoadedUrl(app));

        // Each of these values must leave the last loaded URL as it was: plain http, a host that
        // only starts with the app host, an authority with a backslash before @, a path that
        // begins with a slash and a backslash, and blank text.
        for (String ignored : new String[] {
            "http://app.shop.example/a",
            "https://app.shop.example.evil.example/a",
            "https://evil.example\\@app.shop.example/a",
            "/\\evil.example/a",
            "  "
        }) {
            app.newIntent(new Intent().putExtra("url", ignored));
            // The ignored value is the assertion message, so a failure names the value that got
            // through.
            assertEquals(ignored, "https://APP.shop.example/dashboard/orders/", lastLoadedUrl(app));
        }
    }

    @Test
    public void stopAlarmExtraSendsTheServiceItsStopAction() {
        ActivityController<? extends MainActivity> app = AppLauncher.launch(null);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.clearStartedServices();

        // The extra reaches the running activity through onNewIntent, not through a fresh launch.
        app.newIntent(new Intent().putExtra("stop_alarm", true));

        Intent stop = application.getNextStartedService();
        assertEquals(OrderAlarmService.ACTION_STOP_ALARM, stop.getAction());
        // The stop goes out as an explicit intent naming OrderAlarmService, and the test expects
        // it to carry the stop action.
        assertEquals(OrderAlarmService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void mainFrameFacebookStaysInTheWebViewAndOtherHostsGetTheBridgeRouting() {
        WebView webView = AppLauncher.launch(null).get().getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing here means the null check below sees only the activities these calls start.
        application.clearNextStartedActivities();

        // Main-frame Facebook hosts, over http or https and in any case, load in place, and so
        // does the app host; none of them starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://m.facebook.com/login.php", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://FACEBOOK.com/", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.shop.example/orders", true)));
        assertNull(application.getNextStartedActivity());

        // Not Facebook: the bridge opens an outside host in the browser.
        for (String outside : new String[] {"https://notfacebook.com/", "https://static.fbcdn.net/x.js"}) {
            assertTrue(outside, client.shouldOverrideUrlLoading(webView, request(outside, true)));
            Intent view = application.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // A subframe is not kept by the Facebook rule either.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.facebook.com/plugins", false)));
    }
}
