// Stand-in for the AdColony SDK's AdColonyVideoAd: a video ad with a listener (withListener, which
// AdColonyListener calls) that show() plays through: onAdColonyAdStarted, then
// onAdColonyAdAttemptFinished with the ad now shown, asynchronously on the main looper, to the
// listener set when show() was called. No ad service is behind it.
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
        final AdColonyAdListener target = listener;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                shown = true;
                if (target != null)
                {
                    target.onAdColonyAdStarted(AdColonyVideoAd.this);
                }
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (target != null)
                        {
                            target.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
                        }
                    }
                });
            }
        });
    }
}
