/*
 * Registers itself on one video ad when constructed. When that ad's attempt finishes, it detaches,
 * clears the field and posts message 33 if the ad was shown, else 34. The Handler binds to the
 * constructing thread's looper, so the message is sent on that thread.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.Handler;
import android.util.Log;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

public class AdColonyListener implements AdColonyAdListener {
    private AdColonyVideoAd adColonyVideoAd;
    private final Handler mHandler = new Handler();

    public AdColonyListener(final AdColonyVideoAd videoAd) {
        adColonyVideoAd = videoAd;
        adColonyVideoAd.withListener(this);
    }

    @Override
    public void onAdColonyAdStarted(final AdColonyAd adColonyAd) {
        // The listener stays on the ad until the attempt finishes, which reports the result.
    }

    @Override
    public void onAdColonyAdAttemptFinished(final AdColonyAd adColonyAd) {
        Log.d("libDoodleJump", "AdColonyListner interstitial ad dismissed.");
        final boolean success = adColonyAd.shown();
        // The field may already be null if destroy() ran first, so only detach when it is still
        // set.
        if (adColonyVideoAd != null) {
            adColonyVideoAd.withListener(null);
        }
        adColonyVideoAd = null;
        // Notify on the handler's thread whether the ad was actually shown
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    NotificationCenter.sendMessage(33, null, 0, 0);
                } else {
                    NotificationCenter.sendMessage(34, null, 0, 0);
                }
            }
        });
    }

    /**
     * Repeated calls do nothing once the ad has been detached here or by a finished attempt.
     */
    public void destroy() {
        if (adColonyVideoAd != null) {
            adColonyVideoAd.withListener(null);
            adColonyVideoAd = null;
        }
    }
}
