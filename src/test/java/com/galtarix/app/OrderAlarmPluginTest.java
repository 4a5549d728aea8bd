/*
 * Calls the OrderAlarm plugin from a JSON message shaped like the page's own, while a real alarm
 * service is ringing. Setup runs in a fixed order. It launches the app and registers the sounds,
 * so the service can create its player. It sets known volumes before the alarm raises them and
 * clears the queued starts. Then it starts the alarm and delivers that start to a service
 * controller. callFromWebApp posts the message, runs the bridge's task thread and then the main
 * looper, and checks that the JavaScript sent back to the page answers this callbackId with
 * success.
 */
package com.galtarix.app;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The web app calls the plugin as the page's script does, through Capacitor's message handler. */
@RunWith(RobolectricTestRunner.class)
public class OrderAlarmPluginTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    private Bridge bridge;
    private ServiceController<OrderAlarmService> alarm;

    @Before
    public void startAppAndRing() {
        bridge = AppLauncher.launch(null).get().getBridge();
        OrderAlarmServiceTest.registerSounds();
        audio.setStreamVolume(STREAM_ALARM, 1, 0);
        audio.setStreamVolume(STREAM_MUSIC, 2, 0);
        // After clearing, the start sent on the next line is the only queued intent, and deliver
        // takes it.
        shadowOf(context).clearStartedServices();
        OrderAlarmService.start(context, "New order", "#1", null, "new_order", null);
        alarm = OrderAlarmServiceTest.deliver(null);
    }

    /** Sends the call as the page's script does and returns the answer the page gets. */
    private String callFromWebApp(String method) {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + method + "1\",\"pluginId\":\"OrderAlarm\",\"methodName\":\""
            + method + "\",\"options\":{},\"type\":\"message\"}");
        // Plugin calls run on the bridge's task handler thread, so idling that looper runs the
        // call. Idling the main looper afterwards runs the evaluation of the reply in the WebView.
        shadowOf(ReflectionHelpers.<Handler>getField(bridge, "taskHandler").getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String answer = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative(") && answer.contains("\"callbackId\":\"" + method + "1\""));
        assertTrue(answer, answer.contains("\"success\":true"));
        return answer;
    }

    @Test
    public void isAlarmRingingAnswersWhetherTheServiceRings() {
        assertTrue(callFromWebApp("isAlarmRinging").contains("\"ringing\":true"));
        // The service is stopped directly here, not through the plugin, which shows that
        // isAlarmRinging reads the service's own shared state.
        alarm.get().stopAlarm();
        assertTrue(callFromWebApp("isAlarmRinging").contains("\"ringing\":false"));
    }

    @Test
    public void stopAlarmStopsTheServiceRestoresTheVolumesAndAnswersStopped() {
        assertTrue(callFromWebApp("stopAlarm").contains("\"stopped\":true"));

        Intent stop = shadowOf(context).getNextStartedService();
        assertEquals(OrderAlarmService.ACTION_STOP_ALARM, stop.getAction());
        // 1 and 2 are the volumes setup stored before the alarm raised them.
        assertEquals(1, audio.getStreamVolume(STREAM_ALARM));
        assertEquals(2, audio.getStreamVolume(STREAM_MUSIC));
    }
}
