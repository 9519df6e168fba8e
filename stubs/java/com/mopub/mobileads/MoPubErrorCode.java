// Stand-in for the MoPub SDK's MoPubErrorCode: the failure reasons the project's code and custom
// events report, plus ADAPTER_NOT_FOUND, which the stand-in ad server reports when an ad unit's
// custom event class cannot be created.
package com.mopub.mobileads;

public enum MoPubErrorCode
{
    NETWORK_NO_FILL,
    ADAPTER_NOT_FOUND,
    ADAPTER_CONFIGURATION_ERROR,
    INTERNAL_ERROR,
    UNSPECIFIED,
    EXPIRED
}
