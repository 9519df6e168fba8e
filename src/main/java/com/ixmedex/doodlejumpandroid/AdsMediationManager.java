package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Base of the ad mediation managers: forwards the activity's lifecycle and answers the engine's
 * ad messages.
 *
 * Engine messages: 30 ad types available (synchronous; the flag mask is written into
 * MsgAdStatusData.status), 31 status of the preferred types (synchronous; adTypeSelected in, status
 * out), 26 show an ad of MsgAdStatusData.adTypeSelected, 22 mediation behaviour
 * (MsgStringMessageData.message_text), 23 start video interstitials.
 */
public abstract class AdsMediationManager
{
    protected static String abTestingSubscription = null;

    protected Activity activity;
    protected String mediationBehaviour = null;
    protected boolean noPermissionsForVideoInterstitials = false;
    protected boolean isInterstitialShown = false;
    protected boolean isVideoInterstitialShown = false;

    // Delayed reloads; taskDispatcher runs them on the UI thread.
    protected ArrayList<Runnable> pendingRefreshTasks = new ArrayList<Runnable>();
    protected Handler taskDispatcher = new Handler();

    public AdsMediationManager(Activity activity, int adsTypesSupported)
    {
        this.activity = activity;
    }

    public abstract void setMediationBehaviour(String mediationBehaviour);

    public abstract void startVideoInterstitials();

    protected abstract void OnStart();

    protected abstract void OnStop();

    protected abstract void OnDestroy();

    protected abstract void OnPause();

    protected abstract void OnResume();

    protected abstract void OnBackPressed();

    protected abstract int GetAdsTypesAvailable();

    protected abstract int GetAdStatus(int adTypePreferred);

    protected abstract void loadAd(int adTypePreferred);

    /**
     * Drops every refresh still waiting on taskDispatcher. Subclasses may have released
     * pendingRefreshTasks already, so the dispatcher itself is cleared.
     */
    public void destroy()
    {
        taskDispatcher.removeCallbacksAndMessages(null);
    }

    public void onStart()
    {
        OnStart();
    }

    public void onResume()
    {
        OnResume();
    }

    public void onPause()
    {
        OnPause();
    }

    public void onStop()
    {
        OnStop();
    }

    public void onDestroy()
    {
        OnDestroy();
    }

    public void onBackPressed()
    {
        OnBackPressed();
    }

    public int handleMessage(int msgId, Object msgData, int sender)
    {
        switch (msgId)
        {
            case 30:
            {
                ((Messages.MsgAdStatusData) msgData).status = GetAdsTypesAvailable();
                break;
            }
            case 31:
            {
                Messages.MsgAdStatusData data = (Messages.MsgAdStatusData) msgData;
                data.status = GetAdStatus(data.adTypeSelected);
                break;
            }
            case 26:
            {
                loadAd(((Messages.MsgAdStatusData) msgData).adTypeSelected);
                break;
            }
            case 22:
            {
                setMediationBehaviour(((Messages.MsgStringMessageData) msgData).message_text);
                break;
            }
            case 23:
            {
                startVideoInterstitials();
                break;
            }
        }
        return 0;
    }
}
