package com.ixtabex.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.consumer.ixtabex";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "consumer";
    public static final int VERSION_CODE = 2019082116;
    public static final String VERSION_NAME = "2.1.16";
    public static final String APP_NAME = "iBac Consumer";
    public static final boolean IS_TWENTYFIRST = false;
    public static final boolean IS_PRO = false;
}
