/*
 * Plays a looping alarm sound and a repeating vibration under a foreground notification, until it
 * is stopped by an intent, the notification's stop action, task removal, destruction or a
 * three-minute timer. The static start and stop methods build intents that onStartCommand sends to
 * startAlarm or stopAlarm. startAlarm takes a wake lock, raises the alarm and music streams, posts
 * the notification, starts sound and vibration, and schedules the timeout. The static isRinging
 * and alarmStartedAtMs let other classes in the process read the alarm state. The raised volumes
 * are recorded in shared preferences under a lock, so a later restore can undo them only where the
 * user has not moved them.
 */
package com.galtarix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class OrderAlarmService extends Service {
    private static final String TAG = "OrderAlarmService";

    /**
     * The same ID is used by stopAlarm and by OrderMessagingService to cancel this notification,
     * so a repeated start replaces the notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 9001;
    /**
     * createNotificationChannel gives this channel no sound and no vibration, so the alarm is
     * heard and felt only through the MediaPlayer and the vibrator.
     */
    public static final String CHANNEL_ID = "galtarix_alarm_channel_v2";
    public static final String ACTION_START_ALARM = "com.galtarix.app.ACTION_START_ALARM";
    public static final String ACTION_STOP_ALARM  = "com.galtarix.app.ACTION_STOP_ALARM";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_SEVERITY = "severity";

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 180 000 ms is three minutes; startAlarm posts stopAlarm after this delay, and
     * acquireWakeLock uses it plus 5 000 ms as the lock timeout.
     */
    private static final long AUTO_STOP_DELAY_MS = 180_000L;
    /**
     * A single Runnable kept in a field, so removeCallbacks can cancel exactly the pending timeout
     * before a new one is posted or when the alarm stops.
     */
    private final Runnable stopTimeoutRunnable = this::stopAlarm;


    /**
     * Static and volatile, so code on other threads can read the latest state without a reference
     * to the running service.
     */
    private static volatile boolean isRinging;
    /**
     * Wall-clock time of the latest startAlarm and 0 before any alarm; OrderMessagingService
     * compares a pushed sent_at with it to drop older stop messages.
     */
    private static volatile long alarmStartedAtMs;

    public static boolean isAlarmRinging() {
        return isRinging;
    }

    public static long getAlarmStartedAtMs() {
        return alarmStartedAtMs;
    }

    /**
     * On Android O and later the service must call startForeground soon after this start, which
     * startAlarm does.
     */
    public static void start(Context context, String title, String body, String url, String type, String severity) {
        Intent intent = new Intent(context, OrderAlarmService.class);
        intent.setAction(ACTION_START_ALARM);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_BODY, body);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_SEVERITY, severity);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * A plain startService is used because stopping posts no foreground notification; if the start
     * is refused, the exception is only logged and the alarm keeps ringing until its timeout.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, OrderAlarmService.class);
        intent.setAction(ACTION_STOP_ALARM);
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "Failed to startService with stop action: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no alarm data, so everything is torn down and the system is told
        // not to restart the service.
        if (intent == null) {
            stopAlarm();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_STOP_ALARM.equals(action)) {
            stopAlarm();
            return START_NOT_STICKY;
        }

        // Any other action returns without ringing and without touching a running alarm.
        if (ACTION_START_ALARM.equals(action)) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String body = intent.getStringExtra(EXTRA_BODY);
            String url = intent.getStringExtra(EXTRA_URL);
            String type = intent.getStringExtra(EXTRA_TYPE);
            String severity = intent.getStringExtra(EXTRA_SEVERITY);

            startAlarm(title, body, url, type, severity);
        }

        return START_NOT_STICKY;
    }

    private void startAlarm(String title, String body, String url, String type, String severity) {
        // The wake lock comes first so the CPU stays awake through the rest of the setup; each
        // start renews its timeout.
        acquireWakeLock();
        isRinging = true;
        // A repeated start resets this time, which moves forward the cutoff that
        // OrderMessagingService uses for stale messages.
        alarmStartedAtMs = System.currentTimeMillis();
        raiseVolume();

        // A null or blank title or body is replaced by a fixed default text; url and type are
        // passed on unchanged, and the builder applies its own default url.
        Notification notification = buildForegroundNotification(
                title == null || title.trim().isEmpty()
                        ? "\u26a0\ufe0f \u062a\u0646\u0628\u064a\u0647 \u0639\u0627\u062c\u0644 \u0645\u0646 Tavlio" : title,
                body == null || body.trim().isEmpty()
                        ? "\u064a\u0648\u062c\u062f \u0625\u0634\u0639\u0627\u0631 \u062d\u0631\u062c \u064a\u062a\u0637\u0644\u0628 \u0627\u0644\u062a\u062f\u062e\u0644 \u0627\u0644\u0641\u0648\u0631\u064a." : body,
                url,
                type
        );
        // On Q and later the media-playback type is declared; if startForeground throws, the error
        // is logged and sound and vibration still start.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground service: ", e);
        }

        playSound(type, severity);
        startVibration();

        // Removing first makes a repeated start restart the countdown. Example: a start at 0 s and
        // another at 120 s give one stop at 300 s, not at 180 s.
        handler.removeCallbacks(stopTimeoutRunnable);
        handler.postDelayed(stopTimeoutRunnable, AUTO_STOP_DELAY_MS);
    }

    private void raiseVolume() {
        raiseVolume(this);
    }

    private void restoreVolume() {
        restoreVolumeFromPrefs(this);
    }


    /**
     * Each key holds part of one raise cycle, and VOLUME_LOCK serializes raise and restore within
     * the process.
     */
    private static final String PREFS_NAME = "GaltarixAlarmPrefs";
    private static final String KEY_ORIG_ALARM = "orig_alarm_vol";
    private static final String KEY_ORIG_MUSIC = "orig_music_vol";
    private static final String KEY_TARGET_ALARM = "target_alarm_vol";
    private static final String KEY_TARGET_MUSIC = "target_music_vol";
    private static final String KEY_RAISED = "is_volume_raised";
    private static final Object VOLUME_LOCK = new Object();

    /**
     * Targets are 90 % of each stream's maximum, rounded, and at least 1. Example: a maximum of 7
     * gives round(6.3) = 6 and a maximum of 15 gives round(13.5) = 14. The streams are set on
     * every call, even when a raise is already recorded.
     */
    static void raiseVolume(final Context context) {
        synchronized (VOLUME_LOCK) {
            try {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am == null) return;
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                int alarmTarget = Math.max(1, (int) Math.round(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.90d));
                int musicTarget = Math.max(1, (int) Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.90d));

                // Remember the user's original volumes only once per raise cycle
                if (!prefs.getBoolean(KEY_RAISED, false)) {
                    // commit writes synchronously, so the record exists before the volumes change;
                    // a second raise before a restore keeps the first originals, so the restore
                    // returns to the levels from before the alarm.
                    prefs.edit()
                         .putInt(KEY_ORIG_ALARM, am.getStreamVolume(AudioManager.STREAM_ALARM))
                         .putInt(KEY_ORIG_MUSIC, am.getStreamVolume(AudioManager.STREAM_MUSIC))
                         .putInt(KEY_TARGET_ALARM, alarmTarget)
                         .putInt(KEY_TARGET_MUSIC, musicTarget)
                         .putBoolean(KEY_RAISED, true)
                         .commit();
                }

                am.setStreamVolume(AudioManager.STREAM_ALARM, alarmTarget, 0);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, musicTarget, 0);
            } catch (Exception e) {
                Log.w(TAG, "Could not set audio stream volume to 90%: " + e.getMessage());
            }
        }
    }

    /**
     * Returns at once when no raise is recorded. The finally block always clears the flag and the
     * saved values, so a failed restore is not retried and the next raise records new originals.
     */
    static void restoreVolumeFromPrefs(final Context context) {
        synchronized (VOLUME_LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (!prefs.getBoolean(KEY_RAISED, false)) return;
            try {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    restoreStream(am, AudioManager.STREAM_ALARM, prefs.getInt(KEY_ORIG_ALARM, -1), prefs.getInt(KEY_TARGET_ALARM, -1));
                    restoreStream(am, AudioManager.STREAM_MUSIC, prefs.getInt(KEY_ORIG_MUSIC, -1), prefs.getInt(KEY_TARGET_MUSIC, -1));
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not restore audio volume: " + e.getMessage());
            } finally {
                prefs.edit()
                     .putBoolean(KEY_RAISED, false)
                     .remove(KEY_ORIG_ALARM)
                     .remove(KEY_ORIG_MUSIC)
                     .remove(KEY_TARGET_ALARM)
                     .remove(KEY_TARGET_MUSIC)
                     .commit();
            }
        }
    }

    // Restores only if the user has not changed the volume since it was raised
    private static void restoreStream(AudioManager am, int stream, int orig, int ours) {
        try {
            // A value of -1 means nothing was saved. Example: original 4 and target 14 restore the
            // stream to 4 only while it still reads 14; if the user set it to 10, it stays at 10.
            if (orig >= 0 && am.getStreamVolume(stream) == ours) {
                am.setStreamVolume(stream, orig, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "restoreStream failed: " + e.getMessage());
        }
    }

    /**
     * Any earlier player is stopped and released first, so a repeated start does not leave two
     * loops playing.
     */
    private void playSound(String type, String severity) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Type matching ignores case and surrounding spaces; the three order types use the
            // new_order sound and every other type, including null, uses urgent_alert.
            String nType = type != null ? type.trim().toLowerCase() : "";
            int resId = R.raw.urgent_alert;

            if ("new_order".equals(nType) || "order_reminder".equals(nType) || "order_change_pending".equals(nType)) {
                resId = R.raw.new_order;
            }

            mediaPlayer = MediaPlayer.create(this, resId);
            // MediaPlayer.create returns null when it fails, so new_order is tried as a fallback;
            // if that fails too, the alarm goes on with vibration only.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(this, R.raw.new_order);
            }

            if (mediaPlayer != null) {
                // The streams are raised again right before playback; the originals saved by the
                // first raise are kept.
                raiseVolume();
                // USAGE_ALARM makes playback follow the alarm stream raised above, and a player
                // gain of 1.0 adds no further attenuation.
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mediaPlayer.setAudioAttributes(attributes);
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.setLooping(true);
                // Keeps the CPU awake while the player runs, in addition to the service's own wake
                // lock.
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting MediaPlayer: ", e);
        }
    }

    private void startVibration() {
        try {
            // The vibrator is kept in a field so stopAlarm can cancel the endless pattern.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) {
                    vibrator = vm.getDefaultVibrator();
                }
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vibrator != null && vibrator.hasVibrator()) {
                // No delay, 800 ms on, 700 ms off; repeat index 0 loops the whole pattern, giving
                // a 1.5 s cycle until cancel is called.
                long[] pattern = {0, 800, 700};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                    vibrator.vibrate(effect);
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting vibration: ", e);
        }
    }

    private Notification buildForegroundNotification(String title, String body, String url, String type) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null or blank url becomes the orders dashboard path, so the tap always opens a page.
        intent.putExtra("url", url == null || url.trim().isEmpty() ? "/dashboard/orders/" : url);

        // Fixed request codes 101 and 102 with FLAG_UPDATE_CURRENT make each new alarm update the
        // same PendingIntents, so the open action carries the latest url.
        PendingIntent openAppIntent = PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent cancelIntent = new Intent(this, OrderAlarmService.class);
        cancelIntent.setAction(ACTION_STOP_ALARM);
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, 102, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelled, so neither a swipe nor a tap removes it; one action
        // opens the app and the other sends ACTION_STOP_ALARM back to this service.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(openAppIntent)
                .addAction(android.R.drawable.ic_menu_view,
                        "\u0641\u062a\u062d \u0627\u0644\u0637\u0644\u0628\u0627\u062a", openAppIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "\u0643\u062a\u0645 \u0627\u0644\u0631\u0646\u064a\u0646", cancelPendingIntent);

        return builder.build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0627\u0644\u0637\u0648\u0627\u0631\u0626 \u0648\u0627\u0644\u0631\u0646\u064a\u0646 \u0627\u0644\u0645\u0633\u062a\u0645\u0631",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("\u0642\u0646\u0627\u0629 \u0627\u0644\u0631\u0646\u064a\u0646 \u0627\u0644\u0645\u0633\u062a\u0645\u0631 \u0644\u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062c\u062f\u064a\u062f\u0629 \u0648\u062a\u0639\u062f\u064a\u0644\u0627\u062a\u0647\u0627 \u0648\u0627\u0644\u0634\u0643\u0627\u0648\u0649");
                channel.setSound(null, null);
                channel.enableVibration(false);
                nm.createNotificationChannel(channel);
            }
        }
    }

    private void acquireWakeLock() {
        try {
            // The lock object is created once per service instance and reused by later starts.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galtarix:OrderAlarmWakeLock");
                    // Not reference counted, so one release ends it however often it was renewed.
                    wakeLock.setReferenceCounted(false);
                }
            }
            if (wakeLock != null) {
                // The timeout is 5 s longer than the auto-stop delay, so the lock outlasts the
                // timer that normally releases it. A repeated start renews it with the timer.
                wakeLock.acquire(AUTO_STOP_DELAY_MS + 5000L);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring WakeLock: ", e);
        }
    }

    private void releaseWakeLock() {
        try {
            // The field is cleared only after a release; a lock whose timeout already ran out is
            // kept and reused by the next acquire.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing WakeLock: ", e);
        }
    }

    /**
     * Each step has its own try, so one failure does not skip the rest, and released fields are
     * set to null, so a second call, such as the one from onDestroy, finds nothing left to
     * release.
     */
    public void stopAlarm() {
        isRinging = false;
        handler.removeCallbacks(stopTimeoutRunnable);

        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error releasing MediaPlayer: " + e.getMessage());
        }

        // Volumes are restored only after the player is released, and a stream the user has
        // changed is left alone.
        restoreVolume();

        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error stopping vibrator: " + e.getMessage());
        }

        releaseWakeLock();

        try {
            // Removes the foreground notification; the explicit cancel below also clears it when
            // startForeground had failed.
            stopForeground(true);
        } catch (Exception e) {
            Log.w(TAG, "Error stopping foreground: " + e.getMessage());
        }

        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error cancelling notification: " + e.getMessage());
        }

        // Ending the service leads to onDestroy, which runs stopAlarm again.
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the alarm instead of letting it ring on.
        stopAlarm();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        stopAlarm();
        // This second restore returns at once, because stopAlarm has already cleared the raised
        // flag.
        restoreVolume();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by intents.
        return null;
    }
}
