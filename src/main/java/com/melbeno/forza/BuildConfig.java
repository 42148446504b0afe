package com.melbeno.forza;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.melbeno.forza";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 92;
    public static final String VERSION_NAME = "3.5.18";
}
