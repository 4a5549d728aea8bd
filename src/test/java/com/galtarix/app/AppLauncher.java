/*
 * Starts the app the way the home screen would, with Robolectric as the Android host, and prints
 * which URL the bridge loaded and which plugins it registered. The launch helper is shared by the
 * other tests. It first registers a WebView package, then resolves the launch intent from the
 * manifest, merges any extras and drives the activity through setup. The nested shadow lets the
 * Bridge get a ServiceWorkerController during its start.
 */
package com.galtarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays Android's launcher under Robolectric and no more. It resolves the MAIN/LAUNCHER
 * activity from the manifest, starts it, and prints the URL that the bridge WebView loaded and the
 * plugins that the bridge registered. Run it with the README's start command.
 *
 * It also gives the two pieces that Robolectric, as the Android host, lacks and Capacitor's Bridge
 * touches on start, which the tests share: a WebView package, and ServiceWorkerController (the
 * shadow below, named in robolectric.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Host stand-in: Robolectric's ServiceWorkerController.getInstance() throws. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new anonymous controller: its settings are null and any client
            // passed in is dropped, so service-worker setup does nothing here.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Starts the launcher activity as Android's launcher does, with extras added to its intent. */
    static ActivityController<? extends MainActivity> launch(Intent extras) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.193";
        // This must happen before the activity is built, because the Bridge reads the WebView
        // package while the activity is set up.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's MAIN/LAUNCHER entry, so making another activity the
        // launcher changes what every test starts. The package manager returns null when no such
        // entry exists, and the next lines would then throw.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        try {
            // asSubclass throws ClassCastException when the launcher activity is not a
            // MainActivity, so that manifest change shows up as a test failure.
            Class<? extends MainActivity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
            // setup() runs create, start, postCreate, resume and visible, so the Bridge exists and
            // has loaded its first URL by the time this returns.
            return Robolectric.buildActivity(launcher, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        Bridge bridge = launch(null).get().getBridge();
        System.out.println("Loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // plugins is a private field of Bridge, read by reflection, and its keys are the
        // registered plugin names.
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("Plugins: " + plugins.keySet());
    }
}
