// Stand-in for the MoPub SDK's CustomEventInterstitialAdapter: runs one custom event for a
// MoPubInterstitial (loadInterstitial, showInterstitial, onInvalidate) and passes the event's
// reports to it. Reports made after invalidate() are dropped.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Keeps the event, context and both extras maps fixed from construction and acts as the event's
 * listener itself; an exception thrown by loadInterstitial or showInterstitial is logged and
 * reported as an INTERNAL_ERROR failure, and the invalidated flag lets onInvalidate run at most
 * once.
 */
public class CustomEventInterstitialAdapter implements CustomEventInterstitial.CustomEventInterstitialListener
{
    private final MoPubInterstitial moPubInterstitial;
    private final CustomEventInterstitial customEventInterstitial;
    private final Context context;
    private final Map<String, Object> localExtras;
    private final Map<String, String> serverExtras;
    private boolean invalidated;

    CustomEventInterstitialAdapter(MoPubInterstitial moPubInterstitial, CustomEventInterstitial customEventInterstitial,
                                   Context context, Map<String, Object> localExtras, Map<String, String> serverExtras)
    {
        this.moPubInterstitial = moPubInterstitial;
        this.customEventInterstitial = customEventInterstitial;
        this.context = context;
        this.localExtras = localExtras;
        this.serverExtras = serverExtras;
    }

    public CustomEventInterstitial getCustomEventInterstitial()
    {
        return customEventInterstitial;
    }

    void loadInterstitial()
    {
        try
        {
            customEventInterstitial.loadInterstitial(context, this, localExtras, serverExtras);
        }
        catch (Exception e)
        {
            Log.e("MoPub", "Custom event interstitial failed to load", e);
            onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    void showInterstitial()
    {
        try
        {
            customEventInterstitial.showInterstitial();
        }
        catch (Exception e)
        {
            Log.e("MoPub", "Custom event interstitial failed to show", e);
            onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    void invalidate()
    {
        if (!invalidated)
        {
            invalidated = true;
            customEventInterstitial.onInvalidate();
        }
    }

    @Override
    public void onInterstitialLoaded()
    {
        if (!invalidated)
        {
            moPubInterstitial.onCustomEventInterstitialLoaded();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubErrorCode errorCode)
    {
        if (!invalidated)
        {
            moPubInterstitial.onCustomEventInterstitialFailed(errorCode);
        }
    }

    @Override
    public void onInterstitialShown()
    {
        if (!invalidated)
        {
            moPubInterstitial.onCustomEventInterstitialShown();
        }
    }

    @Override
    public void onInterstitialClicked()
    {
        if (!invalidated)
        {
            moPubInterstitial.onCustomEventInterstitialClicked();
        }
    }

    @Override
    public void onInterstitialDismissed()
    {
        if (!invalidated)
        {
            moPubInterstitial.onCustomEventInterstitialDismissed();
        }
    }
}
