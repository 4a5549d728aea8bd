/*
 * Checks how the app's FCM messaging service turns incoming data messages into a ringing alarm, a
 * plain notification, or a stop for the alarm. The service class is found the way FCM finds it, by
 * resolving the MESSAGING_EVENT intent against the manifest, so the test fails if that declaration
 * is missing or duplicated. receive builds a RemoteMessage from key and value pairs, delivers it,
 * and checks that the push plugin kept that same message object. The alarm cases read the queued
 * service start; the notification cases read the notification manager's shadow.
 */
package com.galtarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Messages reach the service the manifest declares for FCM's MESSAGING_EVENT, as FCM hands them on. */
@RunWith(RobolectricTestRunner.class)
public class OrderMessagingServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    private FirebaseMessagingService service;

    @Before
    public void createTheDeclaredService() throws Exception {
        // setPackage limits the query to services in this app's own package.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> declared = context.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, declared.size());
        // The declared class is loaded by name and then cast to FirebaseMessagingService; a
        // declared class of another type fails at one of these two steps.
        Class<? extends Service> type = Class.forName(declared.get(0).serviceInfo.name).asSubclass(Service.class);
        service = (FirebaseMessagingService) Robolectric.buildService(type).create().get();
        // Anything queued while the service was created is removed, so later reads see only what
        // messages start.
        shadowOf(context).clearStartedServices();
        // With no app open, the push plugin keeps the message for when it loads.
        PushNotificationsPlugin.staticBridge = null;
    }

    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // The pairs are read two at a time, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        RemoteMessage message = new RemoteMessage(bundle);
        service.onMessageReceived(message);
        // The same instance shows that the message was also handed to the push plugin, which
        // stores it as lastMessage because no bridge is set.
        assertSame(message, PushNotificationsPlugin.lastMessage);
    }

    private void assertAlarmStarted(String title, String body) {
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(OrderAlarmService.ACTION_START_ALARM, start.getAction());
        assertEquals(title, start.getStringExtra(OrderAlarmService.EXTRA_TITLE));
        assertEquals(body, start.getStringExtra(OrderAlarmService.EXTRA_BODY));
    }

    @Test
    public void urgentMessagesRingTheAlarmWithDataFirstThenNotificationTexts() {
        // The type check ignores case, so New_Order rings.
        receive("type", "New_Order", "title", "Order #12", "body", "2 items", "url", "/dashboard/orders/12");
        // peek leaves the intent queued, so assertAlarmStarted can still remove and check it next.
        Intent start = shadowOf(context).peekNextStartedService();
        assertEquals("/dashboard/orders/12", start.getStringExtra(OrderAlarmService.EXTRA_URL));
        assertAlarmStarted("Order #12", "2 items");

        // severity is trimmed and case-folded. Data has no title, so the title falls back to the
        // notification's gcm.n.title, while the body from data wins over gcm.n.body.
        receive("type", "note", "severity", " CRITICAL ", "body", "From data",
            "gcm.n.e", "1", "gcm.n.title", "Kitchen", "gcm.n.body", "From notification");
        assertAlarmStarted("Kitchen", "From data");

        // requires_action 1 rings. A blank title falls back to a non-blank default, and a missing
        // body becomes an empty string.
        receive("type", "note", "requires_action", "1", "title", "  ");
        Intent defaults = shadowOf(context).getNextStartedService();
        assertFalse(defaults.getStringExtra(OrderAlarmService.EXTRA_TITLE).isBlank());
        assertEquals("", defaults.getStringExtra(OrderAlarmService.EXTRA_BODY));

        // action_needed counts as true in any case.
        receive("action_needed", "TRUE", "title", "Bot down", "body", "Restart");
        assertAlarmStarted("Bot down", "Restart");
        // Messages that ring the alarm post no notification of their own.
        assertEquals(0, notifications.size());
    }

    @Test
    public void urgentMessageThatCannotStartTheAlarmPostsANotificationInstead() throws Exception {
        // The device refuses to start a foreground service from the background.
        Context refusing = new ContextWrapper(context) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new ForegroundServiceStartNotAllowedException("startForegroundService() not allowed");
            }
        };
        // A new instance is needed because the one built in setup already has a base context, and
        // ContextWrapper throws when attachBaseContext is called a second time.
        service = service.getClass().getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
            ClassParameter.from(Context.class, refusing));

        receive("type", "complaint", "title", "Complaint", "body", "Cold food", "url", "/complaints/4");

        // Instead of the alarm, exactly one notification is posted, carrying the message's title
        // and its tap url.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Complaint", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("/complaints/4", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void otherMessagesPostANotificationThatOpensTheAppAtTheirUrl() {
        // requires_action yes is not taken as true, unlike 1 in the test above, and severity info
        // does not ring either.
        receive("type", "daily_report", "severity", "info", "requires_action", "yes",
            "title", "Daily report", "body", "12 orders", "url", "/reports/daily");

        assertNull(shadowOf(context).getNextStartedService());
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The channel id is compared as a literal, so renaming the channel breaks this test.
        assertEquals("galtarix_general_v2", notification.getChannelId());
        assertEquals("Daily report", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap opens MainActivity with the url extra, the same extra that MainActivity loads from
        // an intent.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/reports/daily", tap.getStringExtra("url"));
    }

    @Test
    public void alertsStateWithNothingRemainingStopsTheRingingAlarmAndClearsNotifications() {
        OrderAlarmService.start(context, "New order", "#1", null, "new_order", null);
        OrderAlarmServiceTest.deliver(null);
        // The alarm's own notification and this report are the two notifications counted below.
        receive("type", "daily_report", "title", "Daily report");
        // startedAt is the reference point for the sent_at values below.
        long startedAt = OrderAlarmService.getAlarmStartedAtMs();

        // None of these stops the alarm: remaining 2, a value that is not a number, no remaining
        // at all, and 0 sent 10 001 ms before the alarm started.
        receive("type", "alerts_state", "remaining", "2");
        receive("type", "alerts_state", "remaining", "none");
        receive("type", "alerts_state");
        receive("type", "alerts_state", "remaining", "0", "sent_at", String.valueOf(startedAt - 10_001));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(OrderAlarmService.isAlarmRinging());
        assertEquals(2, notifications.size());

        // remaining is trimmed before it is read. A sent_at 9 000 ms before the start is accepted,
        // while 10 001 ms was not, so the cut-off lies between the two. The stop is then sent and
        // every notification is cleared.
        receive("type", "alerts_state", "remaining", " 0 ", "sent_at", String.valueOf(startedAt - 9_000));
        assertEquals(OrderAlarmService.ACTION_STOP_ALARM, shadowOf(context).getNextStartedService().getAction());
        assertEquals(0, notifications.size());
    }
}
