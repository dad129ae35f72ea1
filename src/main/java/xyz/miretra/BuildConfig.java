package xyz.miretra;

/**
 * Automatic build config
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "xyz.miretra.ular";
  public static final String BUILD_TYPE = "ular";
  public static final String VERSION_NAME = "1.0.5";
  public static final int VERSION_CODE = Integer.parseInt("11");

  public static final String ONESIGNAL_APPID = "YOUR_ONESIGNAL_APP_ID";
  public static final String MENU_SERVER_URL = "https://api.appserver.example/inapp/topmenu";
  public static final String RESULT_SERVER_URL = "https://api.appserver.example/inapp/results";
  public static final String SERVER_URL = "https://www.mainsite.example/m/masuk2.php?__hrmz";
  public static final Boolean __DEV__ = Boolean.parseBoolean("false");
}
