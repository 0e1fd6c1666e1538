package com.drateria.sdk.defaultdata;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.drateria.sdk.defaultdata";
  public static final String BUILD_TYPE = "release";
}
