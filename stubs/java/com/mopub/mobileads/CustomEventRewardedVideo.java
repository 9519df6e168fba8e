// Stand-in for the MoPub SDK's CustomEventRewardedVideo: the base of rewarded-video custom events.
// MoPubRewardedVideoManager (stand-in) creates the event named by the ad unit's settings, calls
// checkAndInitializeSdk and, when that returns true, loadWithSdkInitialized; it asks
// hasVideoAvailable and calls showVideo. The event reports through MoPubRewardedVideoManager's
// static onRewardedVideo... calls, naming its class and getAdNetworkId().
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedVideo
{
    /** Marker for a listener an event hands to its network's SDK. */
    public interface CustomEventRewardedVideoListener
    {
    }

    /** @return false when the event cannot be set up (it may have reported the failure itself). */
    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity,
                                                     Map<String, Object> localExtras,
                                                     Map<String, String> serverExtras) throws Exception;

    protected abstract void loadWithSdkInitialized(Activity launcherActivity,
                                                   Map<String, Object> localExtras,
                                                   Map<String, String> serverExtras) throws Exception;

    protected abstract boolean hasVideoAvailable();

    protected abstract void showVideo();

    protected abstract LifecycleListener getLifecycleListener();

    protected abstract String getAdNetworkId();

    protected abstract void onInvalidate();

    protected CustomEventRewardedVideoListener getVideoListenerForSdk()
    {
        return null;
    }
}
