package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.Locale;

public final class Util
{
    /**
     * 0 low (up to mdpi), 1 med (up to hdpi), 2 high.
     */
    public static int getDeviceResolutionLevel(Activity activity)
    {
        int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
            return 0;
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH)
            return 1;
        return 2;
    }

    /**
     * Two-letter language of the default locale, e.g. "en".
     */
    public static String getSystemLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }
}
