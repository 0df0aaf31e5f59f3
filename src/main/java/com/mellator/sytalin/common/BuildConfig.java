package com.mellator.sytalin.common;

/**
 * The build's constants, as a Gradle build would generate them. This build carries no SDK key, so
 * the device registration (the SDK's licence check) is refused.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mellator.sytalin.common";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
