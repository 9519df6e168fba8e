// Stand-in for the MoPub SDK's MoPubInterstitial: a full-screen ad unit. load() asks the stand-in
// AdServer (settings mopub.<adUnitId>.class and mopub.<adUnitId>.<key>, see AdServer) on the main
// looper; no class fails with NETWORK_NO_FILL, a class that cannot be created with
// ADAPTER_NOT_FOUND. Otherwise the CustomEventInterstitial runs through a
// CustomEventInterstitialAdapter with the local extras and the server extras, and its reports go
// to the InterstitialAdListener. States: idle -> loading -> ready -> showing -> idle (dismissed);
// a failure returns to idle. load() while loading, ready or showing does nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Each load invalidates the previous adapter, and loadCount tags the posted server answer so only
 * the newest one acts. Local extras are copied both when set and when read, so the caller's map
 * and the adapter's copy change independently. DESTROYED is terminal: load() and show() refuse it,
 * failures are ignored and the listener is gone; loaded, shown and dismissed reports each need a
 * matching state, while clicks reach any listener that is set.
 */
public class MoPubInterstitial
{
    public interface InterstitialAdListener
    {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private enum State
    {
        IDLE, LOADING, READY, SHOWING, DESTROYED
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private String keywords;
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private CustomEventInterstitialAdapter adapter;
    private State state = State.IDLE;
    /** Counts loads, so the server's answer to an abandoned load is dropped. */
    private int loadCount;

    public MoPubInterstitial(Activity activity, String adUnitId)
    {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public Map<String, Object> getLocalExtras()
    {
        return new HashMap<String, Object>(localExtras);
    }

    public void setLocalExtras(Map<String, Object> localExtras)
    {
        this.localExtras = localExtras == null
                ? new HashMap<String, Object>() : new HashMap<String, Object>(localExtras);
    }

    public CustomEventInterstitialAdapter getCustomEventInterstitialAdapter()
    {
        return adapter;
    }

    public boolean isReady()
    {
        return state == State.READY;
    }

    public boolean isShowing()
    {
        return state == State.SHOWING;
    }

    public void load()
    {
        if (state != State.IDLE)
        {
            Log.d("MoPub", "Interstitial " + adUnitId + " not loaded: " + state);
            return;
        }
        invalidateAdapter();
        state = State.LOADING;
        final int load = ++loadCount;
        Log.d("MoPub", "Loading interstitial " + adUnitId + " (keywords " + keywords + ")");

        AdServer.answer(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: load() posts answer 1; if onCustomEventInterstitialFailed then returns
                // the ad to idle and load() runs again, loadCount is 2, so answer 1 returns here
                // and only answer 2 creates an adapter.
                if (state != State.LOADING || load != loadCount)
                {
                    return;
                }
                String className = AdServer.getCustomEventClassName(adUnitId);
                if (className == null)
                {
                    onCustomEventInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    return;
                }
                CustomEventInterstitial event;
                try
                {
                    event = AdServer.createCustomEvent(className, CustomEventInterstitial.class);
                }
                catch (Exception e)
                {
                    Log.e("MoPub", "Cannot create custom event " + className, e);
                    onCustomEventInterstitialFailed(MoPubErrorCode.ADAPTER_NOT_FOUND);
                    return;
                }
                adapter = new CustomEventInterstitialAdapter(MoPubInterstitial.this, event, activity,
                        getLocalExtras(), AdServer.getServerExtras(adUnitId));
                adapter.loadInterstitial();
            }
        });
    }

    /** @return true when a ready ad is being shown. */
    public boolean show()
    {
        if (state != State.READY)
        {
            Log.d("MoPub", "Interstitial " + adUnitId + " not shown: " + state);
            return false;
        }
        state = State.SHOWING;
        adapter.showInterstitial();
        return true;
    }

    public void destroy()
    {
        invalidateAdapter();
        state = State.DESTROYED;
        listener = null;
    }

    private void invalidateAdapter()
    {
        if (adapter != null)
        {
            adapter.invalidate();
            adapter = null;
        }
    }

    /** Drops the current ad and reports the failure; nothing happens once destroyed. */
    public void onCustomEventInterstitialFailed(MoPubErrorCode errorCode)
    {
        if (state == State.DESTROYED)
        {
            return;
        }
        Log.d("MoPub", "Interstitial " + adUnitId + " failed: " + errorCode);
        invalidateAdapter();
        state = State.IDLE;
        if (listener != null)
        {
            listener.onInterstitialFailed(this, errorCode);
        }
    }

    void onCustomEventInterstitialLoaded()
    {
        if (state == State.LOADING)
        {
            state = State.READY;
            if (listener != null)
            {
                listener.onInterstitialLoaded(this);
            }
        }
    }

    void onCustomEventInterstitialShown()
    {
        if (state == State.SHOWING && listener != null)
        {
            listener.onInterstitialShown(this);
        }
    }

    void onCustomEventInterstitialClicked()
    {
        if (listener != null)
        {
            listener.onInterstitialClicked(this);
        }
    }

    void onCustomEventInterstitialDismissed()
    {
        if (state == State.SHOWING)
        {
            state = State.IDLE;
            if (listener != null)
            {
                listener.onInterstitialDismissed(this);
            }
        }
    }
}
