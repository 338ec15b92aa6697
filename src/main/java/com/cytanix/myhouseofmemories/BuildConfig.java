package com.cytanix.myhouseofmemories;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cytanix.myhouseofmemories";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 754;
  public static final String VERSION_NAME = "7.0.12";
}
