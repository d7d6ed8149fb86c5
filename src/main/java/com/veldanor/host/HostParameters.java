/*
 * Builds an insertion-ordered map of shell parameters and can then add online-mode endpoint URLs
 * to that same map. Null or blank endpoints fall back to the DEFAULT_ constants. A separate helper
 * formats a slash-separated client header string. Call initial first and pass its map to
 * applyOnlineRuntime, which mutates it in place.
 */
package com.veldanor.host;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HostParameters {
  public static final String DEFAULT_API_BASE_URL = "https://api.scoreapp.example";
  public static final String DEFAULT_WS_ENDPOINT = "wss://ws.scoreapp.example/v1/stream";
  public static final String DEFAULT_WEB_BASE_URL = "https://www.scoreapp.example";
  public static final String DEFAULT_PAGES_BASE_URL = "https://pages.scoreapp.example";

  private HostParameters() {}

  /**
   * LinkedHashMap keeps these keys in the order put, with deviceId starting empty and consented
   * false.
   */
  public static Map<String, Object> initial(String versionName, int versionCode, String channel) {
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("bridgeVersion", 2);
    params.put("platform", "android");
    params.put("shellVersion", versionName);
    params.put("shellBuild", versionCode);
    params.put("channel", channel);
    params.put("deviceId", "");
    params.put("consented", false);
    return params;
  }

  /**
   * Returns the map it was given, so keys added here follow the initial ones; calling twice
   * overwrites the same keys.
   */
  public static Map<String, Object> applyOnlineRuntime(
      Map<String, Object> params,
      String apiBaseUrl,
      String wsEndpoint,
      String webBaseUrl,
      String pagesBaseUrl) {
    params.put("onlineMode", true);
    params.put("apiBaseUrl", nonBlankOrDefault(apiBaseUrl, DEFAULT_API_BASE_URL));
    params.put("wsEndpoint", nonBlankOrDefault(wsEndpoint, DEFAULT_WS_ENDPOINT));
    params.put("webBaseUrl", nonBlankOrDefault(webBaseUrl, DEFAULT_WEB_BASE_URL));
    params.put("pagesBaseUrl", nonBlankOrDefault(pagesBaseUrl, DEFAULT_PAGES_BASE_URL));
    return params;
  }

  /**
   * Example: null version, build 0 and empty channel yield "android/1.0.0/1/official"; negative
   * builds also clamp to 1.
   */
  public static String clientHeader(String versionName, int versionCode, String channel) {
    String safeVersion = versionName == null || versionName.isEmpty() ? "1.0.0" : versionName;
    String safeChannel = channel == null || channel.isEmpty() ? "official" : channel;
    int safeBuild = Math.max(1, versionCode);
    return "android/" + safeVersion + "/" + safeBuild + "/" + safeChannel;
  }

  /**
   * Trims first, so "  " gives the default and " x " gives "x".
   */
  private static String nonBlankOrDefault(String candidate, String defaultValue) {
    if (candidate == null) return defaultValue;
    String trimmed = candidate.trim();
    return trimmed.isEmpty() ? defaultValue : trimmed;
  }
}
