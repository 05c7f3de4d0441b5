/*
 * Turns each alarm broadcast into one call of NotificationHandler.showNotification using the
 * receiving context; the intent's contents are ignored.
 */
package com.bridaro.marta.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarm set by AlarmHandler and shows the new-pictures notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new NotificationHandler(context).showNotification();
    }
}
