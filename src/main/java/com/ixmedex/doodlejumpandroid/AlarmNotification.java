/*
 * Schedules, detects and cancels one-shot alarms that post a notification when they fire. The
 * notification opens MainActivity when tapped. SetAlarm packs the message and the theme, store and
 * reward ids into an Intent aimed at this receiver, keyed by alarmId as the PendingIntent request
 * code. onReceive unpacks them into an activity intent, posts the notification under the same id
 * and then cancels the PendingIntent. IsAlarmPending depends on that cancel, so an alarm counts as
 * pending until it fires or CancelAlarm runs. Every method catches its exceptions and returns
 * silently or with false.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dormetix.doodlejumpmod.R;

public class AlarmNotification extends BroadcastReceiver {

    public static String ID_AMOUNT_KEY = "ID_AMOUNT";
    public static String ID_REWARD_KEY = "ID_REWARD";
    public static String ID_STORE_KEY = "ID_STORE";
    public static String ID_THEME_KEY = "ID_THEME";
    public static String ID_EXTRA_KEY = "ID_KEY";
    public static String MESSAGE_EXTRA_STRING = "STRING_MESSAGE";

    public static void CancelAlarm(Context context, int alarmId)
    {
        try{
            // PendingIntent matching ignores extras, so a bare intent with the same request code
            // finds the one SetAlarm registered. If none exists, FLAG_UPDATE_CURRENT creates one,
            // which is then cancelled anyway.
            PendingIntent intent = PendingIntent.getBroadcast(context, alarmId, new Intent(context, AlarmNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(intent);
            // Cancelling the PendingIntent itself, not just the alarm, is what makes later
            // FLAG_NO_CREATE lookups return null.
            intent.cancel();
        } catch (Exception x)
        {
        }
    }

    // Checks whether or not an alarm is started or not.
    public static boolean IsAlarmPending(Context context, int alarmId)
    {
        PendingIntent pendingIntent;
        try {
            // FLAG_NO_CREATE returns null instead of creating an intent, so the result only
            // reflects an alarm set and not yet fired or cancelled.
            pendingIntent = PendingIntent.getBroadcast(context, alarmId, new Intent(context, AlarmNotification.class), PendingIntent.FLAG_NO_CREATE);
        } catch (Exception x)
        {

            return false;
        }

        return pendingIntent != null;
    }

    /**
     * timeFromNow goes straight to RTC_WAKEUP, which reads it as absolute wall-clock milliseconds
     * since the epoch, so callers must pass an absolute time.
     */
    public static void SetAlarm(Context context, long timeFromNow, int alarmId, String msg, int themeId, int storeId, int rewardItemId, int rewardItemAmount)
    {
        try{
            AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent notifyIntent = new Intent(context, AlarmNotification.class);

            notifyIntent.putExtra(MESSAGE_EXTRA_STRING,msg);
            notifyIntent.putExtra(ID_EXTRA_KEY,alarmId);

            notifyIntent.putExtra(ID_THEME_KEY, themeId);
            notifyIntent.putExtra(ID_STORE_KEY, storeId);
            notifyIntent.putExtra(ID_REWARD_KEY, rewardItemId);
            notifyIntent.putExtra(ID_AMOUNT_KEY, rewardItemAmount);


            // Reusing an alarmId with FLAG_UPDATE_CURRENT replaces the earlier alarm's extras and
            // schedule instead of adding a second alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarm.set(AlarmManager.RTC_WAKEUP, timeFromNow, pendingIntent);
        } catch (Exception x)
        {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle extra = intent.getExtras();
            String msgInfo = "";
            // Without extras the id stays 0, so the notification and its tap intent both use id 0
            // and the text is empty.
            int uniqueId = 0;

            Intent mIntent = new Intent(context, MainActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (extra != null) {
                msgInfo = extra.getString(MESSAGE_EXTRA_STRING);
                uniqueId = extra.getInt(ID_EXTRA_KEY);

                mIntent.putExtra("NotificationMessage", "Enabled" );
                mIntent.putExtra("id",extra.getInt(ID_EXTRA_KEY));

                mIntent.putExtra("themeId", extra.getInt(ID_THEME_KEY));
                mIntent.putExtra("storeId", extra.getInt(ID_STORE_KEY));
                mIntent.putExtra("rewardItemId", extra.getInt(ID_REWARD_KEY));
                mIntent.putExtra("rewardItemAmount", extra.getInt(ID_AMOUNT_KEY));
            }


            // Using uniqueId as the request code keeps each notification's tap intent and its
            // extras separate from other alarms' intents.
            PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
            long[] vibrate = {0,100,200,300};

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The id of the channel.
            String id = "doodlejump_channel_id";
            // The user-visible name of the channel.
            CharSequence name = "Doodle Jump Reminders";
            // The user-visible description of the channel.
            String description = "Doodle Jump Channel";

            // Channels exist only from API 26. Re-creating an existing channel id leaves its
            // lights and vibration settings as first created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                // Configure the notification channel.
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);

                mChannel.setVibrationPattern(vibrate);
                mChannel.enableVibration(true);

                nm.createNotificationChannel(mChannel);
            }

            // The channel id is ignored below API 26, where the builder's own sound and vibration
            // apply instead.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
            builder
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msgInfo))
                    .setContentText(msgInfo)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(vibrate);

            // The explicit title is set only below API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                builder.setContentTitle("Doodle Jump");
            }

            Notification n = builder.build();
            nm.notify(uniqueId, n);
            // The alarm has fired, so it no longer counts as pending.
            CancelAlarm(context, uniqueId);
        } catch (Exception e1)
        {
        }
    }
}
