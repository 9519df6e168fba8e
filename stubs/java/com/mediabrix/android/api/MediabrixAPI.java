// Stand-in for the MediaBrix SDK's MediabrixAPI: the one instance the MediaBrix adapters use to
// initialize, load a zone and show it. No ad service is behind it: initialize always starts, every
// load of a zone is filled, and a show of a filled zone plays through (shown, reward confirmation,
// closed). Every event goes, asynchronously on the main looper, to the listener given to the
// latest initialize; showing a zone that was never filled, or through an activity that is
// destroyed, reports it unavailable.
package com.mediabrix.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MediabrixAPI
{
    private static MediabrixAPI instance;

    private IAdEventsListener listener;
    private final Set<String> readyZones = new HashSet<String>();

    public static synchronized MediabrixAPI getInstance()
    {
        if (instance == null)
        {
            instance = new MediabrixAPI();
        }
        return instance;
    }

    public void initialize(Context context, String url, final String appId, final IAdEventsListener listener)
    {
        this.listener = listener;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onStarted(appId);
            }
        });
    }

    public void load(Context context, final String zone)
    {
        final IAdEventsListener target = listener;
        if (target == null)
        {
            Log.w("MediaBrix", "load before initialize, zone " + zone);
            return;
        }
        post(new Runnable()
        {
            @Override
            public void run()
            {
                readyZones.add(zone);
                target.onAdReady(zone);
            }
        });
    }

    public void show(final Context context, final String zone)
    {
        final IAdEventsListener target = listener;
        if (target == null)
        {
            Log.w("MediaBrix", "show before initialize, zone " + zone);
            return;
        }
        post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean destroyed = context instanceof Activity && ((Activity) context).isDestroyed();
                if (!readyZones.remove(zone) || destroyed)
                {
                    target.onAdUnavailable(zone);
                    return;
                }
                target.onAdShown(zone);
                // The rest of the playback comes as later events, as the ad plays on.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        target.onAdRewardConfirmation(zone);
                        target.onAdClosed(zone);
                    }
                });
            }
        });
    }

    private static void post(Runnable event)
    {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
