package com.quaderio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mobapps.driver.flow";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flow";
  public static final int VERSION_CODE = 118;
  public static final String VERSION_NAME = "2.0.8";
}
