package com.syvaro.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fyroplayer.pro";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "website";
    public static final int VERSION_CODE = 72;
    public static final String VERSION_NAME = "1.7.9";
}
