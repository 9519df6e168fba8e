/*
 * Adapts a myTarget InterstitialAd to MoPub's rewarded video custom event. checkAndInitializeSdk
 * reads location and slotId from server extras, then builds the ad and attaches the shared
 * listener. loadWithSdkInitialized loads that ad, and showVideo shows it. The listener forwards
 * each ad event to MoPubRewardedVideoManager, keyed by this class and location. The adLoaded flag
 * is set on load and cleared on dismiss, and it gates hasVideoAvailable.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.my.target.ads.InterstitialAd;

import java.util.Map;

public class MyTargetRewardedVideo extends CustomEventRewardedVideo {
    private InterstitialAd interstitialAd;
    private String location;
    private boolean adLoaded = false;

    private final InterstitialAd.InterstitialAdListener adListener = new InterstitialAd.InterstitialAdListener() {

        @Override
        public void onLoad(InterstitialAd interstitialAd) {
            // This is the only place that sets adLoaded to true; onDismiss clears it once the ad
            // is used. hasVideoAvailable needs it as well as an ad object.
            adLoaded = true;
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MyTargetRewardedVideo.class, location);
        }

        @Override
        public void onNoAd(String reason, InterstitialAd interstitialAd) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MyTargetRewardedVideo.class, location, MoPubErrorCode.NETWORK_NO_FILL);
        }

        @Override
        public void onClick(InterstitialAd interstitialAd) {
            MoPubRewardedVideoManager.onRewardedVideoClicked(MyTargetRewardedVideo.class, location);
        }

        @Override
        public void onDismiss(InterstitialAd interstitialAd) {
            adLoaded = false;
            MoPubRewardedVideoManager.onRewardedVideoClosed(MyTargetRewardedVideo.class, location);
        }

        @Override
        public void onVideoCompleted(InterstitialAd interstitialAd) {
            // The reward is reported as success with an empty label and NO_REWARD_AMOUNT, so no
            // currency or amount reaches MoPub.
            MoPubRewardedVideoManager.onRewardedVideoCompleted(MyTargetRewardedVideo.class, location, MoPubReward.success("", MoPubReward.NO_REWARD_AMOUNT));
        }

        @Override
        public void onDisplay(InterstitialAd interstitialAd) {
            MoPubRewardedVideoManager.onRewardedVideoStarted(MyTargetRewardedVideo.class, location);
        }
    };

    @Override
    protected void onInvalidate() {
    }

    @Override
    public LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    protected String getAdNetworkId() {
        // Location doubles as the network id; it is "default" unless server extras supply one.
        return location;
    }

    @Override
    public boolean checkAndInitializeSdk(Activity launcherActivity,
                                         Map<String, Object> localExtras,
                                         Map<String, String> serverExtras) {
        // Locking on the class object serializes initialization across instances; location and
        // adLoaded are reset on every call.
        synchronized (MyTargetRewardedVideo.class) {
            String slotId_string;
            location = "default";
            adLoaded = false;
            // -1 means no usable slot id was supplied
            int slotId = -1;
            if(serverExtras.containsKey("location")) {
                location = serverExtras.get("location");
            }
            // The key must be present and its value non-null and non-blank. For example, "123"
            // gives slotId 123, while a non-numeric value such as "abc" makes Integer.parseInt
            // throw NumberFormatException before the -1 check.
            if((serverExtras.containsKey("slotId")) && (slotId_string = serverExtras.get("slotId")) != null && !slotId_string.trim().isEmpty()) {
                slotId = Integer.parseInt(slotId_string);
            }
            if (slotId == -1) {
                Log.i("MyTargetMopubRewarded", "Unable to get slotId from server extras");
                // Failure is reported to the manager here as well as by returning false.
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MyTargetRewardedVideo.class, location, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return false;
            }
            interstitialAd = new InterstitialAd(slotId, launcherActivity);
            interstitialAd.setListener(adListener);
            return true;
        }
    }

    @Override
    protected void loadWithSdkInitialized(Activity launcherActivity,
                                          Map<String, Object> localExtras,
                                          Map<String, String> serverExtras) {
        // If initialization failed, no ad exists, so nothing loads and no callback fires.
        if(interstitialAd != null) {
            interstitialAd.load();
        }
    }

    @Override
    public void showVideo() {
        if(interstitialAd != null) {
            interstitialAd.show();
        }
    }

    @Override
    public boolean hasVideoAvailable() {
        // An ad object alone is not enough: before onLoad or after onDismiss this returns false.
        return interstitialAd != null && adLoaded;
    }
}
