// Stand-in for the MoPub SDK's MoPubRewardedVideos: the app's entry to rewarded videos; it hands
// over to MoPubRewardedVideoManager (stand-in).
package com.mopub.mobileads;

import android.app.Activity;

public final class MoPubRewardedVideos
{
    private MoPubRewardedVideos()
    {
    }

    public static void initializeRewardedVideo(Activity activity)
    {
        MoPubRewardedVideoManager.init(activity);
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener)
    {
        MoPubRewardedVideoManager.setListener(listener);
    }

    public static void loadRewardedVideo(String adUnitId, MoPubRewardedVideoManager.RequestParameters requestParameters)
    {
        MoPubRewardedVideoManager.loadVideo(adUnitId, requestParameters);
    }

    public static boolean hasRewardedVideo(String adUnitId)
    {
        return MoPubRewardedVideoManager.hasVideo(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId)
    {
        MoPubRewardedVideoManager.showVideo(adUnitId);
    }
}
