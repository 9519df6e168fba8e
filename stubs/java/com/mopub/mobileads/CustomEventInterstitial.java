// Stand-in for the MoPub SDK's CustomEventInterstitial: the base of interstitial custom events. The
// stand-in's CustomEventInterstitialAdapter creates the event named by the ad unit's settings, calls
// loadInterstitial with the local extras and the server extras, showInterstitial on show and
// onInvalidate when the ad is dropped; the event answers through CustomEventInterstitialListener.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventInterstitial
{
    public interface CustomEventInterstitialListener
    {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onInterstitialDismissed();
    }

    protected abstract void loadInterstitial(Context context,
                                             CustomEventInterstitialListener customEventInterstitialListener,
                                             Map<String, Object> localExtras,
                                             Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
