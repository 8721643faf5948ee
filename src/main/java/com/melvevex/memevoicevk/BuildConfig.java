package com.melvevex.memevoicevk;

/**
 * Build constants of the app (written once; App hands the class to ACRA). Keep in step with
 * src/main/AndroidManifest.xml.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melvevex.memevoicevk";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "2.6";
}
