/*
 * A rewarded-video listener whose callbacks do nothing, so load, playback, close and completion
 * events are dropped. It can be set whenever some listener is required but no custom event has
 * registered its own, and nothing is forwarded to the engine from here.
 */
package com.ixmedex.doodlejumpandroid;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

/**
 * Rewarded video listener that ignores every event; set until a custom event registers its own.
 */
public class NullMoPubRewardedVideoListener implements MoPubRewardedVideoListener
{
    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId)
    {
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode)
    {
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId)
    {
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode)
    {
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId)
    {
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId)
    {
    }

    /**
     * The reward and the ad unit set are discarded. Any reward message must come from elsewhere,
     * for example a MoPubRewardedInterface event.
     */
    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward)
    {
    }
}
