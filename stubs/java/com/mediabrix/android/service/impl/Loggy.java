// Stand-in for the MediaBrix SDK's Loggy: the SDK's log, of which MediaBrixRewardedVideo calls
// workflow(message); it writes the message to the Android log.
package com.mediabrix.android.service.impl;

import android.util.Log;

public class Loggy
{
    public static void workflow(String message)
    {
        Log.d("MediaBrix", message);
    }
}
