package com.ixmedex.doodlejumpandroid;

/**
 * Marks a custom event that sends its own reward (35); MoPubManager then sends none on dismiss.
 */
public interface MoPubRewardedInterface
{
}
