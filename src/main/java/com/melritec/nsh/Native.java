/*
 * The JNI binding of the native engine. Every call but create takes the engine handle first; a
 * zero handle means no engine runs, and callers then send nothing. The engine calls back into
 * Java through NshView's entry points (mount batches, host calls, text layouts).
 */
package com.melritec.nsh;

final class Native {
  static {
    System.loadLibrary("nsh");
  }

  private Native() {}

  // ─── engine lifetime (NshView) ───────────────────────────────────────────

  /** Starts an engine that calls back into view; returns its handle. */
  static native long create(NshView view);

  static native void destroy(long h);

  /** The granted capabilities as JSON; false when the engine refuses them. */
  static native boolean capabilities(long h, String json);

  /** The bootstrap parameters as a JSON object. */
  static native boolean params(long h, String json);

  /** Runs the bundled app: file names relative to its folder and their contents. */
  static native boolean loadBundle(long h, String[] names, byte[][] files);

  /** Runs a verified package's content. */
  static native boolean runPackage(long h, String appId, int build, byte[] content);

  /** Answers host call number call with a JSON value, or rejects it with a reason. */
  static native void hostReply(long h, int call, String json);

  static native void hostReject(long h, int call, String reason);

  /** A host event with its JSON payload. */
  static native void send(long h, String event, String json);

  /** One display frame; returns outputs like afterBatch. */
  static native float[] frame(long h, long frameTimeNanos);

  // ─── reports from the view tree ──────────────────────────────────────────

  static native boolean keyShortcut(long h, int keyCode, int unicodeChar, int metaState,
    int nativeId, boolean control, boolean repeat, boolean noNode);

  static native boolean keyCancel(long h, int keyCode);

  static native boolean keyUp(long h, int keyCode, int unicodeChar, int sourceText, int metaState,
    int scanCode, int node, boolean capturesAll, boolean keyListens);

  static native boolean keyDown(long h, int keyCode, int unicodeChar, int sourceText,
    int metaState, int scanCode, boolean repeat, boolean noNode, int node, int nativeId,
    boolean control, boolean capturesAll, boolean keyListens);

  static native void pointerInput(long h);

  static native String mediaRedirect(long h, String uri, String scope);

  static native byte[] imageBytes(long h, String uri);

  static native Object imageCacheLookup(long h, String key);

  static native byte[] imageCacheComplete(long h, String key, int status, String[] headerNames,
    byte[] bytes, String[] headerValues);

  static native boolean allowsWebview(long h, String id);

  static native boolean allowsWebMedia(long h, String id);

  /** Slot 0 asks for more frames, then (id bits, kind, value) triples; may be null. */
  static native float[] afterBatch(long h, long frameNonce);

  static native void mouse(long h, int id, int kind, float localX, float localY, float rootX,
    float rootY, int modifiers);

  static native void states(long h, int id, int stateBits);

  static native void event(long h, int id, int event, String value, int scalable, float width,
    float height);

  static native void rootSize(long h, int id, float width, float height, float top, float right,
    float bottom, float left);

  static native boolean hasPan(long h, int id);

  static native void touch(long h, int action, int[] pointerIds, int[] targets, int[] pathLengths,
    int[] paths, float[] samples, boolean[] marked, long uptimeMillis, int blockedGate);

  static native void press(long h, int id, int event, float x, float y, float rootX, float rootY,
    int modifiers, int count);

  static native void paste(long h, int id, String kind, byte[][] bytes, String[] extensions);

  static native void canvasImage(long h, int id, byte[] buffer, int format, String mimeType);

  static native void eventMap(long h, int id, int event, String[] names, Object[] values);

  static native void zoom(long h, int id, float magnification);

  static native float[] scroll(long h, int id, float x, float y, int kind);

  static native void inputScroll(long h, int id, float offsetX, float offsetY, float contentWidth,
    float contentHeight, float viewportHeight);

  static native float[] pull(long h, int id, float value);

  static native float[] scrollEnded(long h, int id);

  static native float[] pan(long h, int id, int state, float x, float y, float translationX,
    float translationY);

  static native float[] transformGesture(long h, int id, boolean pinch, int state, float x,
    float y);

  static native void keepRendered(long h, int[] ids);
}
