/*
 * Adapts MediaBrix interstitials to MoPub's custom event interstitial. A load hands the app id,
 * zone and MoPub listener to the shared MediaBrixMoPubWrapper, which later reports ready, shown,
 * clicked and dismissed events back through that listener. A show asks the wrapper to display the
 * stored zone.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MediaBrixInterstitial extends CustomEventInterstitial
{

    private CustomEventInterstitial.CustomEventInterstitialListener listener;
    private Context context;
    private String appId = "";
    private String zone = "";
    private boolean loaded = false;

    public MediaBrixInterstitial() {
        super();
    }

    /**
     * A missing "app" or "zone" is only logged, and loading still goes ahead with the empty-string
     * defaults. Both keys are read from the server extras.
     */
    @Override
    protected void loadInterstitial(final Context context, final CustomEventInterstitialListener listener, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        this.context = context;
        this.listener = listener;
        if (serverExtras.containsKey("app")) {
            this.appId = serverExtras.get("app");
        } else {
            Log.d("MediaBrix", "Please define app id in MoPub dashboard");
        }
        if (serverExtras.containsKey("zone")) {
            this.zone = serverExtras.get("zone");
        } else {
            Log.d("MediaBrix", "Please define zone in MoPub dashboard");
        }
        // The null rewarded zone marks this as an interstitial request, so the wrapper stores this
        // listener and loads or queues the interstitial zone.
        MediaBrixMoPubWrapper.getInstance().loadMediaBrixSDK(context, "http://mobile.mediabrix.com/v2/manifest/", this.appId, this.zone, null, this.listener);
    }

    @Override
    protected void showInterstitial() {
        // Uses the zone saved by loadInterstitial, so a show before any load passes the
        // empty-string default.
        MediaBrixMoPubWrapper.getInstance().showMediaBrixAd(this.zone);
    }

    @Override
    protected void onInvalidate() {
    }
}
