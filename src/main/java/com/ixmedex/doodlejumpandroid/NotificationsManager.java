/*
 * Schedules local reminder notifications when handleMessage receives message 65 with a non-null
 * payload. UpdateNotifications asks getNotificationTime for each reminder key and passes that time
 * and the reminder's localized text to AlarmNotification. The day-after-install reminder and the
 * two fixed-date reminders are set only when no alarm with their key is pending and their time is
 * still ahead. The 7-day and 25-day reminders are set on every call, so each update moves them to
 * midday that many days from now.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dormetix.doodlejumpmod.R;

import java.util.Calendar;

public class NotificationsManager implements MessageHandler {

    /**
     * These keys identify alarms in IsAlarmPending and SetAlarm and select the branch in
     * getNotificationTime.
     */
    public static final int EVENT_1DAY_REMINDER_KEY         = 100001;
    public static final int EVENT_7DAYS_REMINDER_KEY        = 100002;
    public static final int EVENT_25DAYS_REMINDER_KEY       = 100003;
    public static final int EVENT_HOLIDAYS_0302_REMINDER_KEY = 110003;
    public static final int EVENT_HOLIDAYS_1702_REMINDER_KEY  = 110004;


    /**
     * String resource ids for each reminder's text, looked up through mContext when an alarm is
     * set.
     */
    public static int EVENT_1DAY_REMINDER_TEXT 		= R.string.reminder_1day;
    public static int EVENT_7DAYS_REMINDER_TEXT 	= R.string.reminder_7days;
    public static int EVENT_25DAYS_REMINDER_TEXT 	= R.string.reminder_25days;
    public static int EVENT_HOLIDAYS_0302_REMINDER_TEXT = R.string.reminder_holidays_0302;
    public static int EVENT_HOLIDAYS_1702_REMINDER_TEXT = R.string.reminder_holidays_1702;


    /** Context reference */
    private Context mContext = null;


    // Constructor

    public NotificationsManager(Activity activityParam) {

        mContext = activityParam;

    }

    // Message handler parent method overriding

    @Override
    public int handleMessage(final int message, final Object data, final int source) {

        // The result is always 0. The payload is cast to MsgNotificationData, but none of its
        // fields are read.
        int result = 0;

        switch (message)
        {
            case 65:
            {

                if(data != null)
                {
                    Messages.MsgNotificationData msgData = (Messages.MsgNotificationData)data;

                    UpdateNotifications();
                    result = 0;
                }
            }
            break;
        }

        return result;
    }

    private void UpdateNotifications(){


        final long now = System.currentTimeMillis();
        long time;

        // A pending alarm is left untouched. The now < time check drops a reminder whose moment
        // has passed, for example when the install was more than a day ago.
        if(!AlarmNotification.IsAlarmPending(mContext, EVENT_1DAY_REMINDER_KEY))
        {
            time = getNotificationTime(EVENT_1DAY_REMINDER_KEY);
            if (now < time)
                AlarmNotification.SetAlarm(mContext, time, EVENT_1DAY_REMINDER_KEY, mContext.getResources().getString(EVENT_1DAY_REMINDER_TEXT), -1, -1, -1, 0);
        }

        // These two alarms have no pending or past check, so they are re-set with a fresh time on
        // each update.
        AlarmNotification.SetAlarm(mContext, getNotificationTime(EVENT_7DAYS_REMINDER_KEY), EVENT_7DAYS_REMINDER_KEY , mContext.getResources().getString(EVENT_7DAYS_REMINDER_TEXT), -1, -1, -1, 0);
        AlarmNotification.SetAlarm(mContext, getNotificationTime(EVENT_25DAYS_REMINDER_KEY), EVENT_25DAYS_REMINDER_KEY, mContext.getResources().getString(EVENT_25DAYS_REMINDER_TEXT), -1, -1, -1, 0);

        if(!AlarmNotification.IsAlarmPending(mContext, EVENT_HOLIDAYS_0302_REMINDER_KEY))
        {
            time = getNotificationTime(EVENT_HOLIDAYS_0302_REMINDER_KEY);
            if (now < time)
                AlarmNotification.SetAlarm(mContext, time, EVENT_HOLIDAYS_0302_REMINDER_KEY, mContext.getResources().getString(EVENT_HOLIDAYS_0302_REMINDER_TEXT), 10, -1, -1, 0);
        }

        if(!AlarmNotification.IsAlarmPending(mContext, EVENT_HOLIDAYS_1702_REMINDER_KEY))
        {
            time = getNotificationTime(EVENT_HOLIDAYS_1702_REMINDER_KEY);
            if (now < time)
                AlarmNotification.SetAlarm(mContext, time, EVENT_HOLIDAYS_1702_REMINDER_KEY, mContext.getResources().getString(EVENT_HOLIDAYS_1702_REMINDER_TEXT), -1, 0, 0, 1000);
        }
    }

    /**
     * month is Calendar's zero-based MONTH, so 1 means the second month. Milliseconds are not set
     * and keep the current clock's value.
     */
    private long getDateInMillis(int year, int month, int day, int hour, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    private long getNotificationTime(int key){

        if (key == EVENT_1DAY_REMINDER_KEY)
        {
            // Use the app installation date, or the current time if it isn't available

            long appInstallDate;
            try {
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                appInstallDate = packageInfo.firstInstallTime;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Without the package info, the reminder falls at midday on the day after now.
                appInstallDate = Calendar.getInstance().getTimeInMillis();
            }


            // time is 12:00 the next day after app installing
            Calendar calendar = Calendar.getInstance();
            // Example: an install at 09:30 or at 18:00 both give 12:00 that day plus 24 h, which
            // is midday the next day. A fixed 86400000 ms is added, not a calendar day.
            calendar.setTimeInMillis(appInstallDate);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 00);
            calendar.set(Calendar.SECOND, 00);
            return calendar.getTimeInMillis() + 86400000L;
        }
        else if (key == EVENT_7DAYS_REMINDER_KEY)
        {
            return getTimeAdditionalInMillis(7);

        }
        else if (key == EVENT_25DAYS_REMINDER_KEY)
        {
            return getTimeAdditionalInMillis(25);
        }
        else if (key == EVENT_HOLIDAYS_0302_REMINDER_KEY)
        {
            // The year is fixed, so once this moment passes, the now < time check in
            // UpdateNotifications skips this reminder on every update.
            return getDateInMillis(2018, 1, 3, 12, 00);
        }
        else if (key == EVENT_HOLIDAYS_1702_REMINDER_KEY)
        {
            return getDateInMillis(2018, 1, 17, 12, 00);
        }
        // An unknown key returns the current time, which fails any now < time check.
        return System.currentTimeMillis();
    }

    // Get notification time in case of a periodic reminder: 12:00:00 (midday), addDays days from today

    private long getTimeAdditionalInMillis(long addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        // Because addDays is long, the product is computed in long: 25 days is 2,160,000,000 ms,
        // which is more than an int can hold. Example: a call at 20:00 with 7 gives 12:00 today
        // plus 7 days.
        return calendar.getTimeInMillis() + (addDays * 60 * 60 * 24 * 1000);
    }

}
