package io.sellanor.sellanor;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String FORCED_UPDATE_MANIFEST_URL = "https://drive.google.com/file/d/EXAMPLE_UPDATE_MANIFEST_FILE_ID/view?usp=sharing";

  public static final String GOOGLE_DRIVE_REMOTE_CONFIG_URL = "https://drive.google.com/file/d/EXAMPLE_REMOTE_CONFIG_FILE_ID/view?usp=sharing";

  public static final String APPLICATION_ID = "io.sellanor.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 6;

  public static final String VERSION_NAME = "1.3.3.1";
}
