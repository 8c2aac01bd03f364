package com.selnorix.instore.pointmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnorix.instore.pointmobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 160000;
  public static final String VERSION_NAME = "1.6.0";
}
