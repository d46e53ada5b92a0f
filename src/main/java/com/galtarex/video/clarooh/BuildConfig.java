package com.galtarex.video.clarooh;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galtarex.video.claroooh";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.4.6";
  public static final int VERSION_CODE = 100;
  public static final long WORKER_MONITORING_TIME = 60000L;
  public static final int MONITORING_TIME = 60000;
  public static final int PASS_BLOCK = 9514;
}
