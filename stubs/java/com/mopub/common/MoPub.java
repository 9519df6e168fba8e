// Stand-in for the MoPub SDK's MoPub class: the activity lifecycle hooks (nothing to do here: the
// stand-in's ads need no lifecycle), the rewarded-video calls (handed to MoPubRewardedVideos) and
// the PersonalInfoManager, which onCreate binds to the app's context.
package com.mopub.common;

import android.app.Activity;

import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

public final class MoPub
{
    private static PersonalInfoManager personalInfoManager;

    private MoPub()
    {
    }

    /** @return the consent keeper, or null before the first onCreate. */
    public static PersonalInfoManager getPersonalInformationManager()
    {
        return personalInfoManager;
    }

    public static void onCreate(Activity activity)
    {
        personalInfoManager = new PersonalInfoManager(activity.getApplicationContext());
    }

    public static void onStart(Activity activity)
    {
    }

    public static void onResume(Activity activity)
    {
    }

    public static void onPause(Activity activity)
    {
    }

    public static void onStop(Activity activity)
    {
    }

    public static void onDestroy(Activity activity)
    {
    }

    public static void onBackPressed(Activity activity)
    {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener)
    {
        MoPubRewardedVideos.setRewardedVideoListener(listener);
    }

    public static void loadRewardedVideo(String adUnitId, MoPubRewardedVideoManager.RequestParameters requestParameters)
    {
        MoPubRewardedVideos.loadRewardedVideo(adUnitId, requestParameters);
    }

    public static boolean hasRewardedVideo(String adUnitId)
    {
        return MoPubRewardedVideos.hasRewardedVideo(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId)
    {
        MoPubRewardedVideos.showRewardedVideo(adUnitId);
    }
}
