package com.melritec.nsh;

import static com.melritec.nsh.PressTest.batch;
import static com.melritec.nsh.PressTest.box;
import static com.melritec.nsh.PressTest.events;
import static com.melritec.nsh.PressTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Keys from the NshView to the engine, Tab between focus stops and key captures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PressTest.Engine.class)
public class KeyTest {
  private NshView view;

  @Before
  public void start() {
    view = PressTest.host();
    // Boxes 2 and 3 want taps, so they are focus stops; 4 is not.
    view.mount(batch(box(2, 1, 0f, 0f, 50f, 50f), box(3, 1, 0f, 60f, 50f, 50f), box(4, 1, 0f, 120f, 50f, 50f),
      events(2, 1, 0), events(3, 1, 0)), new Object[0], 1);
  }

  private void key(int code, int meta) {
    view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
    view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
  }

  private static List<String> keys() {
    return PressTest.Engine.calls.stream().filter(call -> call.startsWith("key")).collect(Collectors.toList());
  }

  @Test
  public void keysReachTheEngineAndTabMovesFocusBetweenStops() {
    // From the host itself, Tab goes to the first stop.
    view.requestFocus();
    key(KeyEvent.KEYCODE_TAB, 0);
    assertTrue(view.mounter.view(2).isFocused());
    key(KeyEvent.KEYCODE_TAB, 0);
    assertTrue(view.mounter.view(3).isFocused());
    // Shift+Tab goes back.
    key(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
    assertTrue(view.mounter.view(2).isFocused());
    key(KeyEvent.KEYCODE_A, 0);
    // Each down went to the engine first, with the focused node.
    assertEquals(List.of("key 61 1", "key 61 2", "key 61 3", "key 29 2"), keys());
  }

  @Test
  public void aKeyCaptureTakesItsKeys() {
    // Box 2 captures Tab without modifiers; the engine consumes what is captured.
    view.mount(batch(props(2, -1f, false, new int[]{KeyCaptures.TAB, 0}, -1), 18, 2, 0), new Object[0], 2);
    assertTrue(view.mounter.view(2).isFocused());
    key(KeyEvent.KEYCODE_TAB, 0);
    assertSame(view.mounter.view(2), view.findFocus());
    key(KeyEvent.KEYCODE_A, 0);
    assertEquals(List.of("key 61 2 captured", "key 29 2"), keys());
  }

  @Test
  public void aNodeWithFocusPropOneIsAStopWithoutPresses() {
    view.mount(batch(props(4, -1f, false, null, 1), 18, 4, 0), new Object[0], 2);
    assertTrue(view.mounter.view(4).isFocused());
  }
}
