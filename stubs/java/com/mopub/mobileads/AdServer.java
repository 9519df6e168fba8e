// Part of the MoPub SDK stand-in (no counterpart in the SDK): the ad server. MoPub's ad server is
// not rebuilt; an ad unit's answer comes from settings (Java system properties):
//   mopub.<adUnitId>.class  - class name of the ad unit's custom event (CustomEventInterstitial for
//                             MoPubInterstitial, CustomEventRewardedVideo for rewarded videos; for
//                             MoPubView any value counts as a filled banner)
//   mopub.<adUnitId>.<key>  - server extras handed to the custom event (key "class" excluded)
// An ad unit without a class gets no fill (NETWORK_NO_FILL). Answers arrive on the main looper.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

final class AdServer
{
    private static final String PREFIX = "mopub.";
    private static final String CLASS_KEY = "class";

    private AdServer()
    {
    }

    /** @return the configured custom event class name, or null for no fill. */
    static String getCustomEventClassName(String adUnitId)
    {
        String className = System.getProperty(PREFIX + adUnitId + "." + CLASS_KEY);
        return (className == null || className.trim().isEmpty()) ? null : className.trim();
    }

    static Map<String, String> getServerExtras(String adUnitId)
    {
        String prefix = PREFIX + adUnitId + ".";
        Map<String, String> extras = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith(prefix) && !name.equals(prefix + CLASS_KEY))
            {
                extras.put(name.substring(prefix.length()), System.getProperty(name));
            }
        }
        return extras;
    }

    /** Creates the custom event by its public no-argument constructor. */
    static <T> T createCustomEvent(String className, Class<T> type) throws Exception
    {
        Class<?> eventClass = Class.forName(className, true, AdServer.class.getClassLoader());
        return type.cast(eventClass.getConstructor().newInstance());
    }

    /** Runs the server's answer on the main looper, after the caller returns. */
    static void answer(Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
