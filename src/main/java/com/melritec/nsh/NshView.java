/*
 * The embeddable view that hosts one run of the native engine. It owns the Mounter for its window
 * (node 1 is its only child), feeds it touches, keys, size, insets, density and frames, and keeps
 * the host side of the engine: capabilities and params handed to each run, the bundled app or a
 * verified package, bridge handlers for the engine's host calls and events sent to it. The engine
 * calls back through mount, hostCall and textLayout. Starting a new run tears the previous one
 * down and builds a fresh Mounter.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.text.Layout;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NshView extends FrameLayout {
  /** A bridge call handler: gets the call's JSON value and answers through reply. */
  public interface Handler {
    void handle(Object payload, Reply reply);
  }

  /** Watches the scroll mounted under a key. */
  public interface ScrollWatcher {
    void onAttached(NshScrollHandle scroll);

    void onDetached();
  }

  /** The answer port of one host call; only the first answer counts, and only for its run. */
  public final class Reply {
    private final long engine;
    private final int call;
    private boolean answered;

    Reply(long engine, int call) {
      this.engine = engine;
      this.call = call;
    }

    public void resolve(Object value) {
      if (open()) Native.hostReply(engine, call, json(value));
    }

    public void reject(String reason) {
      if (open()) Native.hostReject(engine, call, reason);
    }

    private boolean open() {
      if (answered || engine != handle) return false;
      answered = true;
      return true;
    }
  }

  /** The engine handle; 0 while no engine runs. */
  long handle;
  Mounter mounter;
  private final Images images;
  private TouchTracker touches;
  private KeyDispatch keys;
  private final HashMap<String, Handler> handlers = new HashMap<>();
  /** Scroll watchers by key, handed to every run's Mounter. */
  private final HashMap<String, ScrollWatcher> scrollWatchers = new HashMap<>();
  private String capabilities = "{}";
  private String params = "{}";
  private boolean backHandling;
  // Set once a run has started, so the next run gets a fresh Mounter.
  private boolean ran;
  private boolean framePosted;
  // Safe-area insets in dp, and the keyboard's top on screen in pixels (MAX_VALUE when hidden).
  private float safeTop, safeRight, safeBottom, safeLeft;
  private int keyboardTop = Integer.MAX_VALUE;

  private final Choreographer.FrameCallback frame = frameTimeNanos -> {
    framePosted = false;
    if (handle != 0) mounter.outputs(Native.frame(handle, frameTimeNanos));
  };

  public NshView(Context context) {
    super(context);
    // The host takes focus when nothing inside it holds it, so keys and back reach it.
    setFocusable(true);
    setFocusableInTouchMode(true);
    images = new Images(context);
    attachMounter();
    // Keyboard-curve animations follow the keyboard's own motion (API 30 and later).
    if (Build.VERSION.SDK_INT >= 30) setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(
      WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
        @Override
        public WindowInsetsAnimation.Bounds onStart(
          WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds) {
          if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0)
            mounter.keyboardMotion(animation.getInterpolator(), animation.getDurationMillis());
          return bounds;
        }

        @Override
        public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
          return insets;
        }
      });
  }

  private void attachMounter() {
    mounter = new Mounter(this, images);
    touches = new TouchTracker(mounter, this);
    mounter.touchTrackers.add(touches);
    keys = new KeyDispatch(mounter, mounter.root, 1);
    addView(mounter.root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    for (Map.Entry<String, ScrollWatcher> watch : scrollWatchers.entrySet()) {
      mounter.watchScroll(watch.getKey(), watch.getValue());
    }
  }

  // ─── host API ────────────────────────────────────────────────────────────

  /** Capabilities (JSON) for this and later runs; false when the engine refuses them. */
  public boolean setGrantedCapabilities(String json) {
    capabilities = json;
    return handle == 0 || Native.capabilities(handle, json);
  }

  /** Bootstrap parameters for this and later runs. */
  public boolean setParams(Map<String, ?> values) {
    params = new JSONObject(values).toString();
    return handle == 0 || Native.params(handle, params);
  }

  /** Runs the app bundled in the assets folder dir. */
  public boolean loadAssetBundle(String dir) {
    ArrayList<String> names = new ArrayList<>();
    ArrayList<byte[]> files = new ArrayList<>();
    try {
      readAssets(getContext().getAssets(), dir, "", names, files);
    } catch (IOException e) {
      return false;
    }
    if (names.isEmpty() || !start()) return false;
    if (Native.loadBundle(handle, names.toArray(new String[0]), files.toArray(new byte[0][])))
      return true;
    stop();
    return false;
  }

  /** Runs a verified package; the view owns it from here and closes it. */
  public boolean runPackage(NshPackage pkg) {
    try {
      byte[] content = pkg.content;
      if (content == null || !start()) return false;
      if (Native.runPackage(handle, pkg.appId, pkg.build, content)) return true;
      stop();
      return false;
    } finally {
      pkg.close();
    }
  }

  /** Registers the handler for the engine's host call name. */
  public void handle(String name, Handler handler) {
    handlers.put(name, handler);
  }

  /** Sends a host event to the running engine; dropped while none runs. */
  public void send(String event, Object payload) {
    if (handle != 0) Native.send(handle, event, json(payload));
  }

  /** Watches the scroll keyed key in this run and the next ones; null stops watching it. */
  public void watchScroll(String key, ScrollWatcher watcher) {
    if (watcher == null) scrollWatchers.remove(key);
    else scrollWatchers.put(key, watcher);
    mounter.watchScroll(key, watcher);
  }

  /** Ends the run and releases what the view tree holds. */
  public void destroy() {
    stop();
    handlers.clear();
  }

  // ─── engine lifetime ─────────────────────────────────────────────────────

  /** Starts a new engine run with the current capabilities and params. */
  private boolean start() {
    if (ran) {
      stop();
      removeView(mounter.root);
      attachMounter();
    }
    ran = true;
    handle = Native.create(this);
    if (handle == 0) return false;
    if (!Native.capabilities(handle, capabilities) || !Native.params(handle, params)) {
      stop();
      return false;
    }
    reportSize();
    return true;
  }

  private void stop() {
    Choreographer.getInstance().removeFrameCallback(frame);
    framePosted = false;
    if (handle != 0) {
      // Open touches end as cancels while the engine still runs.
      mounter.cancelTouches();
      Native.destroy(handle);
      handle = 0;
    }
    mounter.cancelAnimations();
    mounter.destroyComponents();
    backHandling = false;
  }

  // ─── engine entry points ─────────────────────────────────────────────────

  /** A mount batch from the engine. */
  void mount(byte[] buffer, Object[] strings, long frameNonce) {
    mounter.apply(buffer, strings, frameNonce);
  }

  /** Host call number call from the engine: name and its JSON payload. */
  void hostCall(int call, String name, String payload) {
    Reply reply = new Reply(handle, call);
    Handler handler = handlers.get(name);
    if (handler == null) {
      reply.reject("E_UNSUPPORTED: " + name);
      return;
    }
    Object value;
    try {
      value = payload == null ? null : new JSONTokener(payload).nextValue();
    } catch (JSONException e) {
      reply.reject("E_INVALID: " + e.getMessage());
      return;
    }
    handler.handle(value, reply);
  }

  /**
   * A text layout the engine asks for (see TextLayouts.build); the engine reads its size and hands
   * it back in a later batch's strings.
   */
  Layout textLayout(
    String text, int[] runs, float maxWidth, int align, int maxLines, float lineHeight) {
    return TextLayouts.build(text, runs, maxWidth, align, maxLines, lineHeight, mounter.density);
  }

  // ─── what the Mounter reads of its host ──────────────────────────────────

  float safeTop() {
    return safeTop;
  }

  float safeRight() {
    return safeRight;
  }

  float safeBottom() {
    return safeBottom;
  }

  float safeLeft() {
    return safeLeft;
  }

  void setBackHandling(boolean wanted) {
    backHandling = wanted;
  }

  void requestFrames() {
    if (framePosted || handle == 0) return;
    framePosted = true;
    Choreographer.getInstance().postFrameCallback(frame);
  }

  void exitApp() {
    Activity activity = SystemUi.activity(getContext());
    if (activity != null) activity.finish();
  }

  // ─── input, size and insets ──────────────────────────────────────────────

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    MotionEvent seen = mounter.keyboardTap(event);
    boolean tracked = touches.onTouch(seen);
    boolean handled = super.dispatchTouchEvent(seen);
    if (seen != event) seen.recycle();
    return tracked || handled;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (keys.dispatchKeyEvent(event)) return true;
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backHandling) {
      // The down is taken so the platform does not go back; the up goes to the Mounter.
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) mounter.handleBack();
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyShortcutEvent(KeyEvent event) {
    return keys.dispatchKeyShortcutEvent(event) || super.dispatchKeyShortcutEvent(event);
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!hasWindowFocus) keys.focusLost();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    reportSize();
  }

  @Override
  protected void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    mounter.setDensity(getResources().getDisplayMetrics().density);
    reportSize();
  }

  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    float[] safe = safeArea(insets, mounter.density);
    safeTop = safe[0];
    safeRight = safe[1];
    safeBottom = safe[2];
    safeLeft = safe[3];
    // The keyboard's top on screen: the window's bottom less the keyboard's height.
    int ime = Build.VERSION.SDK_INT >= 30 ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
    int[] location = new int[2];
    getLocationOnScreen(location);
    int top = ime > 0 ? location[1] + getHeight() - ime : Integer.MAX_VALUE;
    if (top != keyboardTop) {
      keyboardTop = top;
      mounter.keyboard(top);
    }
    reportSize();
    if (handle != 0) mounter.reportAllScreenInsets();
    return super.onApplyWindowInsets(insets);
  }

  /** The bars' and cutout's insets in dp: top, right, bottom, left; before API 30 the system window's. */
  static float[] safeArea(WindowInsets insets, float density) {
    if (Build.VERSION.SDK_INT < 30) {
      return new float[] {insets.getSystemWindowInsetTop() / density, insets.getSystemWindowInsetRight() / density,
        insets.getSystemWindowInsetBottom() / density, insets.getSystemWindowInsetLeft() / density};
    }
    Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
    return new float[] {safe.top / density, safe.right / density, safe.bottom / density, safe.left / density};
  }

  /** The root's size and safe area in dp, once an engine runs and the view has a size. */
  private void reportSize() {
    if (handle == 0 || getWidth() == 0) return;
    float density = mounter.density;
    mounter.rootSize(1, getWidth() / density, getHeight() / density,
      safeTop, safeRight, safeBottom, safeLeft);
  }

  // ─── helpers ─────────────────────────────────────────────────────────────

  /** The rest of a stream (InputStream.readAllBytes is API 33). */
  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toByteArray();
  }

  /** Every file under dir, by path relative to it. */
  private static void readAssets(AssetManager assets, String dir, String prefix,
    ArrayList<String> names, ArrayList<byte[]> files) throws IOException {
    for (String name : assets.list(dir)) {
      String path = dir + "/" + name;
      String[] inner = assets.list(path);
      if (inner != null && inner.length > 0) {
        readAssets(assets, path, prefix + name + "/", names, files);
        continue;
      }
      try (InputStream in = assets.open(path)) {
        files.add(readAll(in));
        names.add(prefix + name);
      }
    }
  }

  /** A value as JSON text: maps and lists become objects and arrays. */
  private static String json(Object value) {
    if (value == null) return "null";
    if (value instanceof String) return JSONObject.quote((String) value);
    return String.valueOf(JSONObject.wrap(value));
  }
}
