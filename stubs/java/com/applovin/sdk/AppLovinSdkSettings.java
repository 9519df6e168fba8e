// Stand-in for the AppLovin SDK's AppLovinSdkSettings: the settings ALSdkShared hands to
// AppLovinSdk.getInstance; the project sets none of them.
package com.applovin.sdk;

public class AppLovinSdkSettings
{
}
