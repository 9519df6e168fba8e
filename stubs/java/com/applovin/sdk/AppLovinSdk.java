// Stand-in for the AppLovin SDK's AppLovinSdk: ALSdkShared gets the SDK instance for an SDK key
// with getInstance(key, settings, context), one instance per key; MoPubManager reads the public
// static VERSION by reflection for its keywords. No ad service is behind it.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk
{
    public static final String VERSION = "1.0.0";

    private static final Map<String, AppLovinSdk> instances = new HashMap<String, AppLovinSdk>();

    private AppLovinSdk()
    {
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context)
    {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null)
        {
            sdk = new AppLovinSdk();
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }
}
