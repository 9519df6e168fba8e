/*
 * Adapts MediaBrix rewarded video to MoPub's custom event rewarded video. It reads the app id and
 * zone from the server extras and delegates loading, availability and showing to the shared
 * MediaBrixMoPubWrapper. Event reporting goes through the wrapper's static calls to
 * MoPubRewardedVideoManager, and this class returns no SDK or lifecycle listener.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mediabrix.android.service.impl.Loggy;
import com.mopub.common.LifecycleListener;

import java.util.Map;

public class MediaBrixRewardedVideo extends CustomEventRewardedVideo
{

    private String zone;
    private Context context;
    private String appId;

    public MediaBrixRewardedVideo() {
        super();
        this.zone = "";
    }

    @Override
    protected boolean checkAndInitializeSdk(final Activity launcherActivity, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        // The launcher activity is kept as the context, and loadWithSdkInitialized uses this field
        // rather than its own argument.
        this.context = launcherActivity;
        try {
            Loggy.workflow("Rewards!");
            this.appId = serverExtras.get("app");
            this.zone = serverExtras.get("zone");
            // The load starts here during initialization. Any exception from reading the extras or
            // starting the load turns into a false return. An absent key only leaves a null value.
            this.loadWithSdkInitialized((Activity) this.context, null, null);
        }
        catch (Exception e) {
            Log.d("MediaBrix", "Please define app id/zone in MoPub dashboard");
            return false;
        }
        return true;
    }

    @Override
    protected void loadWithSdkInitialized(final Activity launcherActivity, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        // Null interstitial zone and listener mark this as a rewarded request, so the wrapper
        // keeps any interstitial listener and loads or queues this zone.
        MediaBrixMoPubWrapper.getInstance().loadMediaBrixSDK(this.context, "http://mobile.mediabrix.com/v2/manifest/", this.appId, null, this.zone, null);
    }

    @Override
    protected boolean hasVideoAvailable() {
        // One flag serves all rewarded zones, so it reflects the latest rewarded ready,
        // unavailable or closed event from any zone.
        return MediaBrixMoPubWrapper.getInstance().adloaded;
    }

    @Override
    protected void showVideo() {
        MediaBrixMoPubWrapper.getInstance().showMediaBrixAd(this.zone);
    }

    @Override
    protected CustomEventRewardedVideoListener getVideoListenerForSdk() {
        return null;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected String getAdNetworkId() {
        return this.zone;
    }

    @Override
    protected void onInvalidate() {
    }
}
