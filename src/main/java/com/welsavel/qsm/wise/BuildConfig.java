package com.welsavel.qsm.wise;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.valueOf("false");
  public static final String APPLICATION_ID = "com.obbedor.wise.seller";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zhsmpro";
  public static final int VERSION_CODE = 490;
  public static final String VERSION_NAME = "9.9.0";
  public static final boolean LOG_DEBUG = true;
  public static final int PRODUCT_TYPE = 0;
}
