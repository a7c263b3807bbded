package de.telrotra.mv.tcmv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.telrotra.mv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PROD";
  public static final int VERSION_CODE = 10122;
  public static final String VERSION_NAME = "5.4.1";
}
