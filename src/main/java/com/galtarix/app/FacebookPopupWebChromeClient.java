/*
 * Hosts pages that the main WebView opens with window.open in a separate popup WebView. The popup
 * is shown full-screen in a dialog only once it navigates to a Facebook or fbcdn host over
 * http(s), or to the app's own host over https. Other destinations go to the external browser, and
 * fb or intent schemes are cancelled. onCreateWindow builds the hidden WebView and hands it back
 * through the WebViewTransport message; its WebViewClient decides for each navigation whether to
 * reveal the dialog, keep loading or close; showPopupDialogIfNeeded builds the dialog lazily. The
 * popup fields and two flags are shared state that closePopup tears down, and the listener hears
 * true when the dialog appears and false whenever closePopup runs past its guard.
 */
package com.galtarix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Locale;

/**
 * Extends Capacitor's BridgeWebChromeClient, so anything not handled here, such as closing other
 * windows or JS dialogs, keeps the bridge's behavior.
 */
public class FacebookPopupWebChromeClient extends BridgeWebChromeClient {

    /**
     * Receives true when the dialog is shown and false from each closePopup run; MainActivity uses
     * it to enable its back callback only while a popup is up.
     */
    public interface PopupStateListener {
        void onPopupStateChanged(boolean open);
    }

    /**
     * Taken from the bridge once; checked for null, finishing or destroyed before any popup window
     * or dialog is created.
     */
    private final AppCompatActivity activity;
    private final PopupStateListener popupStateListener;

    /**
     * Non-null only while a dialog exists; closePopup nulls it before dismissing.
     */
    private ComponentDialog activePopupDialog;
    private WebView activePopupWebView;
    /**
     * Header views exist only while the dialog does; once cleared, late title or progress
     * callbacks find null and do nothing.
     */
    private TextView popupTitleView;
    private ProgressBar popupProgressBar;

    /**
     * While false, the popup WebView exists but is not on screen, so leaving the allowed hosts
     * closes the popup instead of leaving an empty window behind.
     */
    private boolean popupDialogShown = false;
    /**
     * Stops closePopup from re-entering itself through callbacks it triggers, such as the listener
     * or view teardown.
     */
    private boolean isClosingPopup = false;

    public FacebookPopupWebChromeClient(Bridge bridge, PopupStateListener popupStateListener) {
        super(bridge);
        this.activity = bridge.getActivity();
        this.popupStateListener = popupStateListener;
    }

    /**
     * A popup counts as open as soon as its hidden WebView exists, even before the dialog is
     * shown.
     */
    public boolean isPopupOpen() {
        return popupDialogShown || activePopupWebView != null;
    }

    /**
     * Fields are cleared before any view is touched, so callbacks fired during dismissal or
     * destroy see no active popup; each teardown step has its own try, so one failure does not
     * skip the rest, and the finally always resets the guard.
     */
    public void closePopup() {
        if (isClosingPopup) {
            return;
        }

        isClosingPopup = true;

        try {
            popupDialogShown = false;
            popupTitleView = null;
            popupProgressBar = null;

            if (popupStateListener != null) {
                popupStateListener.onPopupStateChanged(false);
            }

            ComponentDialog dialogToClose = activePopupDialog;
            activePopupDialog = null;

            if (dialogToClose != null) {
                try {
                    // Dropping the dismiss listener first keeps dismiss() from calling closePopup
                    // back.
                    dialogToClose.setOnDismissListener(null);

                    if (dialogToClose.isShowing()) {
                        dialogToClose.dismiss();
                    }
                } catch (Exception ignored) {
                }
            }

            WebView webViewToClose = activePopupWebView;
            activePopupWebView = null;

            if (webViewToClose != null) {
                try {
                    // Writes cookies the popup set to persistent storage before its WebView goes
                    // away, so the main WebView can use them.
                    CookieManager.getInstance().flush();
                } catch (Exception ignored) {
                }

                try {
                    webViewToClose.stopLoading();
                    // Detaching the custom clients stops this class's callbacks from acting on a
                    // WebView that is being destroyed.
                    webViewToClose.setWebChromeClient(null);
                    webViewToClose.setWebViewClient(new WebViewClient());

                    // The WebView is removed from its dialog layout before it is destroyed.
                    ViewParent parent = webViewToClose.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(webViewToClose);
                    }

                    webViewToClose.loadUrl("about:blank");
                    webViewToClose.removeAllViews();
                    webViewToClose.destroy();
                } catch (Exception ignored) {
                }
            }
        } finally {
            isClosingPopup = false;
        }
    }

    /**
     * Returns false, and so opens no window, when the message has no WebViewTransport or the
     * activity is ending; otherwise it returns true after sending the message back with the new
     * WebView attached.
     */
    @Override
    public boolean onCreateWindow(
        WebView view,
        boolean isDialog,
        boolean isUserGesture,
        Message resultMsg
    ) {
        if (resultMsg == null) {
            return false;
        }

        Object transportObject = resultMsg.obj;

        if (!(transportObject instanceof WebView.WebViewTransport)) {
            return false;
        }

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }

        // Only one popup exists at a time: any earlier one is torn down before the new one is
        // made.
        closePopup();

        // The popup WebView stays hidden until it navigates to an allowed URL.
        WebView popupWebView = new WebView(activity);
        activePopupWebView = popupWebView;
        popupDialogShown = false;

        WebSettings settings = popupWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows off, window.open inside the popup loads in this same WebView
        // instead of asking for another window.
        settings.setSupportMultipleWindows(false);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        popupWebView.setFocusable(true);
        popupWebView.setFocusableInTouchMode(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed in the popup as well as in the main WebView.
        cookieManager.setAcceptThirdPartyCookies(popupWebView, true);

        // Each callback first checks that its view is still the active popup, so a replaced or
        // closed WebView cannot write into a newer dialog.
        popupWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                closePopup();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (view != activePopupWebView) {
                    return;
                }

                // Blank or null titles keep the header's current label.
                if (popupTitleView != null && title != null && !title.trim().isEmpty()) {
                    popupTitleView.setText(title.trim());
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (view != activePopupWebView) {
                    return;
                }

                if (popupProgressBar != null) {
                    popupProgressBar.setProgress(newProgress);
                    // The bar hides at 100 and shows again when a new load reports a lower value.
                    popupProgressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public boolean onJsAlert(
                WebView view,
                String url,
                String message,
                JsResult result
            ) {
                // Calls the outer class's inherited bridge handling, because this anonymous client
                // extends plain WebChromeClient.
                return FacebookPopupWebChromeClient.super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(
                WebView view,
                String url,
                String message,
                JsResult result
            ) {
                return FacebookPopupWebChromeClient.super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(
                WebView view,
                String url,
                String message,
                String defaultValue,
                JsPromptResult result
            ) {
                return FacebookPopupWebChromeClient.super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request
            ) {
                // Returning true cancels any navigation in a WebView that is no longer the active
                // popup.
                if (view != activePopupWebView) {
                    return true;
                }

                Uri uri = request != null ? request.getUrl() : null;

                if (uri == null) {
                    // A request with no URL is left for the WebView to load.
                    return false;
                }

                String scheme = uri.getScheme();

                if (isBlockedAppScheme(scheme)) {
                    // fb and intent URLs are always cancelled; a main-frame one also closes a
                    // still-hidden popup, while a shown dialog stays on its current page.
                    if (!popupDialogShown && request.isForMainFrame()) {
                        closePopup();
                    }

                    return true;
                }

                // Subframe loads pass once the blocked-scheme check above is done, whatever their
                // host.
                if (!request.isForMainFrame()) {
                    return false;
                }

                String urlString = uri.toString();

                if (isBlankUrl(urlString)) {
                    return false;
                }

                // An allowed host loads normally and reveals the dialog the first time.
                if (isAllowedPopupUrl(uri)) {
                    showPopupDialogIfNeeded();
                    return false;
                }

                // Any other main-frame URL, e.g. https on an unlisted host, is sent to the system
                // browser and cancelled here; a still-hidden popup is closed too.
                openInExternalBrowser(uri);

                if (!popupDialogShown) {
                    closePopup();
                }

                return true;
            }

            // Applies the same rules when a page starts loading, stopping the load where
            // shouldOverrideUrlLoading would return true.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Blank URLs are neither shown in the dialog nor sent to the browser.
                if (view != activePopupWebView || isBlankUrl(url)) {
                    return;
                }

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                if (isBlockedAppScheme(scheme)) {
                    view.stopLoading();

                    if (!popupDialogShown) {
                        closePopup();
                    }

                    return;
                }

                if (isAllowedPopupUrl(uri)) {
                    showPopupDialogIfNeeded();
                    return;
                }

                // As in shouldOverrideUrlLoading, a shown dialog stays on its current page.
                view.stopLoading();
                openInExternalBrowser(uri);

                if (!popupDialogShown) {
                    closePopup();
                }
            }
        });

        // Sending resultMsg with the popup attached links the page's window.open to it; the
        // WebView has no parent until the dialog is built.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) transportObject;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // window.close() from the active popup tears it down; any other window falls back to the
        // bridge.
        if (window == activePopupWebView) {
            closePopup();
            return;
        }

        super.onCloseWindow(window);
    }

    /**
     * Builds and shows the dialog at most once per popup, with a header holding the title and a
     * close button, a thin progress bar and the WebView filling the rest, then reports true to the
     * listener.
     */
    private void showPopupDialogIfNeeded() {
        if (popupDialogShown || activePopupWebView == null) {
            return;
        }

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // The flag is set before any view work, so a second navigation callback during setup stops
        // at the guard above.
        popupDialogShown = true;

        ComponentDialog dialog = new ComponentDialog(activity, R.style.AppTheme_NoActionBar);
        dialog.setCancelable(true);
        // Touching outside does not close it; the close button, back or a cancel does.
        dialog.setCanceledOnTouchOutside(false);

        // A dismissal that closePopup did not start, such as a cancel, still runs the full
        // teardown.
        dialog.setOnDismissListener(ignored -> closePopup());

        // Back inside the dialog closes the popup instead of going back in its WebView history.
        dialog.getOnBackPressedDispatcher().addCallback(
            dialog,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    closePopup();
                }
            }
        );

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutParams(
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        header.setLayoutParams(
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );

        int paddingSide = dpToPx(16);
        int paddingVertical = dpToPx(12);

        TextView title = new TextView(activity);
        // Placeholder label until onReceivedTitle supplies the page title.
        title.setText("Facebook");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(
            paddingSide,
            paddingVertical,
            paddingSide,
            paddingVertical
        );

        // Zero width with weight 1 gives the title whatever space the fixed 48dp close button
        // leaves.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        );

        title.setLayoutParams(titleParams);
        popupTitleView = title;

        int closeSize = dpToPx(48);

        TextView closeButton = new TextView(activity);
        closeButton.setText("\u2715");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setClickable(true);
        closeButton.setFocusable(true);
        closeButton.setContentDescription("Close");

        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
            closeSize,
            closeSize
        );

        closeButton.setLayoutParams(closeParams);

        TypedValue rippleValue = new TypedValue();

        // A ripple background is set only if the theme resolves the attribute.
        if (activity.getTheme().resolveAttribute(
            android.R.attr.selectableItemBackgroundBorderless,
            rippleValue,
            true
        )) {
            closeButton.setBackgroundResource(rippleValue.resourceId);
        }

        closeButton.setOnClickListener(v -> closePopup());

        header.addView(title);
        header.addView(closeButton);

        ProgressBar progressBar = new ProgressBar(
            activity,
            null,
            android.R.attr.progressBarStyleHorizontal
        );

        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(3)
        );

        progressBar.setLayoutParams(progressParams);
        popupProgressBar = progressBar;

        // A view can have only one parent, so any existing parent is dropped before the WebView
        // joins the layout.
        ViewParent parent = activePopupWebView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(activePopupWebView);
        }

        // Zero height with weight 1 makes the WebView fill the space under the header and bar.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1
        );

        activePopupWebView.setLayoutParams(contentParams);

        root.addView(header);
        root.addView(progressBar);
        root.addView(activePopupWebView);

        // Top and side system bar insets pad the header, while the root's bottom padding takes the
        // larger of nav bar and keyboard; e.g. a 48px nav bar and an 800px keyboard give 800px, so
        // the WebView shrinks above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            header.setPadding(
                bars.left,
                bars.top,
                bars.right,
                0
            );

            v.setPadding(
                0,
                0,
                0,
                Math.max(bars.bottom, ime.bottom)
            );

            return insets;
        });

        dialog.setContentView(root);

        Window window = dialog.getWindow();

        if (window != null) {
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        activePopupDialog = dialog;
        dialog.show();
        // Insets are requested again once the dialog window is shown and attached.
        ViewCompat.requestApplyInsets(root);

        activePopupWebView.requestFocus();

        if (popupStateListener != null) {
            popupStateListener.onPopupStateChanged(true);
        }
    }

    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds dp times display density: at density 2.75, 16dp gives 44px.
        return Math.round(dp * density);
    }

    /**
     * Matches facebook.com and any subdomain, ignoring case; notfacebook.com fails because the
     * suffix check needs the leading dot. It is package-visible so that MainActivity can use it.
     */
    static boolean isFacebookDomainHost(String host) {
        if (host == null) {
            return false;
        }

        String normalizedHost = host.toLowerCase(Locale.US);

        return normalizedHost.equals("facebook.com") ||
            normalizedHost.endsWith(".facebook.com");
    }

    /**
     * Adds fbcdn.net and its subdomains to the Facebook hosts, by the same dot-suffix rule.
     */
    private static boolean isFacebookOrFbcdnHost(String host) {
        if (host == null) {
            return false;
        }

        String normalizedHost = host.toLowerCase(Locale.US);

        return isFacebookDomainHost(normalizedHost) ||
            normalizedHost.equals("fbcdn.net") ||
            normalizedHost.endsWith(".fbcdn.net");
    }

    /**
     * Only the exact app host passes; its subdomains do not.
     */
    private static boolean isExactGaltarixHost(String host) {
        return host != null && host.equalsIgnoreCase("app.shop.example");
    }

    // Facebook pages may use http or https; the app's own host must use https.
    private static boolean isAllowedPopupUrl(Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();

        if (isHttpOrHttps(scheme) && isFacebookOrFbcdnHost(host)) {
            return true;
        }

        return "https".equalsIgnoreCase(scheme) && isExactGaltarixHost(host);
    }

    /**
     * Null, empty, whitespace-only and about:blank in any case all count as blank.
     */
    private static boolean isBlankUrl(String url) {
        if (url == null) {
            return true;
        }

        String trimmed = url.trim();

        return trimmed.isEmpty() || trimmed.equalsIgnoreCase("about:blank");
    }

    private static boolean isBlockedAppScheme(String scheme) {
        return scheme != null &&
            (
                scheme.equalsIgnoreCase("fb") ||
                    scheme.equalsIgnoreCase("intent")
            );
    }

    private static boolean isHttpOrHttps(String scheme) {
        return scheme != null &&
            (
                scheme.equalsIgnoreCase("https") ||
                    scheme.equalsIgnoreCase("http")
            );
    }

    /**
     * Does nothing when no app can handle the URL.
     */
    private void openInExternalBrowser(Uri uri) {
        if (activity == null || uri == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
