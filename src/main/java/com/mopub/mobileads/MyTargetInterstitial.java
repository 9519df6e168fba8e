/*
 * Adapts a myTarget InterstitialAd to MoPub's custom event interstitial. loadInterstitial checks
 * its inputs, requires an Activity context and reads a numeric slot id from the server extras,
 * then creates, wires and loads an ad. The listener built in the constructor forwards each
 * myTarget callback to the MoPub listener saved by the latest load. showInterstitial acts only
 * once an ad has been created.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mopub.common.Preconditions;
import com.my.target.ads.InterstitialAd;

import java.util.Map;

public class MyTargetInterstitial extends CustomEventInterstitial
{

    /**
     * Built once per adapter and attached to every ad this instance creates. Each callback does
     * nothing while no MoPub listener is stored.
     */
    private final InterstitialAd.InterstitialAdListener adListener;
    private InterstitialAd ad;
    private CustomEventInterstitial.CustomEventInterstitialListener listener;

    public MyTargetInterstitial() {
        this.adListener = new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onLoad(final InterstitialAd interstitialAd) {
                Log.d("MyTargetMopubEvent", "mopub mytarget interstitial loaded");
                if (MyTargetInterstitial.this.listener != null) {
                    MyTargetInterstitial.this.listener.onInterstitialLoaded();
                }
            }

            @Override
            public void onNoAd(final String reason, final InterstitialAd interstitialAd) {
                Log.d("MyTargetMopubEvent", "mopub mytarget interstitial failed to load: " + reason);
                if (MyTargetInterstitial.this.listener != null) {
                    // Every no-fill reason maps to NETWORK_NO_FILL, and the reason text is only
                    // logged.
                    MyTargetInterstitial.this.listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                }
            }

            @Override
            public void onClick(final InterstitialAd interstitialAd) {
                Log.d("MyTargetMopubEvent", "mopub mytarget interstitial clicked");
                if (MyTargetInterstitial.this.listener != null) {
                    MyTargetInterstitial.this.listener.onInterstitialClicked();
                }
            }

            @Override
            public void onDismiss(final InterstitialAd interstitialAd) {
                Log.d("MyTargetMopubEvent", "mopub mytarget interstitial dismissed");
                if (MyTargetInterstitial.this.listener != null) {
                    MyTargetInterstitial.this.listener.onInterstitialDismissed();
                }
            }

            @Override
            public void onVideoCompleted(final InterstitialAd interstitialAd) {
            }

            @Override
            public void onDisplay(final InterstitialAd interstitialAd) {
                Log.d("MyTargetMopubEvent", "mopub mytarget interstitial displayed");
                if (MyTargetInterstitial.this.listener != null) {
                    MyTargetInterstitial.this.listener.onInterstitialShown();
                }
            }
        };
    }

    @Override
    protected void loadInterstitial(final Context context, final CustomEventInterstitialListener listener, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(localExtras);
        Preconditions.checkNotNull(serverExtras);
        this.listener = listener;
        // A non-Activity context fails with ADAPTER_CONFIGURATION_ERROR before the slot id is
        // read.
        if (!(context instanceof Activity)) {
            this.listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // -1 means no slot id. It stays when the key is absent, null or blank; for example "  "
        // trims to empty. An explicit "-1" fails the same way, and a non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of this method.
        int slotId = -1;
        if (serverExtras.containsKey("slotId")) {
            final String slotIdString = serverExtras.get("slotId");
            if (slotIdString != null && !slotIdString.trim().isEmpty()) {
                slotId = Integer.parseInt(slotIdString);
            }
        }
        if (slotId == -1) {
            Log.i("MyTargetMopubEvent", "Unable to get slotId from server extras");
            if (this.listener != null) {
                this.listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // Each load replaces any previous ad, so showInterstitial always acts on the latest one.
        this.ad = new InterstitialAd(slotId, context);
        this.ad.setListener(this.adListener);
        this.ad.load();
    }

    @Override
    public void showInterstitial() {
        // Before a load gets past the slot check no ad exists, and the call does nothing.
        if (this.ad != null) {
            this.ad.show();
        }
    }

    @Override
    protected void onInvalidate() {
    }
}
