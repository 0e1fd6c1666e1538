package com.drateria.sdk.fourf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.drateria.sdk.fourf";
  public static final String BUILD_TYPE = "release";
}
