/*
 * Capacitor activity that registers the order-alarm plugin, sets up the bridge WebView for
 * cookies, DOM storage and window.open, and installs FacebookPopupWebChromeClient to host popups.
 * A back callback is enabled only while a popup is open, so back closes the popup first. The
 * bridge's WebViewClient is replaced so that Facebook main-frame pages load in the main WebView
 * itself. Launch and new intents can stop the alarm, and they can load a path or URL, but only one
 * on the app's own https host.
 */
package com.galtarix.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final int PERMISSION_REQUEST_CODE = 1001;

    private FacebookPopupWebChromeClient facebookPopupWebChromeClient;
    private OnBackPressedCallback popupBackPressedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins are registered before super.onCreate builds the bridge.
        registerPlugin(OrderAlarmPlugin.class);

        super.onCreate(savedInstanceState);

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setAcceptCookie(true);
        cookieManager.flush();

        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView webView = getBridge().getWebView();

            cookieManager.setAcceptThirdPartyCookies(webView, true);

            WebSettings settings = webView.getSettings();

            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // Multiple windows are on, so window.open reaches the popup client's onCreateWindow.
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            // Starts disabled; the popup listener turns it on and off, so normal back handling
            // applies whenever no popup is open.
            popupBackPressedCallback = new OnBackPressedCallback(false) {
                @Override
                public void handleOnBackPressed() {
                    if (facebookPopupWebChromeClient != null &&
                        facebookPopupWebChromeClient.isPopupOpen()) {
                        facebookPopupWebChromeClient.closePopup();
                    }
                }
            };

            getOnBackPressedDispatcher().addCallback(this, popupBackPressedCallback);

            facebookPopupWebChromeClient = new FacebookPopupWebChromeClient(
                getBridge(),
                open -> {
                    if (popupBackPressedCallback != null) {
                        popupBackPressedCallback.setEnabled(open);
                    }
                }
            );

            webView.setWebChromeClient(facebookPopupWebChromeClient);

            getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request
                ) {
                    Uri uri = request != null ? request.getUrl() : null;

                    // Main-frame Facebook pages over http(s) load in the main WebView; anything
                    // else follows the bridge's own rules.
                    if (uri != null && request.isForMainFrame()) {
                        String scheme = uri.getScheme();
                        String host = uri.getHost();

                        boolean httpLike =
                            "https".equalsIgnoreCase(scheme) ||
                                "http".equalsIgnoreCase(scheme);

                        if (httpLike && FacebookPopupWebChromeClient.isFacebookDomainHost(host)) {
                            return false;
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        }

        checkAndRequestPermissions();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        if (intent.getBooleanExtra("stop_alarm", false)) {
            OrderAlarmService.stop(this);
        }

        String urlToLoad = intent.getStringExtra("url");

        if (urlToLoad != null && !urlToLoad.trim().isEmpty()) {
            // A relative path such as /orders/5 becomes an absolute https URL on the app host.
            if (urlToLoad.startsWith("/")) {
                urlToLoad = "https://app.shop.example" + urlToLoad;
            }

            // URLs outside the app's https host are ignored.
            if (!isAppUrl(urlToLoad)) {
                return;
            }

            if (getBridge() != null && getBridge().getWebView() != null) {
                final String finalUrl = urlToLoad;

                // Posting runs the load on the WebView's thread after its current work.
                getBridge()
                    .getWebView()
                    .post(() -> getBridge().getWebView().loadUrl(finalUrl));
            }
        }
    }

    private static boolean isAppUrl(String url) {
        // Any backslash rejects the URL before the scheme and host are checked.
        if (url.indexOf('\\') >= 0) {
            return false;
        }

        Uri uri = Uri.parse(url);

        return "https".equalsIgnoreCase(uri.getScheme()) &&
            "app.shop.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cookies are written to persistent storage whenever the activity pauses.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().flush();
    }

    @Override
    public void onDestroy() {
        // The popup is torn down before the activity and its bridge are destroyed.
        if (facebookPopupWebChromeClient != null) {
            facebookPopupWebChromeClient.closePopup();
        }

        super.onDestroy();
    }

    /**
     * Requests only those of microphone and camera that are not yet granted, in one request under
     * PERMISSION_REQUEST_CODE.
     */
    private void checkAndRequestPermissions() {
        String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        };

        List<String> missing = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                missing.toArray(new String[0]),
                PERMISSION_REQUEST_CODE
            );
        }
    }
}
