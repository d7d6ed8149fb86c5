package com.melritec.nsh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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

/** Scroll nodes mounted by engine batches, at density 2. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = ScrollTest.Engine.class)
public class ScrollTest {
  /** The engine stand-in, also recording scroll reports; scroll answers with answer. */
  @Implements(value = Native.class, isInAndroidSdk = false)
  public static class Engine extends ShadowNative {
    static final List<String> calls = new ArrayList<>();
    static float[] answer;

    @Implementation
    protected static float[] scroll(long h, int id, float x, float y, int kind) {
      calls.add(id + " scroll " + x + " " + y);
      return answer;
    }

    @Implementation
    protected static float[] pull(long h, int id, float value) {
      calls.add(id + " pull " + value);
      return null;
    }

    @Implementation
    protected static void zoom(long h, int id, float scale) {
      calls.add(id + " zoom " + scale);
    }

    @Implementation
    protected static float[] scrollEnded(long h, int id) {
      calls.add(id + " ended");
      return null;
    }
  }

  /** A mount batch: Integers as little-endian ints, Floats as floats, arrays flattened. */
  static byte[] batch(Object... fields) {
    ByteBuffer buffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    for (Object field : fields) {
      if (field instanceof Float) buffer.putFloat((Float) field);
      else buffer.putInt((Integer) field);
    }
    return Arrays.copyOf(buffer.array(), buffer.position());
  }

  /** An NshView in an activity's window, running the bundled app on the engine stand-in. */
  static NshView host() {
    ShadowNative.reset();
    Engine.calls.clear();
    Engine.answer = null;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    NshView view = new NshView(activity);
    activity.setContentView(view);
    assertTrue(view.loadAssetBundle("nsh"));
    idle();
    return view;
  }

  static void idle() {
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  /** CREATE scroll 2 under the root, 100 x 200 dp, with 1000 dp of content. */
  static final Object[] SCROLL = {0, 2, 3, 1, 1, 2, -1, 4, 2, 0f, 0f, 100f, 200f, 10, 2, 100f, 1000f};

  /** SCROLL_BEHAVIOR for scroll 2: no paging or snaps, zoom up to maxZoom, refresh offset. */
  static Object[] behavior(float maxZoom, int refreshable, float offset) {
    return new Object[]{25, 2, 0, 0f, 0, 0, 0f, 0, 0, 0f, 0f, 0f, 0f, 0, 0, 1, 1f, maxZoom, 0, 0, 0,
      refreshable, offset};
  }

  static Object[] concat(Object[]... parts) {
    return Arrays.stream(parts).flatMap(Arrays::stream).toArray();
  }

  NshView view;

  @Before
  public void start() {
    view = host();
  }

  @Test
  public void contentSizeScrollByAndStickyCells() {
    // Boxes 3 and 4 in the scroll; 4, framed at 100 dp, is a sticky cell with no inset.
    view.mount(batch(concat(SCROLL, new Object[]{0, 3, 0, 0, 4, 0, 1, 2, 3, -1, 1, 2, 4, -1,
      4, 3, 0f, 0f, 100f, 50f, 4, 4, 0f, 100f, 100f, 20f, 24, 2, 1, 4, 0f, 0f, 11, 2, 0f, 150f})),
      new Object[0], 1);
    ScrollBox scroll = (ScrollBox) view.mounter.view(2);
    View cell = view.mounter.view(4);
    assertEquals(200, scroll.content.getWidth());
    assertEquals(2000, scroll.content.getHeight());
    assertSame(scroll.content, cell.getParent());
    assertSame(scroll, view.mounter.stickyHosts.get(4));
    assertEquals(300, scroll.getScrollY());
    assertEquals(300, cell.getTop());
    assertTrue(Engine.calls.contains("2 scroll 0.0 150.0"));
    // The engine answers a scroll with a 10 dp sticky offset for the cell (output kind 15).
    Engine.answer = new float[]{0, Float.intBitsToFloat(4), 15, 10f};
    // Scrolling by more than the content holds stops at its end: 2000 - 400 px.
    view.mount(batch(11, 2, 0f, 5000f), new Object[0], 2);
    assertEquals(1600, scroll.getScrollY());
    assertEquals(1620, cell.getTop());
  }

  @Test
  public void pullToRefreshReportsAndRests() {
    view.mount(batch(concat(SCROLL, behavior(1f, 1, 50f))), new Object[0], 1);
    ScrollBox scroll = (ScrollBox) view.mounter.view(2);
    int[] at = new int[2];
    scroll.getLocationInWindow(at);
    // A drag down from the top: past the slop, then 240 px more pull 120 px (half).
    touch(view, MotionEvent.ACTION_DOWN, 50, 100);
    touch(view, MotionEvent.ACTION_MOVE, 50, 160);
    touch(view, MotionEvent.ACTION_MOVE, 50, 400);
    assertEquals(-120, scroll.getScrollY());
    assertTrue(Engine.calls.contains("2 pull 60.0"));
    assertTrue(Engine.calls.contains("2 scroll 0.0 -60.0"));
    // Released past the 50 dp offset, it refreshes: it rests on the 100 px band and reports
    // the end.
    touch(view, MotionEvent.ACTION_UP, 50, 400);
    idle();
    assertEquals(-100, scroll.getScrollY());
    assertEquals("2 ended", Engine.calls.get(Engine.calls.size() - 1));
    // REFRESHING 0 from the engine takes the band away.
    Engine.calls.clear();
    view.mount(batch(12, 2, 0), new Object[0], 2);
    idle();
    assertEquals(0, scroll.getScrollY());
    assertTrue(Engine.calls.contains("2 pull 0.0"));
    assertTrue(Engine.calls.contains("2 ended"));
  }

  @Test
  public void zoomKeepsItsFocusAndLimits() {
    view.mount(batch(concat(SCROLL, behavior(3f, 0, 0f))), new Object[0], 1);
    ScrollBox scroll = (ScrollBox) view.mounter.view(2);
    // COMMAND zoom to 2 around the viewport point (50, 100) dp: that content point stays put.
    view.mount(batch(18, 2, 20, 2f, 0, 50f, 100f, 1), new Object[0], 2);
    assertEquals(100, scroll.getScrollX());
    assertEquals(200, scroll.getScrollY());
    assertTrue(Engine.calls.contains("2 zoom 2.0"));
    view.mount(batch(18, 2, 20, 5f, 0, 0f, 0f, 0), new Object[0], 3);
    assertEquals(3f, scroll.content.getScaleX(), 0);
  }

  @Test
  public void dragsSlowDownPastAnEdgeUpToTheLimit() {
    assertEquals(-40, ScrollBox.drag(0, -100, 0, 1000, 40));
    assertEquals(-40, ScrollBox.drag(-40, -10, 0, 1000, 40));
    assertEquals(1005, ScrollBox.drag(1000, 10, 0, 1000, 40));
    assertEquals(600, ScrollBox.drag(500, 100, 0, 1000, 40));
  }

  @Test
  public void pagingAndSnapPoints() {
    view.mount(batch(SCROLL), new Object[0], 1);
    ScrollBox scroll = (ScrollBox) view.mounter.view(2);
    scroll.setBehavior(true, 0, new float[0], 0, 0, false, false, 0, 0, 0, 0, 0, false);
    // 400 px pages: a fling goes one page on, a slow release goes to the nearest page.
    assertEquals(800, scroll.settle(450, 3000, 400, 1600));
    assertEquals(400, scroll.settle(450, -3000, 400, 1600));
    assertEquals(400, scroll.settle(590, 0, 400, 1600));
    assertEquals(1600, scroll.settle(1590, 3000, 400, 1600));
    // Snap points in dp (0, 200, 500, 1200 px): the nearest, or the nearest ahead of a fling.
    scroll.setBehavior(false, 0, new float[]{0, 100, 250, 600}, 0, 0, false, false, 0, 0, 0, 0, 0, false);
    assertEquals(200, scroll.settle(290, 0, 400, 1600));
    int flung = scroll.settle(210, 3000, 400, 1600);
    assertTrue(flung == 500 || flung == 1200);
    // Centre alignment puts the snap point in the middle of the viewport.
    scroll.setBehavior(false, 0, new float[]{500}, 1, 0, false, false, 0, 0, 0, 0, 0, false);
    assertEquals(800, scroll.settle(700, 0, 400, 1600));
  }
}
