/*
 * Receives Firebase Cloud Messaging pushes and handles two events. A refreshed registration token
 * is stored in App.sRegistrationId. Each incoming message becomes a high-priority system
 * notification. onMessageReceived ensures the channel exists on Android O and later, then takes
 * the title and body from the notification payload and Action, AuditCode and DateTime from the
 * data payload. It builds a notification whose tap opens AuditorMode with those three values as
 * extras, wakes the screen for up to 15 seconds, and then posts the notification.
 */
package com.melnetro.mgfauditor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseNotifications extends FirebaseMessagingService {

    /**
     * When a new token ID is generated, store it in the app.
     */
    @Override
    public void onNewToken(String sRegToken) {
        super.onNewToken(sRegToken);
        // The static field holds only the latest token, so any reader sees whichever token arrived
        // last.
        App.sRegistrationId = sRegToken;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Receive Notification
        // Create channel to show notifications.
        String channelId = "QuondaManager";
        // channelId must match the id given to the builder, or Android O and later will not show
        // the notification.
        String channelDescription = "QuondaManagerChannel";
        // Channels exist only from API 26; creating the same id again on each message keeps the
        // existing channel and may only update its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription(getResources().getString(R.string.lblAppName));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Data keys that are absent keep these empty strings, so the extras below are never
        // missing.
        String sTitle = "", sMessage = "", sAction = "", sAuditCode = "", sDateTime = "";

        // For Firebase notifications
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A data-only message has no notification part, so the title and body stay empty.
        if (notification != null) {
            sTitle = remoteMessage.getNotification().getTitle();
            sMessage = remoteMessage.getNotification().getBody();
        }

        // For Data notifications
        if (remoteMessage.getData().size() > 0) {
            // Each key is checked on its own, so any subset of the three data fields may be
            // present.
            if (remoteMessage.getData().containsKey("Action")) {
                sAction = remoteMessage.getData().get("Action");
            }

            if (remoteMessage.getData().containsKey("AuditCode")) {
                sAuditCode = remoteMessage.getData().get("AuditCode");
            }

            if (remoteMessage.getData().containsKey("DateTime")) {
                sDateTime = remoteMessage.getData().get("DateTime");
            }
        }

        // Format notification
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, "QuondaManager")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setContentTitle(sTitle)
                .setTicker(sTitle)
                .setContentText(sMessage)
                .setDefaults(Notification.DEFAULT_ALL)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sMessage));

        // Open the auditor screen
        Intent thisIntent = new Intent(getApplicationContext(), AuditorMode.class);
        thisIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // If AuditorMode is already in the task, the activities above it are cleared so that
        // instance receives the intent.
        thisIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        thisIntent.putExtra("Action", sAction);
        thisIntent.putExtra("AuditCode", sAuditCode);
        thisIntent.putExtra("DateTime", sDateTime);

        // Request code 0 with the same target means every message reuses one PendingIntent;
        // FLAG_UPDATE_CURRENT overwrites its extras, so a tap always delivers the most recent
        // message's values.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, thisIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(pendingIntent);

        // Turn on screen if it is off
        PowerManager pow = (PowerManager) getSystemService(POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pow.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getApplicationContext().getPackageName() + ":MGF Auditor");
        // The 15000 ms timeout releases the lock automatically; ACQUIRE_CAUSES_WAKEUP turns the
        // screen on when the lock is acquired.
        wl.acquire(15000);

        // Show notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 1 makes each new message replace the one shown instead of stacking, which
        // keeps it consistent with the shared PendingIntent.
        notificationManager.notify(1, notifyBuilder.build());

    }
}
