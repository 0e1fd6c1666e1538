package com.drateria.sdk.drateria;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.drateria.sdk.drateria";
  public static final String BUILD_TYPE = "release";
}
