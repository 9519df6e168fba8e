// Stand-in for the MediaBrix SDK's IAdEventsListener: the events MediabrixAPI reports to the
// listener given to initialize (MediaBrixMoPubWrapper implements it), each naming the zone.
package com.mediabrix.android.api;

public interface IAdEventsListener
{
    void onStarted(String applicationCode);

    void onAdReady(String zone);

    void onAdUnavailable(String zone);

    void onAdClosed(String zone);

    void onAdShown(String zone);

    void onAdClicked(String zone);

    void onAdRewardConfirmation(String zone);
}
