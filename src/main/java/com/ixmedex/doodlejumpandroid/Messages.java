/*
 * Plain payload classes passed with NotificationCenter messages. Some fields are inputs set by the
 * sender. Others, such as status and texture_id, are outputs that the handler writes into the same
 * object for a synchronous caller to read afterwards. There is no validation or copying, so sender
 * and handler share one instance.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;

/**
 * Payloads of the messages exchanged with the engine through NotificationCenter.
 */
public final class Messages
{
    public static class MsgSystemConfigurationData
    {
        public int width;
        public int height;
        public int resolution_level;
        public String language_code;

        /**
         * The context must be an Activity, because the cast for the resolution level throws
         * otherwise. resolution_level is 0, 1 or 2 from the screen density, for example 1 for an
         * hdpi screen.
         */
        public static MsgSystemConfigurationData createSystemConfigurationMessage(Context context, int width, int height)
        {
            MsgSystemConfigurationData data = new MsgSystemConfigurationData();
            data.width = width;
            data.height = height;
            data.resolution_level = Util.getDeviceResolutionLevel((Activity) context);
            data.language_code = Util.getSystemLanguageCode();
            return data;
        }
    }

    public static class MsgGenerateScoremarkerTextureData
    {
        public int width;
        public int height;
        public float texture_multiplier;
        public String[] local_names;
        public String[] recent_names;
        /**
         * Output fields, written by whoever handles the message and read back by the sender.
         */
        public int status;
        public int texture_id;
    }

    public static class MsgGenerateCurrencyTextureData
    {
        public int width;
        public int height;
        public float texture_multiplier;
        public String[] texts;
        public int status;
        public int texture_id;
    }

    public static class MsgLoadSoundData
    {
        public long identifier;
        public String filename;
        public boolean isLooping;
    }

    public static class MsgSoundIdData
    {
        public long identifier;
    }

    public static class MsgPlaySoundData
    {
        public long identifier;
        public float volume;
        /**
         * Loop is an int here, while MsgLoadSoundData carries a boolean isLooping.
         */
        public int loop;
    }

    public static class MsgSoundVolumeData
    {
        public long identifier;
        public float volume;
    }

    public static class MsgAdStatusData
    {
        /**
         * adTypeSelected is an AdType mask on the way in (15 allows any kind). status is written
         * back by AdsMediationManager: the available mask for 30, or the chosen single type for
         * 31.
         */
        public int adTypeSelected;
        public int status;
    }

    public static class MsgServerAdsConfiguration
    {
        public String[] params;
    }

    public static class MsgFlurryLogEventData
    {
        public String event;
        public String[] params;
    }

    public static class MsgShowAlertDialogData
    {
        public int alert_dialog_id;
        public String title;
        public String message;
        public String positive_button_text;
        public String negative_button_text;
        public String neutral_button_text;
        /**
         * Not read by MainActivity's dialog; it only uses the title, message and button texts.
         */
        public int user_data;
    }

    public static class MsgStringMessageData
    {
        public String message_text;
    }

    public static class MsgSupportMessageData
    {
        public String message_text;
    }

    public static class MsgAndroidSupportInfoData
    {
        public String inventory;
        public int totalPlayTime;
        public int numberOfSessions;
        public int numberOfAchievements;
    }

    public static class MsgLoadTextFileData
    {
        /**
         * Output fields of a text-file load, filled in by the handler.
         */
        public int status;
        public String text;
        public int text_size;
    }

    /**
     * Carries no fields; only the message id matters.
     */
    public static class MsgNotificationData
    {
    }
}
