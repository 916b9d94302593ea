package ru.fenlalio.myposoid_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.fenlalio.myposoid_android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "x86";
  public static final int VERSION_CODE = 20034004;
  public static final String VERSION_NAME = "2.0.34";
  public static final String MYPOS_UPDATE_URL = "https://files.example/myposoid-android/prod/";
}
