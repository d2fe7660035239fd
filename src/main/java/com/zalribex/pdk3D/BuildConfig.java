package com.zalribex.pdk3D;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zalribex.pdk3D";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4135001;
  public static final String VERSION_NAME = "4.135.1";
}
