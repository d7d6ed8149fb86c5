package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** Box nodes mounted by engine batches, at density 2 (xhdpi). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = BoxTest.Engine.class)
public class BoxTest {
  /** The engine stand-in, also recording presses and gestures as "id kind state". */
  @Implements(value = Native.class, isInAndroidSdk = false)
  public static class Engine extends ShadowNative {
    static final List<String> calls = new ArrayList<>();
    static int panNode;

    @Implementation
    protected static void press(long h, int id, int event, float x, float y, float rootX, float rootY, int modifiers, int count) {
      calls.add(id + " press " + event);
    }

    @Implementation
    protected static boolean hasPan(long h, int id) {
      return id == panNode;
    }

    @Implementation
    protected static float[] pan(long h, int id, int state, float x, float y, float tx, float ty) {
      calls.add(id + " pan " + state + " " + tx);
      return null;
    }
  }

  NshView view;

  @Before
  public void start() {
    ShadowNative.reset();
    Engine.calls.clear();
    Engine.panNode = 0;
    view = new NshView(RuntimeEnvironment.getApplication());
    assertTrue(view.loadAssetBundle("nsh"));
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 400, 800);
  }

  /** A mount batch: Integers as little-endian ints, Floats as floats. */
  static byte[] batch(Object... values) {
    ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (Object value : values) {
      if (value instanceof Float) buffer.putFloat((Float) value);
      else buffer.putInt((Integer) value);
    }
    return buffer.array();
  }

  static Rect frameOf(View view) {
    return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
  }

  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void createInsertFrameRemoveDelete() {
    // CREATE 2 and 3 as boxes, INSERT 2 under the root and 3 under 2, FRAME both (dp).
    view.mount(batch(0, 2, 0, 0, 3, 0, 1, 1, 2, -1, 1, 2, 3, -1,
      4, 2, 10f, 20f, 30f, 40f, 4, 3, 5f, 5f, 10f, 10f), new Object[0], 1);
    Box box = (Box) view.mounter.view(2);
    View inner = view.mounter.view(3);
    assertSame(view.mounter.root, box.getParent());
    assertSame(box, inner.getParent());
    assertEquals(new Rect(20, 40, 80, 120), frameOf(box));
    assertEquals(new Rect(10, 10, 30, 30), frameOf(inner));
    // A later layout pass of the whole tree keeps every node at its frame.
    box.requestLayout();
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 400, 800);
    assertEquals(new Rect(20, 40, 80, 120), frameOf(box));
    assertEquals(new Rect(10, 10, 30, 30), frameOf(inner));
    // REMOVE detaches but keeps the node; DELETE forgets it.
    view.mount(batch(2, 2), new Object[0], 2);
    assertNull(box.getParent());
    assertSame(box, view.mounter.view(2));
    view.mount(batch(3, 2), new Object[0], 3);
    assertNull(view.mounter.view(2));
  }

  @Test
  public void aMoveTransitionAnimatesTheLiveFrame() {
    view.mount(batch(0, 2, 0, 1, 1, 2, -1, 4, 2, 10f, 0f, 10f, 10f), new Object[0], 1);
    View box = view.mounter.view(2);
    // LAYOUT_ANIMATION with only a move: linear, property 0, 100 ms, no delay; then FRAME 2.
    view.mount(batch(20, 0, 1, 0, 0f, 0, 100f, 0f, 0, 4, 2, 110f, 0f, 10f, 10f), new Object[0], 2);
    // The animator rewrites the frame that Box.frame handed out; a copy would leave the box at 20.
    ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    assertEquals(new Rect(220, 0, 240, 20), frameOf(box));
  }

  @Test
  public void aHorizontalPanBeginsPastTheSlopOnItsAxisOnly() {
    Engine.panNode = 2;
    // GESTURES for 2: an unused int, axis 1 (horizontal), not pinchable, not rotatable.
    view.mount(batch(0, 2, 0, 1, 1, 2, -1, 4, 2, 0f, 0f, 100f, 100f, 14, 2, 0, 1, 0, 0), new Object[0], 1);
    touch(view, MotionEvent.ACTION_DOWN, 50, 50);
    touch(view, MotionEvent.ACTION_MOVE, 50, 150);
    assertTrue(Engine.calls.isEmpty());
    touch(view, MotionEvent.ACTION_MOVE, 90, 150);
    touch(view, MotionEvent.ACTION_UP, 110, 150);
    // Translations in dp: 40 px and 60 px at density 2.
    assertEquals(List.of("2 pan 0 20.0", "2 pan 2 30.0"), Engine.calls);
  }
}
