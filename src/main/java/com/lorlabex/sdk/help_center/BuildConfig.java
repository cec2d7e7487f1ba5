package com.lorlabex.sdk.help_center;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.sdk.help_center";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "koa";
  public static final String BUILD_TIME = "2022.07.22-16:23:41";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "5c4b7e7e2";
}
