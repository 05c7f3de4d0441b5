/*
 * Schedules and cancels a daily repeating broadcast to AlarmReceiver. Both methods build their
 * PendingIntent the same way, with the same component, request code 0 and flags. Because of that,
 * cancelAlarmManager matches the alarm that setAlarmManager made, and calling setAlarmManager
 * again replaces the existing alarm instead of adding a second one.
 */
package com.bridaro.marta.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Keeps the daily alarm that wakes AlarmReceiver to show the new-pictures notification.
 */
public class AlarmHandler {
    private Context context;

    public AlarmHandler(Context context) {
        this.context = context;
    }

    public void setAlarmManager() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires one day after the call and then every INTERVAL_DAY. RTC_WAKEUP
        // wakes the device, and the system may batch repeating alarms, so the times are inexact.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent());
    }

    public void cancelAlarmManager() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent());
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags());
    }

    /** Update-current, and immutable where Android knows the flag (it must be given from 12 on). */
    static int pendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
