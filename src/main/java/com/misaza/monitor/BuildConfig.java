package com.misaza.monitor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.niguang.party";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.54-niguang-v038";
  public static final int VERSION_CODE = 173;
  public static final String PAIRING_GAME_PACKAGE = "com.netease.party";
  public static final String PAIRING_SHARED_UID = "com.niguang.party.shared";
}
