// Stand-in for the AdColony SDK's AdColonyAdListener (AdColonyListener implements it): an ad
// started playing, and an attempt to play it finished (shown or not).
package com.jirbo.adcolony;

public interface AdColonyAdListener
{
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
