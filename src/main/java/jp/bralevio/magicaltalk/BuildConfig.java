package jp.bralevio.magicaltalk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.bralevio.magicaltalk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1900;
  public static final String VERSION_NAME = "1.0.9";
  public static final Integer APP_VERSION_CODE = 1900;
  public static final String APP_VERSION_NAME = "1.0.9";
  public static final String GIT_HASH = "c81bbf5491196329daf19c12b704c806655b6c91";
}
