/*
 * Drives the chrome client that the launched bridge installs. It plays window.open and then the
 * popup's navigations to check when a popup becomes a visible dialog, when its URL goes to the
 * browser instead, and when the dialog closes. Every navigation is sent through the WebViewClient
 * that the chrome client attached to the popup WebView, so the test goes through the same route as
 * a real page. shownDialog and assertClosed check three states together: the dialog is showing,
 * isPopupOpen is true, and the activity has an enabled back callback.
 */
package com.galtarix.app;

import static com.galtarix.app.MainActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPopupWebChromeClientTest {

    private ActivityController<? extends MainActivity> app;
    private WebView webView;
    private FacebookPopupWebChromeClient chrome;

    @Before
    public void startApp() {
        app = AppLauncher.launch(null);
        webView = app.get().getBridge().getWebView();
        chrome = (FacebookPopupWebChromeClient) shadowOf(webView).getWebChromeClient();
        // Clearing the starts queued during launch means browserUrl reports only the activities
        // this test causes.
        shadowOf(app.get()).clearNextStartedActivities();
    }

    /** window.open in the page: the WebView asks its chrome client for a window through a transport. */
    private WebView windowOpen() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // onCreateWindow must return true and put a new WebView into the transport. The arguments
        // say the window is not a dialog and was opened by a user gesture.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    private static boolean navigate(WebView popup, String url) {
        // A result of true means the popup's client took the URL away from the popup, either to
        // the browser or to nothing. A result of false means the popup loads it itself. Every
        // request here is for the main frame.
        return shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url, true));
    }

    private boolean backCallbackOn() {
        return app.get().getOnBackPressedDispatcher().hasEnabledCallbacks();
    }

    private String browserUrl() {
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        // Each call removes the started activity it reads, and returns null when no activity was
        // started.
        return intent == null ? null : intent.getDataString();
    }

    private Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(chrome.isPopupOpen());
        assertTrue(backCallbackOn());
        return dialog;
    }

    private void assertClosed(Dialog dialog) {
        assertFalse(dialog.isShowing());
        assertFalse(chrome.isPopupOpen());
        assertFalse(backCallbackOn());
    }

    @Test
    public void allowedPageShowsThePopupUntilTheCloseButtonBackOrWindowClose() {
        WebView popup = windowOpen();
        // Right after window.open the popup already counts as open, but there is no dialog and no
        // back callback until an allowed page starts loading.
        assertTrue(chrome.isPopupOpen());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(backCallbackOn());

        assertFalse(navigate(popup, "https://www.facebook.com/login.php"));
        Dialog dialog = shownDialog();
        // The test relies on this layout: child 0 of the content root is the header, holding the
        // title and then the close button, child 1 is the progress bar, and child 2 is the popup
        // WebView itself.
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup header = (ViewGroup) root.getChildAt(0);
        TextView title = (TextView) header.getChildAt(0);
        ProgressBar progress = (ProgressBar) root.getChildAt(1);
        assertSame(popup, root.getChildAt(2));
        assertEquals("Facebook", title.getText().toString());
        // The title is trimmed before it is shown, so " Log in " becomes "Log in", and progress
        // 100 hides the bar.
        shadowOf(popup).getWebChromeClient().onReceivedTitle(popup, " Log in ");
        shadowOf(popup).getWebChromeClient().onProgressChanged(popup, 100);
        assertEquals("Log in", title.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());

        // JS dialogs in the popup get the bridge's handling.
        assertTrue(shadowOf(popup).getWebChromeClient().onJsAlert(popup, "https://www.facebook.com/", "Hi", new JsResult(r -> { })));
        assertEquals("Hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        header.getChildAt(1).performClick();
        assertClosed(dialog);

        // A page on the app's own host also counts as allowed and shows the dialog, not only
        // Facebook hosts.
        assertFalse(navigate(windowOpen(), "https://app.shop.example/auth/facebook"));
        dialog = shownDialog();
        dialog.onBackPressed();
        assertClosed(dialog);

        popup = windowOpen();
        // Host matching ignores case, so a subdomain of FBCDN.net in capitals still shows the
        // dialog.
        assertFalse(navigate(popup, "https://scontent.xx.FBCDN.net/v/photo.jpg"));
        dialog = shownDialog();
        // When the page calls window.close, it reaches the popup's chrome client as onCloseWindow.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertClosed(dialog);
    }

    @Test
    public void otherUrlsOpenTheBrowserAndAppSchemesAreNeverLoaded() {
        assertTrue(navigate(windowOpen(), "fb://profile/1"));
        assertFalse(chrome.isPopupOpen());

        // A host that only ends in facebook.com, with no dot before it, does not match: the popup
        // closes and the URL is handed to the browser.
        assertTrue(navigate(windowOpen(), "https://notfacebook.com/page"));
        assertEquals("https://notfacebook.com/page", browserUrl());
        assertFalse(chrome.isPopupOpen());

        // A shown popup stays on its page: app schemes and other hosts leave it open.
        WebView popup = windowOpen();
        // about:blank loads in the popup without showing the dialog; the first allowed page after
        // it is what shows the dialog.
        assertFalse(navigate(popup, "about:blank"));
        assertFalse(navigate(popup, "http://m.facebook.com/login"));
        Dialog dialog = shownDialog();
        // Once the dialog is shown, an intent: URL is dropped and a URL on another host goes to
        // the browser, while the popup stays on its current page.
        assertTrue(navigate(popup, "intent://open#Intent;scheme=fb;end"));
        assertTrue(navigate(popup, "http://app.shop.example/login"));
        assertEquals("http://app.shop.example/login", browserUrl());
        // A subframe request is not overridden and starts no activity.
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://ads.example/", false)));
        assertNull(browserUrl());
        shownDialog();

        // Closing the activity closes the open popup.
        app.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        assertFalse(chrome.isPopupOpen());
    }

    @Test
    public void pageStartedGatesLoadsThatSkipTheUrlCheck() {
        // These checks run in onPageStarted, so they also catch loads that never pass through
        // shouldOverrideUrlLoading.
        WebView popup = windowOpen();
        WebViewClient client = shadowOf(popup).getWebViewClient();
        client.onPageStarted(popup, "about:blank", null);
        assertTrue(chrome.isPopupOpen());
        // A host that ends in fbcdn.net with no dot boundary is sent to the browser, and the popup
        // closes.
        client.onPageStarted(popup, "https://evilfbcdn.net/post", null);
        assertEquals("https://evilfbcdn.net/post", browserUrl());
        assertFalse(chrome.isPopupOpen());

        popup = windowOpen();
        // An intent: URL closes a popup that was never shown, and nothing is started.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "intent://x#Intent;end", null);
        assertFalse(chrome.isPopupOpen());
        assertNull(browserUrl());

        popup = windowOpen();
        client = shadowOf(popup).getWebViewClient();
        client.onPageStarted(popup, "https://FACEBOOK.com/dialog/oauth", null);
        shownDialog();
        // Once the dialog is shown, a page start on another host sends that URL to the browser but
        // leaves the dialog up.
        client.onPageStarted(popup, "https://example.org/", null);
        assertEquals("https://example.org/", browserUrl());
        shownDialog();
    }
}
