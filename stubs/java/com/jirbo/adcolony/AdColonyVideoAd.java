// Stand-in for the AdColony SDK's AdColonyVideoAd: a video ad with a listener (withListener, which
// AdColonyListener calls) that show() plays through: onAdColonyAdStarted, then
// onAdColonyAdAttemptFinished with the ad now shown, asynchronously on the main looper, each to
// the listener the ad holds at that moment. No ad service is behind it.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd extends AdColonyAd
{
    private AdColonyAdListener listener;

    public void withListener(AdColonyAdListener listener)
    {
        this.listener = listener;
    }

    public void show()
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                shown = true;
                if (listener != null)
                {
                    listener.onAdColonyAdStarted(AdColonyVideoAd.this);
                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
                        }
                    }
                });
            }
        });
    }
}
