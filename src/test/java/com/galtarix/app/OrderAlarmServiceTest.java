/*
 * Drives OrderAlarmService through its start and stop intents to check what ringing means: a
 * foreground notification, a looping sound, vibration, a held wake lock, and alarm and music
 * volumes raised to ninety percent, then restored when the alarm ends. The static start and stop
 * helpers only queue a service start under Robolectric. deliver then takes that intent and runs
 * onStartCommand, so every start or stop must be followed by a deliver call. isAlarmRinging is
 * static and can be checked without holding the service. registerSounds and deliver are shared
 * with the plugin and messaging tests.
 */
package com.galtarix.app;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OrderAlarmServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);

    static DataSource sound(int rawId) {
        // The URI must match the one MediaPlayer.create builds from the package name and raw id,
        // or the shadow has no media info for the sound.
        return DataSource.toDataSource("android.resource://com.galtarix.app/" + rawId);
    }

    /** Lets MediaPlayer.create find the raw sounds; minutes long, as a looping sound must be here. */
    static void registerSounds() {
        for (int rawId : new int[] {R.raw.new_order, R.raw.urgent_alert}) {
            // 600_000 ms is ten minutes, longer than the three-minute ring, and 0 is the
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(sound(rawId), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        }
    }

    @Before
    public void setUp() {
        registerSounds();
    }

    /** Runs the service on the intent that the app last sent it, as Android would. */
    static ServiceController<OrderAlarmService> deliver(ServiceController<OrderAlarmService> service) {
        // This removes the latest queued service start and uses it. If the app sent none, the
        // value is null and the service runs on a null intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            // A new controller is created only when none is given. Passing an existing controller
            // reuses the same service instance, as Android does for a service that is already
            // running.
            service = Robolectric.buildService(OrderAlarmService.class, intent).create();
        }
        // Every delivery uses flags 0 and startId 1.
        return service.withIntent(intent).startCommand(0, 1);
    }

    private void setVolumes(int alarm, int music) {
        audio.setStreamVolume(STREAM_ALARM, alarm, 0);
        audio.setStreamVolume(STREAM_MUSIC, music, 0);
    }

    private void assertVolumes(int alarm, int music) {
        assertEquals(alarm, audio.getStreamVolume(STREAM_ALARM));
        assertEquals(music, audio.getStreamVolume(STREAM_MUSIC));
    }

    private static int ninetyPercent(int max) {
        // The value is rounded, not truncated: a max of 7 gives round(6.3) = 6, and a max of 15
        // gives round(13.5) = 14.
        return Math.round(max * 0.9f);
    }

    @Test
    public void startRingsUntilThreeMinutesAfterTheLastStart() {
        setVolumes(2, 5);
        // The title is blank and the body empty so that the defaults are checked, and a null url
        // gives the orders path asserted below.
        OrderAlarmService.start(context, " ", "", null, "new_order", null);
        ServiceController<OrderAlarmService> controller = deliver(null);
        OrderAlarmService service = controller.get();

        assertTrue(OrderAlarmService.isAlarmRinging());
        assertEquals(OrderAlarmService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(OrderAlarmService.CHANNEL_ID, notification.getChannelId());
        assertFalse(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().isBlank());
        assertFalse(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().isBlank());
        // There are two actions; the second is used in the next test as the mute action.
        assertEquals(2, notification.actions.length);
        assertEquals("/dashboard/orders/", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
        // mediaPlayer, vibrator and wakeLock are private fields read by reflection, so renaming
        // them breaks these tests.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(sound(R.raw.new_order), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && player.isLooping());
        Vibrator vibrator = ReflectionHelpers.getField(service, "vibrator");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(ReflectionHelpers.<PowerManager.WakeLock>getField(service, "wakeLock").isHeld());
        // The targets come from the shadow's maximum volumes, not from fixed numbers.
        int alarmTarget = ninetyPercent(audio.getStreamMaxVolume(STREAM_ALARM));
        int musicTarget = ninetyPercent(audio.getStreamMaxVolume(STREAM_MUSIC));
        assertVolumes(alarmTarget, musicTarget);

        // A second start two minutes on replaces sound and texts and re-arms the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        OrderAlarmService.start(context, "Complaint", "Table 4", "/complaints/7", "complaint", "urgent");
        deliver(controller);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Complaint", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Table 4", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("/complaints/7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
        MediaPlayer urgent = ReflectionHelpers.getField(service, "mediaPlayer");
        assertNotEquals(player, urgent);
        // The first player is released, reaching state END, when the urgent sound replaces it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(sound(R.raw.urgent_alert), shadowOf(urgent).getDataSource());
        // The second start does not save the volumes again: they stay at the targets, and the
        // later restore brings back the first start's values.
        assertVolumes(alarmTarget, musicTarget);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(OrderAlarmService.isAlarmRinging());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(OrderAlarmService.isAlarmRinging());
        // The originals saved by the first start come back.
        assertVolumes(2, 5);
    }

    @Test
    public void muteActionStopAndNullIntentEndTheAlarmAndRestoreOnlyUntouchedVolumes() {
        setVolumes(3, 4);
        OrderAlarmService.start(context, "New order", "#12", "/dashboard/orders/12", "order_reminder", null);
        ServiceController<OrderAlarmService> controller = deliver(null);
        OrderAlarmService service = controller.get();
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        Vibrator vibrator = ReflectionHelpers.getField(service, "vibrator");
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(service, "wakeLock");
        // The music was turned down after the alarm raised it, so the stop leaves the user's 1 in
        // place while the alarm volume goes back to 3.
        audio.setStreamVolume(STREAM_MUSIC, 1, 0); // the user turns the music down meanwhile

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // actions[1] is the mute action; its saved intent is run on the same service with startId
        // 2.
        controller.withIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);

        assertFalse(OrderAlarmService.isAlarmRinging());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(wakeLock.isHeld());
        assertVolumes(3, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The notification manager holds no notifications after the stop.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());

        OrderAlarmService.start(context, "New order", "#13", null, "new_order", null);
        controller = deliver(null);
        assertTrue(OrderAlarmService.isAlarmRinging());
        OrderAlarmService.stop(context);
        // OrderAlarmService.stop only queues the stop intent; deliver runs it on the service that
        // is ringing.
        deliver(controller);
        assertFalse(OrderAlarmService.isAlarmRinging());
        // The volumes are still 3 and 1, because this start raised them from those values and the
        // stop put them back.
        assertVolumes(3, 1);

        OrderAlarmService.start(context, "New order", "#14", null, "new_order", null);
        controller = deliver(null);
        assertTrue(OrderAlarmService.isAlarmRinging());
        // A null intent, as Android passes when it restarts a sticky service, also ends the alarm.
        controller.get().onStartCommand(null, 0, 3);
        assertFalse(OrderAlarmService.isAlarmRinging());
    }
}
