/*
 * Receives push messages and sends each one down one of three paths: an alerts_state message may
 * stop a ringing alarm, an urgent message starts OrderAlarmService, and any other message becomes
 * an ordinary dismissible notification. Title and body come from the data first and then from the
 * notification payload, with a default title and an empty body. If the alarm service fails to
 * start, the message is shown as an ordinary notification instead. super.onMessageReceived runs
 * before any of this routing.
 */
package com.galtarix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class OrderMessagingService extends MessagingService {
    private static final String TAG = "OrderMessagingService";
    private static final String DEFAULT_CHANNEL_ID = "galtarix_general_v2";
    /**
     * 10 000 ms of allowed difference between the server clock that sets sent_at and the device
     * clock.
     */
    private static final long CLOCK_SKEW_TOLERANCE_MS = 10_000L;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Push message received with data: " + data);

        String type = data != null ? data.get("type") : null;
        String severity = data != null ? data.get("severity") : null;
        String title = data != null ? data.get("title") : null;
        String body = data != null ? data.get("body") : null;
        String url = data != null ? data.get("url") : null;

        if ("alerts_state".equals(type)) {
            handleAlertsState(data);
            return;
        }

        // Data fields win; the notification payload is used only when a data field is missing.
        if (title == null && remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
        }
        if (body == null && remoteMessage.getNotification() != null) {
            body = remoteMessage.getNotification().getBody();
        }
        if (title == null || title.trim().isEmpty()) {
            title = "\u0625\u0634\u0639\u0627\u0631 \u062c\u062f\u064a\u062f \u0645\u0646 Tavlio";
        }
        if (body == null) {
            body = "";
        }

        // An urgent message never also gets an ordinary notification unless starting the alarm
        // fails.
        if (isUrgentNotification(type, severity, data)) {
            Log.i(TAG, "Critical alert detected (" + type + " / " + severity + "). Starting OrderAlarmService...");
            startAlarmService(title, body, url, type, severity);
        } else {
            Log.i(TAG, "Standard informational notification (" + type + "). Displaying standard notification.");
            displayStandardNotification(title, body, url, type);
        }
    }

    private void handleAlertsState(Map<String, String> data) {
        try {
            // A missing or non-numeric remaining value ends the handling silently. Only exactly 0
            // while an alarm rings leads to a stop; any other count changes nothing.
            String remaining = data.get("remaining");
            if (remaining == null) {
                return;
            }
            int remainingCount;
            try {
                remainingCount = Integer.parseInt(remaining.trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "alerts_state with invalid remaining: " + remaining);
                return;
            }
            if (remainingCount == 0 && OrderAlarmService.isAlarmRinging()) {
                String sentAt = data.get("sent_at");
                if (sentAt != null) {
                    try {
                        // Ignore states sent before the current alarm started
                        if (Long.parseLong(sentAt.trim()) < OrderAlarmService.getAlarmStartedAtMs() - CLOCK_SKEW_TOLERANCE_MS) {
                            Log.i(TAG, "Ignoring stale alerts_state (sent_at older than alarm start).");
                            return;
                        }
                    } catch (NumberFormatException ignored) {
                        // An unparsable timestamp is treated as current
                    }
                }
                Log.i(TAG, "alerts_state remaining=0: stopping alarm.");
                // The stop goes to the service as an intent; cancelAll then also clears every
                // other notification this app has posted.
                OrderAlarmService.stop(this);
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(OrderAlarmService.NOTIFICATION_ID);
                    nm.cancelAll();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling alerts_state: ", e);
        }
    }

    private void startAlarmService(String title, String body, String url, String type, String severity) {
        try {
            OrderAlarmService.start(this, title, body, url, type, severity);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start OrderAlarmService, showing a standard notification instead: ", e);
            displayStandardNotification(title, body, url, type);
        }
    }

    /**
     * Checks run in order, and the first match wins: the type list, compared after trim and
     * lower-casing, then severity urgent or critical in any case, then action_needed or
     * requires_action set to true in any case or to 1. A value such as yes does not count.
     */
    private boolean isUrgentNotification(String type, String severity, Map<String, String> data) {
        if (type != null) {
            String nType = type.trim().toLowerCase();
            switch (nType) {
                case "new_order":
                case "order_reminder":
                case "order_change_pending":
                case "complaint":
                case "safety_concern":
                case "bot_health":
                    return true;
            }
        }

        if (severity != null) {
            String nSeverity = severity.trim();
            if (nSeverity.equalsIgnoreCase("urgent") || nSeverity.equalsIgnoreCase("critical")) {
                return true;
            }
        }

        if (data != null) {
            String actionNeeded = data.get("action_needed");
            if ("true".equalsIgnoreCase(actionNeeded) || "1".equals(actionNeeded)) {
                return true;
            }
            String requiresAction = data.get("requires_action");
            if ("true".equalsIgnoreCase(requiresAction) || "1".equals(requiresAction)) {
                return true;
            }
        }

        return false;
    }

    private void displayStandardNotification(String title, String body, String url, String type) {
        createDefaultChannel();

        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        // The activity is named explicitly, and the url extra is added only when it is not empty.
        intent.setClassName(getPackageName(), "com.galtarix.app.MainActivity");
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
        }

        // The current time in milliseconds, cast to int, gives each notification its own
        // PendingIntent and ID, so a new message does not replace an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            (int) System.currentTimeMillis(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Auto-cancel removes the notification on tap, unlike the ongoing alarm notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    /**
     * Called before every ordinary notification, so the channel exists before it is first used.
     */
    private void createDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = new NotificationChannel(
                    DEFAULT_CHANNEL_ID,
                    "\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0639\u0627\u0645\u0629",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0639\u0627\u062f\u064a\u0629 \u0648\u062a\u0642\u0627\u0631\u064a\u0631 \u062f\u0648\u0631\u064a\u0629");
                nm.createNotificationChannel(channel);
            }
        }
    }
}
