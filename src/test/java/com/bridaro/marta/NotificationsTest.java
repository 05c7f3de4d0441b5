/*
 * Checks how MenuActivity ties into notifications. Without permission it asks for
 * POST_NOTIFICATIONS and schedules no alarm. With permission each resume leaves exactly one daily
 * alarm, and firing that alarm posts the notification. Opening the screen removes a notification
 * already shown. setUp starts TestServer with no files before each test, and tearDown stops it.
 */
package com.bridaro.marta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.bridaro.marta.notifications.NotificationHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.serve(Map.of());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestServer.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void firstRunAsksAndResumeWithoutPermissionSchedulesNothing() {
        // as Android 13 reports it before the permission is granted
        shadowOf(notifications()).setNotificationsEnabled(false);
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();

        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void resumeReschedulesTheDailyAlarmWhoseBroadcastShowsTheNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        // setup has already resumed once, so pause and resume schedules a second time; a single
        // alarm in the list shows that the second scheduling replaced the first.
        controller.pause().resume();

        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        alarms().fireAlarm(alarm);
        // The fired alarm's broadcast is queued on the main looper, so idling the looper runs
        // AlarmReceiver before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_content), shadowOf(shown).getContentText());
    }

    @Test
    public void openingTheAppRemovesTheNotification() {
        // The notification is posted directly so the test does not depend on alarms; setup must
        // then remove it.
        new NotificationHandler(app).showNotification();
        assertEquals(1, shadowOf(notifications()).size());

        Robolectric.buildActivity(MenuActivity.class).setup();
        assertEquals(0, shadowOf(notifications()).size());
    }
}
