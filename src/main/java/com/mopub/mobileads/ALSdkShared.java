/*
 * Lazily builds one AppLovin SDK instance that all callers share, choosing between two SDK keys by
 * the age-gate COPPA check on the first call that passes a context. Later calls return the cached
 * instance and ignore their context.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.ixmedex.doodlejumpandroid.AgeGateSettings;

public class ALSdkShared
{
    private static final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private static ALSdkShared instance = new ALSdkShared();
    private static AppLovinSdk sdk = null;

    public static ALSdkShared getInstance() {
        return ALSdkShared.instance;
    }

    public AppLovinSdk getSdk(Context act) {
        if (ALSdkShared.sdk == null) {
            // With a null context nothing is created and null is returned, so a later call with a
            // context can still build the SDK.
            if (act != null) {
                if (AgeGateSettings.isCoppaCompliant(act)) {
                    sdk = AppLovinSdk.getInstance("YOUR_APPLOVIN_SDK_KEY_COPPA", settings, act);
                } else {
                    sdk = AppLovinSdk.getInstance("YOUR_APPLOVIN_SDK_KEY", settings, act);
                }
            }
        }

        return ALSdkShared.sdk;
    }
}
