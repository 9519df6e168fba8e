// Stand-in for the MoPub SDK's MoPubReward: the reward a rewarded-video custom event reports when a
// video completes.
package com.mopub.common;

public final class MoPubReward
{
    /** Amount for a reward that carries none. */
    public static final int NO_REWARD_AMOUNT = 0;

    private final boolean success;
    private final String label;
    private final int amount;

    private MoPubReward(boolean success, String label, int amount)
    {
        this.success = success;
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String rewardLabel, int amount)
    {
        return new MoPubReward(true, rewardLabel, amount);
    }

    public boolean isSuccessful()
    {
        return success;
    }

    @Override
    public String toString()
    {
        return "MoPubReward(" + success + ", " + label + ", " + amount + ")";
    }
}
