/*
 * Capacitor plugin exposed to the web app as OrderAlarm. stopAlarm calls the service's static stop
 * and restoreVolumeFromPrefs, then resolves with stopped set to true. isAlarmRinging resolves with
 * the service's static ringing flag. An exception in either method rejects the call with its
 * message.
 */
package com.galtarix.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OrderAlarm")
public class OrderAlarmPlugin extends Plugin {
    private static final String TAG = "OrderAlarmPlugin";

    @PluginMethod
    public void stopAlarm(PluginCall call) {
        try {
            // Log for debugging
            Log.d(TAG, "stopAlarm requested from web app.");

            // Calling the static stop method from OrderAlarmService
            OrderAlarmService.stop(getContext());
            // Runs after stop; if either call throws, the call is rejected, not resolved.
            OrderAlarmService.restoreVolumeFromPrefs(getContext());

            // Resolving the call to let the web app know it succeeded
            JSObject response = new JSObject();
            response.put("stopped", true);
            call.resolve(response);
        } catch (Exception e) {
            // Log errors and reject the call
            Log.e(TAG, "Error stopping alarm: ", e);
            call.reject("Failed to stop alarm: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void isAlarmRinging(PluginCall call) {
        try {
            boolean ringing = OrderAlarmService.isAlarmRinging();
            JSObject ret = new JSObject();
            ret.put("ringing", ringing);
            call.resolve(ret);
        } catch (Exception e) {
            // Rejects with the message only, and without the exception, unlike stopAlarm.
            call.reject(e.getMessage());
        }
    }
}
