// Stand-in for the MoPub SDK's MoPubLog: writes to android.util.Log under the tag "MoPub".
package com.mopub.common.logging;

import android.util.Log;

public final class MoPubLog
{
    private static final String TAG = "MoPub";

    private MoPubLog()
    {
    }

    public static void d(String message)
    {
        Log.d(TAG, message);
    }

    public static void e(String message)
    {
        Log.e(TAG, message);
    }
}
