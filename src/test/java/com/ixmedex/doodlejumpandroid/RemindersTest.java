/*
 * Drives MainActivity under Robolectric, sends message 65 through NotificationCenter, and inspects
 * the alarms and notifications it leaves behind through Robolectric shadows. The first test sets
 * the install time to now and checks that three RTC_WAKEUP alarms land at midday, counted from the
 * install day or from today. It then fires the 7-day alarm and checks the posted notification and
 * its tap intent. The second test backdates the install by three days and expects the one-day
 * alarm to be absent. Each step idles the main looper so posted work has run before anything is
 * read.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dormetix.doodlejumpmod.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminders (65): the alarms NotificationsManager sets and the notification AlarmNotification posts. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest
{
    /**
     * One day in milliseconds, 86,400,000, added to the midday values to get the expected trigger
     * times.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void remindersAreSetAndPostANotificationThatOpensTheGame()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Captured once so the expected one-day time is built from the same stamp the package
        // manager reports.
        long installed = System.currentTimeMillis();
        // Robolectric's mutable PackageInfo lets the test set firstInstallTime directly, before
        // any reminder is computed.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = installed;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Message 65 carries an empty MsgNotificationData; the return value is not checked here.
        NotificationCenter.receiveMessageFromNative(65, new Messages.MsgNotificationData(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // 12:00 the day after install, 12:00 in 7 and in 25 days; the holiday dates (2018) are past.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            int id = intent.getIntExtra(AlarmNotification.ID_EXTRA_KEY, 0);
            ids.add(id);
            // Example: an install at 09:15 today gives 12:00 today plus 24 h for the one-day key.
            // Other ids take 12:00 today plus 7 days for the 7-day key, and plus 25 days for
            // anything else. midday keeps the current millisecond, and the 2000 ms tolerance below
            // absorbs that and the time between the app's computation and this one.
            long expected = id == NotificationsManager.EVENT_1DAY_REMINDER_KEY ? midday(installed) + DAY
                    : midday(System.currentTimeMillis()) + (id == NotificationsManager.EVENT_7DAYS_REMINDER_KEY ? 7 : 25) * DAY;
            assertTrue(Math.abs(expected - alarm.getTriggerAtMs()) < 2000);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        }
        // A count of three plus the three contains checks means each reminder key was scheduled
        // exactly once.
        assertEquals(3, ids.size());
        assertTrue(ids.contains(NotificationsManager.EVENT_1DAY_REMINDER_KEY));
        assertTrue(ids.contains(NotificationsManager.EVENT_7DAYS_REMINDER_KEY));
        assertTrue(ids.contains(NotificationsManager.EVENT_25DAYS_REMINDER_KEY));

        // The 7-day alarm goes off: its notification shows the reminder and opens MainActivity.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            // Only the 7-day alarm is fired, so only its notification is looked up; fireAlarm
            // delivers the alarm's saved intent.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmNotification.ID_EXTRA_KEY, 0) == NotificationsManager.EVENT_7DAYS_REMINDER_KEY)
                alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the reminder key as its id.
        Notification notification = shadowOf(nm).getNotification(NotificationsManager.EVENT_7DAYS_REMINDER_KEY);
        assertEquals(context.getString(R.string.reminder_7days), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        PendingIntent tap = notification.contentIntent;
        assertTrue(shadowOf(tap).isActivity());
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Enabled", open.getStringExtra("NotificationMessage"));
        assertEquals(NotificationsManager.EVENT_7DAYS_REMINDER_KEY, open.getIntExtra("id", 0));
        assertEquals(-1, open.getIntExtra("themeId", 0));
        assertEquals(-1, open.getIntExtra("storeId", 0));
        assertEquals(-1, open.getIntExtra("rewardItemId", 0));
        // The default -5 makes sure an absent extra fails, since the expected amount is 0.
        assertEquals(0, open.getIntExtra("rewardItemAmount", -5));
        controller.pause().stop().destroy();
    }

    @Test
    public void theOneDayReminderIsSkippedOnceItsTimeHasPassed()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Three days back puts noon of the day after install in the past, so only the 7-day and
        // 25-day alarms should remain.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = System.currentTimeMillis() - 3 * DAY;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        NotificationCenter.receiveMessageFromNative(65, new Messages.MsgNotificationData(), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(!AlarmNotification.IsAlarmPending(context, NotificationsManager.EVENT_1DAY_REMINDER_KEY));
        controller.pause().stop().destroy();
    }

    /**
     * Moves a timestamp to 12:00:00 of the same local day and leaves the millisecond field alone;
     * for example, 09:15:30.250 becomes 12:00:00.250.
     */
    private static long midday(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }
}
