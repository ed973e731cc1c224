package com.velvivo.booming;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvivo.booming";
  public static final String BUILD_TYPE = "release";
  public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";
  public static final String REDIRECT_URL = "ibooming://oauthresponse";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "1.3.1";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
