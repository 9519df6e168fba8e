/*
 * Persists a single long in a private SharedPreferences file and derives an age from it. setAge
 * stores the value, isTriggered reports whether one is stored, and reset removes it.
 * getCurrentAgeInYears treats the stored value as a millisecond timestamp and counts whole 365-day
 * years up to now, and isCoppaCompliant compares that count with 13. Every accessor catches and
 * logs exceptions instead of throwing.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

public class AgeGateSettings {

    static private final String AGE_GATE_KEY = "DJ_AGE_GATE_KEY";
    static private final String AGE_GATE_FILE_NAME = "DJ_AGE_GATE";
    static private final int AGE_COPPA_COMPLIANT = 13;

    static public void setAge(Context context, long age) {
        try {
            // apply() writes asynchronously, so a failure to persist later is not reported to this
            // catch.
            context.getSharedPreferences(AGE_GATE_FILE_NAME, Context.MODE_PRIVATE).edit().putLong(AGE_GATE_KEY, age).apply();
        } catch (Exception ex) {
            // deal with unlikely, but possible errors
            Log.e("DoodleJump", "Error setting age in Age Gate:\n" + ex.getMessage());
        }
    }

    static public long getAge(Context context) {
        long result = 0;
        try {
            // Yields -1 when nothing is stored; if an exception is caught the method returns 0
            // instead.
            result = context.getSharedPreferences(AGE_GATE_FILE_NAME, Context.MODE_PRIVATE).getLong(AGE_GATE_KEY, -1);
        } catch (Exception ex) {
            // deal with unlikely, but possible errors
            Log.e("DoodleJump", "Error getting age in Age Gate:\n" + ex.getMessage());
        }
        return result;
    }

    static public boolean isTriggered(Context context) {
        boolean result = false;
        try {
            // The -1 default marks a missing value, so a stored value of exactly -1 also counts as
            // not triggered.
            result = context.getSharedPreferences(AGE_GATE_FILE_NAME, Context.MODE_PRIVATE).getLong(AGE_GATE_KEY, -1) != -1;
        } catch (Exception ex) {
            // deal with unlikely, but possible errors
            Log.d("DoodleJump", "Error seeing if Age Gate has been triggered:\n" + ex.getMessage());
        }
        return result;
    }

    static public void reset(Context context) {
        try {
            context.getSharedPreferences(AGE_GATE_FILE_NAME, Context.MODE_PRIVATE).edit().remove(AGE_GATE_KEY).apply();
        } catch (Exception ex) {
            // deal with unlikely, but possible errors
            Log.d("DoodleJump", "Error resetting Age Gate:\n" + ex.getMessage());
        }
    }

    static public int getCurrentAgeInYears(Context context) {
        int result = 0;
        if (isTriggered(context)) {
            long previousDate = getAge(context);
            long curDate = Calendar.getInstance().getTime().getTime();
            // Both millisecond values are cut to whole seconds before subtracting, and dividing by
            // 31,536,000 seconds (365 days) gives whole years, so a value stored 20 × 365 days ago
            // yields 20.
            long timeDiff = curDate / 1000 - previousDate / 1000;
            int ageInYears = Math.round(timeDiff) / (365 * 24 * 60 * 60);
            // A stored time in the future gives a negative count, which leaves the result at 0.
            if (ageInYears >= 0) {
                result = ageInYears;
            }
        }
        return result;
    }

    static public boolean isCoppaCompliant(Context context) {
        // Returns false when nothing is stored, because the age then stays 0.
        return getCurrentAgeInYears(context) >= AGE_COPPA_COMPLIANT;
    }

}
