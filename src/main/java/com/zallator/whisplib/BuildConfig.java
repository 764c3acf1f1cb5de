package com.zallator.whisplib;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "com.zallator.whisplib";
    public static final String BUILD_TYPE = "debug";
}
