package com.melritec.nsh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Touches and presses from the NshView to the engine; also the helpers of the interaction tests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PressTest.Engine.class)
public class PressTest {
  /** The engine stand-in, also recording touches, presses, state bits, keys and event maps. */
  @Implements(value = Native.class, isInAndroidSdk = false)
  public static class Engine extends ShadowNative {
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void touch(long h, int action, int[] pointers, int[] targets, int[] pathLengths,
      int[] paths, float[] samples, boolean[] marked, long uptime, int gate) {
      calls.add("touch " + action + " " + targets[0] + " " + Arrays.toString(paths));
    }

    @Implementation
    protected static void press(long h, int id, int event, float x, float y, float rootX, float rootY, int modifiers, int one) {
      calls.add(id + " press " + event);
    }

    @Implementation
    protected static void states(long h, int id, int bits) {
      calls.add(id + " states " + bits);
    }

    /** A captured key is the engine's; any other is left to Android. */
    @Implementation
    protected static boolean keyDown(long h, int keyCode, int unicodeChar, int sourceText, int metaState,
      int scanCode, boolean repeat, boolean noNode, int node, int nativeId, boolean control,
      boolean capturesAll, boolean keyListens) {
      calls.add("key " + keyCode + " " + node + (capturesAll ? " captured" : ""));
      return capturesAll;
    }

    @Implementation
    protected static void eventMap(long h, int id, int event, String[] names, Object[] values) {
      StringBuilder line = new StringBuilder(id + " " + event);
      for (int i = 0; i < names.length; i++) line.append(' ').append(names[i]).append('=').append(values[i]);
      calls.add(line.toString());
    }
  }

  /** A mount batch: Integers as little-endian ints, Floats as floats, arrays flattened. */
  static byte[] batch(Object... fields) {
    ByteBuffer buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    put(buffer, fields);
    return Arrays.copyOf(buffer.array(), buffer.position());
  }

  private static void put(ByteBuffer buffer, Object[] fields) {
    for (Object field : fields) {
      if (field instanceof Object[]) put(buffer, (Object[]) field);
      else if (field instanceof Float) buffer.putFloat((Float) field);
      else buffer.putInt((Integer) field);
    }
  }

  /** CREATE a box, INSERT it under parent and FRAME it (dp). */
  static Object[] box(int id, int parent, float x, float y, float w, float h) {
    return new Object[]{0, id, 0, 1, parent, id, -1, 4, id, x, y, w, h};
  }

  /** EVENTS: the low and high 64-bit masks as int pairs. */
  static Object[] events(int id, long low, long high) {
    return new Object[]{7, id, (int) low, (int) (low >>> 32), (int) high, (int) (high >>> 32)};
  }

  /** VIEW_PROPS with no accessibility, slop or ripple: long press, selectable, key capture and focus. */
  static Object[] props(int id, float longPressMs, boolean selectable, int[] capture, int focus) {
    Object[] captured = capture == null ? new Object[]{0}
      : new Object[]{2, capture.length / 2, Arrays.stream(capture).boxed().toArray()};
    return new Object[]{19, id, 0, 0f, 0f, 0f, 0f, 0, -1, -1, 0, 0, 0, 0, 0, 0, -1, -1,
      longPressMs, 0, 0, selectable ? 1 : 0, 0, 0, captured, focus, -1};
  }

  /** An NshView in an activity's window, running the bundled app on the engine stand-in. */
  static NshView host() {
    ShadowNative.reset();
    Engine.calls.clear();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NshView view = new NshView(activity);
    activity.setContentView(view);
    assertTrue(view.loadAssetBundle("nsh"));
    idle(0);
    return view;
  }

  static void idle(long millis) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  private NshView view;

  @Before
  public void start() {
    view = host();
  }

  @Test
  public void aTouchOnANodeWithListenersReachesTheEngine() {
    // Box 2 (0, 0, 100 x 100 dp) listens for touches (event 39); its child 3 does not.
    view.mount(batch(box(2, 1, 0f, 0f, 100f, 100f), box(3, 2, 0f, 0f, 50f, 50f),
      events(2, 1L << 39, 0)), new Object[0], 1);
    touch(view, MotionEvent.ACTION_DOWN, 10, 10);
    touch(view, MotionEvent.ACTION_UP, 10, 10);
    // The target is the node hit, the path only the listening nodes above it.
    assertEquals(List.of("touch 0 3 [2]", "touch 2 3 []"), Engine.calls);
  }

  @Test
  public void aTapAndALongPressReachTheEngineWithPressFeedback() {
    // Box 2 wants taps (0) and long presses (1) after 300 ms, and hears its pressed state.
    view.mount(batch(box(2, 1, 0f, 0f, 100f, 100f), events(2, 3, 0), props(2, 300f, false, null, -1),
      27, 2, Mounter.STATE_PRESSED), new Object[0], 1);
    touch(view, MotionEvent.ACTION_DOWN, 50, 50);
    idle(350);
    touch(view, MotionEvent.ACTION_UP, 50, 50);
    // A long press sends no tap when the finger lifts.
    assertEquals(List.of("2 states 1", "2 press 1", "2 states 0"), Engine.calls);
    Engine.calls.clear();
    touch(view, MotionEvent.ACTION_DOWN, 50, 50);
    touch(view, MotionEvent.ACTION_UP, 50, 50);
    assertEquals(List.of("2 states 1", "2 states 0", "2 press 0"), Engine.calls);
  }

  @Test
  public void aNodeWithFeedbackOnlyShowsItsPressedState() {
    // Box 2 only tracks its pressed state: TouchTracker drives a feedback-only Pressable.
    view.mount(batch(box(2, 1, 0f, 0f, 100f, 100f), 27, 2, Mounter.STATE_PRESSED), new Object[0], 1);
    touch(view, MotionEvent.ACTION_DOWN, 50, 50);
    touch(view, MotionEvent.ACTION_UP, 50, 50);
    assertEquals(List.of("2 states 1", "2 states 0"), Engine.calls);
    // Deleted and created again under the same id, untracked: the new box's press is not sent.
    view.mount(batch(2, 2, 3, 2, box(2, 1, 0f, 0f, 100f, 100f)), new Object[0], 2);
    Engine.calls.clear();
    touch(view, MotionEvent.ACTION_DOWN, 50, 50);
    touch(view, MotionEvent.ACTION_UP, 50, 50);
    assertEquals(List.of(), Engine.calls);
  }
}
