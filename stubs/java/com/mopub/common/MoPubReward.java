// Stand-in for the MoPub SDK's MoPubReward: the reward a rewarded-video custom event reports when a
// video completes.
package com.mopub.common;

public final class MoPubReward
{
    /** Amount for a reward that carries none. */
    public static final int NO_REWARD_AMOUNT = 0;

    private final boolean success;

    private MoPubReward(boolean success)
    {
        this.success = success;
    }

    /** A successful reward; the stand-in keeps no label or amount (nothing reads them). */
    public static MoPubReward success(String rewardLabel, int amount)
    {
        return new MoPubReward(true);
    }

    public boolean isSuccessful()
    {
        return success;
    }
}
