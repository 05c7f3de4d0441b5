/*
 * Posts and removes a single notification under a fixed channel and a fixed id. showNotification
 * makes sure the channel exists on Android 8 and later, then builds a notification whose tap opens
 * MenuActivity and removes the notification. cancelNotification removes it by the same id, so it
 * also works on a notification posted by an earlier run.
 */
package com.bridaro.marta.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bridaro.marta.MenuActivity;
import com.bridaro.marta.R;

/**
 * Shows and removes the new-pictures notification; a tap on it opens the main screen.
 */
public class NotificationHandler {
    private static final String CHANNEL_ID = "new_pictures";
    /**
     * With a fixed id, a second showNotification replaces the first instead of stacking, and
     * cancelNotification can find it.
     */
    private static final int NOTIFICATION_ID = 1;
    private Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    public void showNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is required from Android 8 on, where a notification without one is not
            // shown; creating the channel again with the same id still leaves one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, MenuActivity.class);
        // NEW_TASK lets the activity start from outside an activity context. CLEAR_TOP brings an
        // existing MenuActivity forward and closes the screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_content))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, AlarmHandler.pendingIntentFlags()))
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
