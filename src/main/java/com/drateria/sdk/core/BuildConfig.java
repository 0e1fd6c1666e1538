package com.drateria.sdk.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.drateria.sdk.core";
  public static final String BUILD_TYPE = "release";
  public static final String LICENSING_BASE_URL = "https://licensing.example/";
}
