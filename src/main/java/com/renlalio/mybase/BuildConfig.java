package com.renlalio.mybase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gardalix.position";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_vivo";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "4.6";
  public static final long versionCreateTime = 1722582412067L;
}
