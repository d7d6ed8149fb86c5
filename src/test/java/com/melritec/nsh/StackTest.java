/*
 * Exercises StackBox through NshView.mount: each test starts with stack 10 holding screen 11, and
 * push adds screen 12 with header item 13, optionally preventing back. The tests check that a push
 * hides the lower screen and builds a Toolbar header, that Back pops at once and reports POPPED
 * (or only BACK when prevented), and that inserting below the top leaves the top shown. Engine
 * events are read from ShadowNative.events.
 */
package com.melritec.nsh;

import static com.melritec.nsh.PressTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackTest {
  private NshView view;

  /**
   * A down then an up event, so the target sees a whole key press.
   */
  static void key(View target, int code) {
    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** SCREEN_CONFIG: title string 0, header shown and opaque, back visible, right header item. */
  private static Object[] screen(int id, int preventBack, int right) {
    // id, preventBack and right go into fixed slots; start passes -1 as right for a screen with no
    // header item.
    return new Object[]{21, id, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, preventBack, 0, -1, right, -1, 56f, -1};
  }

  @Before
  public void start() {
    view = PressTest.host();
    // Stack 10 in the root, with screen 11 at its bottom.
    view.mount(batch(0, 10, 5, 1, 1, 10, -1, 4, 10, 0f, 0f, 360f, 640f,
      0, 11, 6, screen(11, 0, -1), 1, 10, 11, -1), new Object[]{"Home"}, 1);
  }

  /**
   * preventBack 1 makes Back reach the engine as BACK rather than popping the screen.
   */
  private void push(int preventBack) {
    // Screen 12 with header item 13 (40 x 40) on its right.
    view.mount(batch(0, 12, 6, 0, 13, 8, 1, 12, 13, -1, 4, 13, 0f, 0f, 40f, 40f,
      screen(12, preventBack, 13), 1, 10, 12, -1), new Object[]{"Two"}, 2);
    // Lets deferred work from the push run before the tests look at visibility.
    PressTest.idle(1000);
  }

  @Test
  public void stackPushesAndPopsScreens() {
    push(0);
    StackBox stack = (StackBox) view.mounter.view(10);
    View home = view.mounter.view(11), two = view.mounter.view(12), item = view.mounter.view(13);
    assertSame(stack, two.getParent());
    // The covered screen stays a child of the stack but is hidden.
    assertEquals(View.INVISIBLE, home.getVisibility());
    Toolbar header = (Toolbar) item.getParent();
    assertSame(two, header.getParent());
    assertNotNull(header.getNavigationIcon());
    // The 40 dp item width is scaled by the host density and rounded to whole pixels.
    assertEquals(Math.round(40 * view.mounter.density), item.getWidth());
    // The content root sits below the opaque header.
    assertTrue(((View) ((StackBox.ScreenBox) two).root.getParent()).getTop() >= header.getBottom());

    // Back pops the top screen at once and tells the engine, which then removes it.
    key(view, KeyEvent.KEYCODE_BACK);
    PressTest.idle(1000);
    assertTrue(ShadowNative.events.contains("12 " + StackBox.POPPED));
    assertEquals(View.VISIBLE, home.getVisibility());
    assertEquals(View.INVISIBLE, two.getVisibility());
    // The engine's removal record; afterwards only home is left, so there is nothing to pop.
    view.mount(batch(2, 12, 3, 12), new Object[0], 3);
    assertEquals(1, stack.getChildCount());
    assertFalse(view.mounter.wantsBack());
  }

  @Test
  public void aScreenThatPreventsBackHearsOfItAndStays() {
    push(1);
    key(view, KeyEvent.KEYCODE_BACK);
    PressTest.idle(1000);
    assertTrue(ShadowNative.events.contains("12 " + StackBox.BACK));
    assertFalse(ShadowNative.events.contains("12 " + StackBox.POPPED));
    assertEquals(View.VISIBLE, view.mounter.view(12).getVisibility());
  }

  @Test
  public void theEngineInsertingBelowTheTopPushesNothing() {
    push(0);
    // Screen 14 inserted before 12 goes under it: 12 stays shown.
    view.mount(batch(0, 14, 6, screen(14, 0, -1), 1, 10, 14, 12), new Object[]{"Mid"}, 3);
    PressTest.idle(1000);
    StackBox stack = (StackBox) view.mounter.view(10);
    assertSame(view.mounter.view(14), stack.getChildAt(1));
    // A screen inserted under the top is not shown.
    assertEquals(View.INVISIBLE, view.mounter.view(14).getVisibility());
    assertEquals(View.VISIBLE, view.mounter.view(12).getVisibility());
  }
}
