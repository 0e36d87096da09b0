package com.sylavo.app.appaconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.kps.app.kpslink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KPS_Link";
  public static final int VERSION_CODE = 28000066;
  public static final String VERSION_NAME = "1.4.0";
}
