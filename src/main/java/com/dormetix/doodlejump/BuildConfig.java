package com.dormetix.doodlejump;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
    public final static String APPLICATION_ID = "com.dormetix.doodlejump";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "googleHigh";
    public final static String FLAVOR_assets = "high";
    public final static String FLAVOR_platform = "google";
    public final static int VERSION_CODE = 3910006;
    public final static String VERSION_NAME = "3.10.0";
}
