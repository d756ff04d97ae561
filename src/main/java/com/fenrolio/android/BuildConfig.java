package com.fenrolio.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenrolio.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standardProdX";
  public static final int VERSION_CODE = 10565;
  public static final String VERSION_NAME = "16.0.1";
  // Field from product flavor: standard
  public static final String FLAVOR_pipeline = "standard";
  // Field from product flavor: prod
  public static final String FLAVOR_api = "prod";
  // Field from product flavor: x
  public static final String FLAVOR_extra = "x";
}
