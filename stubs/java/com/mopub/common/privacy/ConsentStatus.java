// Stand-in for the MoPub SDK's ConsentStatus: the user's answer to the consent question.
package com.mopub.common.privacy;

public enum ConsentStatus
{
    UNKNOWN,
    EXPLICIT_YES,
    EXPLICIT_NO
}
