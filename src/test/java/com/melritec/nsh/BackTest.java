package com.melritec.nsh;

import static com.melritec.nsh.PressTest.batch;
import static com.melritec.nsh.PressTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Back goes to the top modal, then the root's listener, then the top stack, then the platform. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PressTest.Engine.class)
public class BackTest {
  /** SCREEN_CONFIG: title string 0, header shown, back visible, nothing prevented. */
  private static Object[] screen(int id) {
    return new Object[]{21, id, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, -1, -1, -1, 56f, -1};
  }

  private static boolean back(NshView view) {
    boolean down = view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    PressTest.idle(1000);
    return down;
  }

  @Test
  public void backGoesToTheTopModalThenTheRootThenTheStackThenThePlatform() {
    NshView view = PressTest.host();
    // Stack 10 with screens 11 and 12, modal 20 shown, and the root listening for back (32).
    view.mount(batch(0, 10, 5, 1, 1, 10, -1, 4, 10, 0f, 0f, 300f, 500f,
      0, 11, 6, screen(11), 1, 10, 11, -1, 0, 12, 6, screen(12), 1, 10, 12, -1,
      0, 20, 7, 1, 1, 20, -1, events(1, 1L << 32, 0)), new Object[]{"Home"}, 1);
    PressTest.idle(1000);
    PressTest.Engine.calls.clear();
    assertTrue(back(view));
    assertTrue(PressTest.Engine.calls.contains("20 22 reason=back"));
    assertFalse(ShadowNative.events.contains("1 32"));

    view.mount(batch(2, 20), new Object[0], 2);
    assertTrue(back(view));
    assertEquals(List.of("1 32"), ShadowNative.events.subList(ShadowNative.events.size() - 1, ShadowNative.events.size()));

    view.mount(batch(events(1, 0, 0)), new Object[0], 3);
    assertTrue(back(view));
    assertTrue(ShadowNative.events.contains("12 " + StackBox.POPPED));

    // With the popped screen gone nothing wants back: the platform gets it.
    view.mount(batch(2, 12, 3, 12), new Object[0], 4);
    assertFalse(back(view));
  }
}
