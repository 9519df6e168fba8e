// Stand-in for the MoPub SDK's MoPubConversionTracker: the app-open report goes to no server here;
// it is only logged.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker
{
    public void reportAppOpen(Context context)
    {
        Log.d("MoPub", "App open reported for " + context.getPackageName());
    }
}
