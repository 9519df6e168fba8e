/*
 * Singleton bridge between the MediaBrix SDK and the MoPub interstitial and rewarded adapters. The
 * first load request starts SDK initialization with this object as the events listener. Zones
 * requested before onStarted are queued and loaded once the SDK starts, and later requests load
 * directly. Each SDK event is routed by comparing its zone with the stored interstitial zone: a
 * match goes to the stored interstitial listener, and any other zone is reported to
 * MoPubRewardedVideoManager under MediaBrixRewardedVideo.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mopub.common.MoPubReward;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaBrixMoPubWrapper implements IAdEventsListener
{

    private boolean started;
    private boolean initRequested;
    private Context context;
    private String interstitialZone;
    private String rewardedZone;
    /**
     * Set by a ready event for a rewarded zone and cleared by an unavailable or closed event.
     * MediaBrixRewardedVideo reads it as its video-available answer.
     */
    public boolean adloaded;
    private ArrayList<String> pendingZones;
    private CustomEventInterstitial.CustomEventInterstitialListener interstitialListener;
    private static MediaBrixMoPubWrapper instance;

    public MediaBrixMoPubWrapper() {
        super();
        this.adloaded = false;
        this.pendingZones = new ArrayList<String>();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized MediaBrixMoPubWrapper getInstance() {
        if (MediaBrixMoPubWrapper.instance != null) {
            return MediaBrixMoPubWrapper.instance;
        }
        MediaBrixMoPubWrapper.instance = new MediaBrixMoPubWrapper();
        return MediaBrixMoPubWrapper.instance;
    }

    public synchronized void loadMediaBrixSDK(final Context context, final String url, final String appId, final String intZone, final String rewZone, final CustomEventInterstitial.CustomEventInterstitialListener listener) {
        // Only an interstitial request replaces the listener, so a rewarded request, which passes
        // a null listener, leaves the earlier interstitial listener in place.
        if (intZone != null) {
            this.interstitialListener = listener;
        }
        // The latest caller's context serves the loads and shows that follow.
        this.context = context;
        // Three states: no init requested yet means initialize and queue; init requested but not
        // started means queue only; started means load at once.
        if (!this.started && !this.initRequested) {
            this.interstitialZone = intZone;
            this.rewardedZone = rewZone;
            this.initRequested = true;
            // initRequested is set just before this and never cleared in this class, so
            // initialization is requested at most once per wrapper.
            MediabrixAPI.getInstance().initialize(context, url, appId, this);
            this.queueZones(intZone, rewZone);
        }
        else if (!this.started && this.initRequested) {
            this.queueZones(intZone, rewZone);
        }
        else {
            if (intZone != null) {
                this.interstitialZone = intZone;
            }
            if (rewZone != null) {
                this.rewardedZone = rewZone;
            }
            // When both zones are given, only the rewarded one is loaded. For example, intZone "a"
            // with rewZone "b" updates both fields but loads only "b".
            if (rewZone != null) {
                this.loadMediaBrixAd(this.rewardedZone);
            }
            else {
                this.loadMediaBrixAd(this.interstitialZone);
            }
        }
    }

    /**
     * Each non-null zone becomes the current zone of its kind and is queued. A zone requested
     * twice before start is queued twice and loaded twice.
     */
    private void queueZones(final String intZone, final String rewZone) {
        if (intZone != null) {
            this.interstitialZone = intZone;
            this.pendingZones.add(intZone);
        }
        if (rewZone != null) {
            this.rewardedZone = rewZone;
            this.pendingZones.add(rewZone);
        }
    }

    public void loadMediaBrixAd(final String zone) {
        MediabrixAPI.getInstance().load(this.context, zone);
    }

    public void showMediaBrixAd(final String zone) {
        MediabrixAPI.getInstance().show(this.context, zone);
    }

    @Override
    public void onStarted(final String applicationCode) {
        this.started = true;
        final Iterator<String> iterator = this.pendingZones.iterator();
        while (iterator.hasNext()) {
            this.loadMediaBrixAd(iterator.next());
        }
        // Clearing after the loop empties the queue. Later requests take the started branch and
        // never touch it.
        this.pendingZones.clear();
    }

    @Override
    public void onAdReady(final String zone) {
        // A zone counts as interstitial only if it equals the most recently stored
        // interstitialZone. Every other zone, whatever its origin, is handled as rewarded.
        if (zone.equals(this.interstitialZone)) {
            this.interstitialListener.onInterstitialLoaded();
        }
        else {
            this.adloaded = true;
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MediaBrixRewardedVideo.class, zone);
        }
    }

    @Override
    public void onAdUnavailable(final String zone) {
        if (zone.equals(this.interstitialZone)) {
            this.interstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
        }
        else {
            this.adloaded = false;
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MediaBrixRewardedVideo.class, zone, MoPubErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void onAdClosed(final String zone) {
        if (zone.equals(this.interstitialZone)) {
            this.interstitialListener.onInterstitialDismissed();
        }
        else {
            this.adloaded = false;
            MoPubRewardedVideoManager.onRewardedVideoClosed(MediaBrixRewardedVideo.class, zone);
        }
    }

    @Override
    public void onAdShown(final String zone) {
        if (zone.equals(this.interstitialZone)) {
            this.interstitialListener.onInterstitialShown();
        }
        else {
            MoPubRewardedVideoManager.onRewardedVideoStarted(MediaBrixRewardedVideo.class, zone);
        }
    }

    @Override
    public void onAdClicked(final String zone) {
        if (zone.equals(this.interstitialZone)) {
            this.interstitialListener.onInterstitialClicked();
        }
        else {
            MoPubRewardedVideoManager.onRewardedVideoClicked(MediaBrixRewardedVideo.class, zone);
        }
    }

    @Override
    public void onAdRewardConfirmation(final String zone) {
        if (!zone.equals(this.interstitialZone)) {
            // Interstitial zones earn nothing. A rewarded zone completes with a fixed reward of
            // amount 1 labelled "Success".
            MoPubRewardedVideoManager.onRewardedVideoCompleted(MediaBrixRewardedVideo.class, zone, MoPubReward.success("Success", 1));
        }
    }
}
