package com.lorlabex.sdk_community;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.sdk_community";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ss";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String BUILD_TIME = "2021.05.17-16:00:33";
}
