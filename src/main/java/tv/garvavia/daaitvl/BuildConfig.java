package tv.garvavia.daaitvl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tv.garvavia.daaitvl";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22050;
  public static final String VERSION_NAME = "2.2.05.0";
}
