/*
 * Presents a MoPub rewarded video through the custom interstitial interface, converting
 * rewarded-video callbacks into interstitial listener calls. loadInterstitial needs an "adUnit"
 * server extra, registers this object as the global rewarded-video listener and requests the
 * video. Later callbacks are forwarded only when they name this ad unit. A successful reward sends
 * message 35, which MoPubManager skips for ads of this type.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;

import java.util.Map;
import java.util.Set;

public class MoPubRewardedInterstitial extends CustomEventInterstitial implements MoPubRewardedVideoListener, MoPubRewardedInterface
{
    private CustomEventInterstitialListener listener = null;
    private String adUnit = "";

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras,
                                    Map<String, String> serverExtras)
    {
        // The listener is stored before validation so a missing ad unit can still be reported as a
        // configuration error.
        listener = customEventInterstitialListener;

        // validate input parameters
        if (serverExtras.get("adUnit") == null)
        {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        adUnit = serverExtras.get("adUnit");

        // This replaces whatever rewarded-video listener was set before, including the one
        // installed in MoPubManager's constructor.
        MoPub.setRewardedVideoListener(this);
        String mopubVersion = "3.10.2".replaceAll("\\.", "");
        MoPubRewardedVideoManager.RequestParameters parameters =
                new MoPubRewardedVideoManager.RequestParameters(String.format("mver:%s", mopubVersion));
        MoPub.loadRewardedVideo(adUnit, parameters);

        // Check if a rewarded video has been cached for the given ad unit and notify the
        // MoPub SDK if needed.
        // If the MoPub SDK subsequently loads a rewarded video for this ad unit, MoPub
        // will call onRewardedVideoLoadSuccess.
        if (MoPub.hasRewardedVideo(adUnit))
        {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    protected void showInterstitial()
    {
        // Showing without a cached video reports INTERNAL_ERROR instead of playing.
        if (MoPub.hasRewardedVideo(adUnit))
        {
            // play
            MoPub.showRewardedVideo(adUnit);
        }
        else
        {
            listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onInvalidate()
    {

    }

    // MoPubRewardedVideoListener

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId)
    {
        // Callbacks for other ad units are ignored, since the rewarded-video listener is global.
        if (adUnit.equals(adUnitId))
        {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode moPubErrorCode)
    {
        if (adUnit.equals(adUnitId))
        {
            listener.onInterstitialFailed(moPubErrorCode);
        }
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId)
    {
        if (adUnit.equals(adUnitId))
        {
            listener.onInterstitialShown();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode moPubErrorCode)
    {
        if (adUnit.equals(adUnitId))
        {
            listener.onInterstitialFailed(moPubErrorCode);
        }
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId)
    {
        if (adUnit.equals(adUnitId))
        {
            listener.onInterstitialDismissed();
        }
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId)
    {
        if (adUnit.equals(adUnitId))
        {
            listener.onInterstitialClicked();
        }
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward moPubReward)
    {
        // Unlike the other callbacks, this one does not check the ad unit, and it sends 35 only
        // for a successful reward.
        if(moPubReward.isSuccessful())
        {
            NotificationCenter.sendMessage(35, null, 0, 0);
        }
    }
}
