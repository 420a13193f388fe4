package com.ralsavia.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralsavia.tv";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
}
