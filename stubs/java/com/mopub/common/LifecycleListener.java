// Stand-in for the MoPub SDK's LifecycleListener: the type a rewarded-video custom event may hand
// to MoPub for the activity's lifecycle. The project's custom events only name the type (they
// return null), so it holds no methods.
package com.mopub.common;

public interface LifecycleListener
{
}
