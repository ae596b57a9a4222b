package eu.evnotra.androidtv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.evnotra.androidtv.production";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productioneu";
  public static final int VERSION_CODE = 202;
  public static final String VERSION_NAME = "5.11.5";
}
