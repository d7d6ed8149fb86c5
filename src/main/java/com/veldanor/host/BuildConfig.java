package com.veldanor.host;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.veldanor.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "official";
  public static final String CHANNEL = "official";
  public static final String API_BASE_URL = "https://api.scoreapp.example";
  public static final String WS_ENDPOINT = "wss://ws.scoreapp.example/v1/stream";
  public static final String WEB_BASE_URL = "https://www.scoreapp.example";
  public static final String PAGES_BASE_URL = "https://pages.scoreapp.example";
  public static final String UPDATE_MANIFEST_URL = "https://pages.scoreapp.example/files/releases/android/official/latest.json";
  public static final String OTA_ROOT_PUBLIC_KEY = "SDt0GGQMaXDLXXWzWZteS7L1NZSF5klu9YiYfqMr0JA=";
  public static final boolean DEMO_MODE = true;
  public static final int VERSION_CODE = 137;
  public static final String VERSION_NAME = "1.0.37";
}
