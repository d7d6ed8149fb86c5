/*
 * Stands in for the native NSH engine behind Native (its JNI binding): the engine is not part of
 * this project. Each create hands out a new non-zero handle; the stand-in records what the host
 * hands the engine (capabilities, params, bundle files, package, events, host-call answers, node
 * events) so tests and the launcher can look, and answers every other call with what lets the Java
 * side go on (no outputs, keys not consumed, no pan, media passed through). Tests and the launcher
 * play the engine's own side by calling NshView's entry points (mount, hostCall). No engine library
 * is loaded: under Robolectric, Native's static initializer does not load one.
 */
package com.melritec.nsh;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative {
  private static long nextHandle = 1;
  /** The running engine's handle (0 when none) and the view it calls back into. */
  public static long handle;
  public static NshView view;
  public static String capabilities, params;
  /** The bundled app's files by relative name. */
  public static final Map<String, byte[]> bundle = new LinkedHashMap<>();
  public static String appId;
  public static int build;
  public static byte[] content;
  /** Host events as "name json". */
  public static final List<String> sent = new ArrayList<>();
  /** Host-call answers as "call resolve json" or "call reject reason". */
  public static final List<String> replies = new ArrayList<>();
  /** Node events as "id event" (plus " value" when one is given). */
  public static final List<String> events = new ArrayList<>();
  /** What allowsWebview and allowsWebMedia answer. */
  public static boolean allowsWeb = true;

  /** Forgets every run; tests call it first. */
  public static void reset() {
    handle = 0;
    view = null;
    capabilities = params = appId = null;
    build = 0;
    content = null;
    bundle.clear();
    sent.clear();
    replies.clear();
    events.clear();
    allowsWeb = true;
  }

  @Implementation
  protected static long create(NshView host) {
    view = host;
    bundle.clear();
    appId = null;
    content = null;
    return handle = nextHandle++;
  }

  @Implementation
  protected static void destroy(long h) {
    if (h == handle) handle = 0;
  }

  @Implementation
  protected static boolean capabilities(long h, String json) {
    capabilities = json;
    return true;
  }

  @Implementation
  protected static boolean params(long h, String json) {
    params = json;
    return true;
  }

  @Implementation
  protected static boolean loadBundle(long h, String[] names, byte[][] files) {
    for (int i = 0; i < names.length; i++) bundle.put(names[i], files[i]);
    return true;
  }

  @Implementation
  protected static boolean runPackage(long h, String id, int number, byte[] bytes) {
    appId = id;
    build = number;
    content = bytes;
    return true;
  }

  @Implementation
  protected static void hostReply(long h, int call, String json) {
    replies.add(call + " resolve " + json);
  }

  @Implementation
  protected static void hostReject(long h, int call, String reason) {
    replies.add(call + " reject " + reason);
  }

  @Implementation
  protected static void send(long h, String event, String json) {
    sent.add(event + " " + json);
  }

  @Implementation
  protected static float[] frame(long h, long frameTimeNanos) {
    return null;
  }

  @Implementation
  protected static boolean keyShortcut(long h, int keyCode, int unicodeChar, int metaState,
    int nativeId, boolean control, boolean repeat, boolean noNode) {
    return false;
  }

  @Implementation
  protected static boolean keyCancel(long h, int keyCode) {
    return false;
  }

  @Implementation
  protected static boolean keyUp(long h, int keyCode, int unicodeChar, int sourceText,
    int metaState, int scanCode, int node, boolean capturesAll, boolean keyListens) {
    return false;
  }

  @Implementation
  protected static boolean keyDown(long h, int keyCode, int unicodeChar, int sourceText,
    int metaState, int scanCode, boolean repeat, boolean noNode, int node, int nativeId,
    boolean control, boolean capturesAll, boolean keyListens) {
    return false;
  }

  @Implementation
  protected static String mediaRedirect(long h, String uri, String scope) {
    return uri;
  }

  @Implementation
  protected static byte[] imageCacheComplete(long h, String key, int status,
    String[] headerNames, byte[] bytes, String[] headerValues) {
    return bytes;
  }

  @Implementation
  protected static boolean allowsWebview(long h, String id) {
    return allowsWeb;
  }

  @Implementation
  protected static boolean allowsWebMedia(long h, String id) {
    return allowsWeb;
  }

  @Implementation
  protected static void event(long h, int id, int event, String value, int scalable,
    float width, float height) {
    events.add(id + " " + event + (value == null ? "" : " " + value));
  }

  @Implementation
  protected static void eventMap(long h, int id, int event, String[] names, Object[] values) {
    events.add(id + " " + event);
  }
}
