package com.velmevik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.niceplayer.dev";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "withDecoderExtensionsDev";
  public static final int VERSION_CODE = 2014;
  public static final String VERSION_NAME = "2.0.14";
  public static final boolean FIREBASE_ENABLED = false;
  public static final boolean FOR_DEALER = false;
  public static final boolean IS_DEV_VERSION = true;
  public static final String DEFAUL_OTTID = "7sEVD8SSRd4txE";
  public static final boolean TEST_CHANNELS = false;
  public static final boolean USE_DECODER_EXTENSIONS = true;
  public static final int EXOPLAYER_LOG_LEVEL = 0;
  public static final boolean CACHEDATASINK_LOG = false;
  public static final boolean CM_LOG = false;
  public static final boolean EXOPLAYER_LOG = true;
  public static final boolean I_LOG = false;
  public static final boolean LIB_LOG = true;
  public static final boolean LV_LOG = false;
  public static final boolean OFFLINE_LOG = true;
  public static final boolean OKHTTP_LOG = false;
  public static final boolean SQL_LOG = false;
  public static final boolean TIMESHIFT_ENABLED = true;
  public static final boolean TRANSFER_LOG = false;
  public static final boolean VT_LOG = false;
}
