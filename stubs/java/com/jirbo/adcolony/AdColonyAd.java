// Stand-in for the AdColony SDK's AdColonyAd: the ad handed to AdColonyAdListener's callbacks;
// shown() tells whether it was played.
package com.jirbo.adcolony;

public class AdColonyAd
{
    boolean shown;

    public boolean shown()
    {
        return shown;
    }
}
