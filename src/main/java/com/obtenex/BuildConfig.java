package com.obtenex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.crysp.messenger.dev";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cryspDev";
  public static final int VERSION_CODE = 143650;
  public static final String VERSION_NAME = "1.6.5";
  public static final int BRANCH = 1;
  public static final String FLAVOR_cluster = "dev";
  public static final String FLAVOR_code = "crysp";
  public static final boolean ENABLE_EMAIL_PHONE = true;
  public static final boolean ENABLE_SCREENSHOTS = true;
  public static final boolean SHARE_LOGS = true;
  public static final String APP_NAME = "Crysp";
}
