/*
 * Bit flags for the ad kinds. MainActivity ORs all four into its supported mask, and message 30
 * reports the available ones as such a mask. Each Has method tests one bit, so for 15 (1|2|4|8)
 * every one is true and for 0 none is.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * Ad kinds as bit flags: 1 interstitial, 2 banner interstitial, 4 video, 8 video gift.
 */
public final class AdType
{
    public static final int Interstitial = 1;
    public static final int BannerInterstitial = 2;
    public static final int VideoInterstitial = 4;
    public static final int VideoGiftInterstitial = 8;

    public static boolean HasInterstitial(int adTypes)
    {
        return (adTypes & Interstitial) != 0;
    }

    public static boolean HasBannerInterstitial(int adTypes)
    {
        return (adTypes & BannerInterstitial) != 0;
    }

    public static boolean HasVideoInterstitial(int adTypes)
    {
        return (adTypes & VideoInterstitial) != 0;
    }

    public static boolean HasVideoGiftInterstitial(int adTypes)
    {
        return (adTypes & VideoGiftInterstitial) != 0;
    }
}
