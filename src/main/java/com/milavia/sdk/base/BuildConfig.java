package com.milavia.sdk.base;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.milavia.sdk.base";

  public static final String BUILD_TYPE = "release";

  public static final String BUILD_TIME = "2022.07.14-13:23:23";

  public static final String SDK_VERSION = "1.0.5";
}
