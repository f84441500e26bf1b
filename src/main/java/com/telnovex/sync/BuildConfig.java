package com.telnovex.sync;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telnovex.sync";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.46";
  public static final int VERSION_CODE = 70;
}
