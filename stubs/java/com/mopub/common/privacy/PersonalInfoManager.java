// Stand-in for the MoPub SDK's PersonalInfoManager: keeps the user's consent status in the app's
// SharedPreferences (file "mopub_personal_info", key "consent_status", a ConsentStatus name), so a
// restart keeps it. The consent dialog should be shown while the status is UNKNOWN.
package com.mopub.common.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import com.mopub.common.logging.MoPubLog;

public final class PersonalInfoManager
{
    private static final String PREFERENCES_NAME = "mopub_personal_info";
    private static final String CONSENT_STATUS_KEY = "consent_status";

    private final SharedPreferences preferences;

    public PersonalInfoManager(Context context)
    {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private ConsentStatus getConsentStatus()
    {
        try
        {
            return ConsentStatus.valueOf(preferences.getString(CONSENT_STATUS_KEY, ConsentStatus.UNKNOWN.name()));
        }
        catch (IllegalArgumentException e)
        {
            return ConsentStatus.UNKNOWN;
        }
    }

    private void setConsentStatus(ConsentStatus status)
    {
        MoPubLog.d("Consent status: " + getConsentStatus() + " -> " + status);
        preferences.edit().putString(CONSENT_STATUS_KEY, status.name()).apply();
    }

    public boolean shouldShowConsentDialog()
    {
        return getConsentStatus() == ConsentStatus.UNKNOWN;
    }

    public void grantConsent()
    {
        setConsentStatus(ConsentStatus.EXPLICIT_YES);
    }

    public void revokeConsent()
    {
        setConsentStatus(ConsentStatus.EXPLICIT_NO);
    }
}
