package com.melrerix.app;

/** The app's version, as the Android build would generate it; HybridJSInterface reads it by reflection. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.melrerix.app";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
