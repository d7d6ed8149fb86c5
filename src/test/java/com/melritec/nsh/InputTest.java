package com.melritec.nsh;

import static com.melritec.nsh.ScrollTest.batch;
import static com.melritec.nsh.ScrollTest.concat;
import static com.melritec.nsh.ScrollTest.idle;
import static com.melritec.nsh.ScrollTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Input nodes mounted by engine batches, at density 2. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = ScrollTest.Engine.class)
public class InputTest {
  NshView view;

  @Before
  public void start() {
    view = ScrollTest.host();
  }

  /** CREATE input id under parent, framed at top (dp), wanting focus and blur (events 11, 12). */
  static Object[] input(int id, int parent, float top) {
    return new Object[]{0, id, 4, 1, parent, id, -1, 4, id, 0f, top, 100f, 40f, 7, id, 0x1800, 0, 0, 0};
  }

  @Test
  public void valueFocusBlurAndTyping() {
    // The host holds focus, as it takes it when nothing inside it does.
    view.requestFocus();
    view.mount(batch(concat(input(6, 1, 0f), new Object[]{16, 6, 0, 5})), new Object[]{"hello"}, 1);
    InputBox box = (InputBox) view.mounter.view(6);
    assertEquals("hello", box.edit.getText().toString());
    assertEquals(5, box.edit.getSelectionEnd());
    // The engine's own value is not reported back.
    assertEquals("[]", eventsOf(6));
    // COMMAND focus, typing, then COMMAND blur.
    view.mount(batch(18, 6, 0), new Object[0], 2);
    assertTrue(box.edit.isFocused());
    box.edit.getText().append("!");
    view.mount(batch(18, 6, 1), new Object[0], 3);
    assertFalse(box.edit.isFocused());
    assertEquals("[6 11, 6 9 hello!, 6 12]", eventsOf(6));
  }

  static String eventsOf(int id) {
    return ShadowNative.events.stream().filter(e -> e.startsWith(id + " ")).collect(Collectors.toList()).toString();
  }

  @Test
  public void keyboardAvoidanceRevealsTheFocusedInput() {
    // Input 6 at 350 dp (700 px, 80 px tall) in the 400 px tall scroll.
    view.mount(batch(concat(ScrollTest.SCROLL, input(6, 2, 350f))), new Object[0], 1);
    ScrollBox scroll = (ScrollBox) view.mounter.view(2);
    InputBox box = (InputBox) view.mounter.view(6);
    box.focus();
    int[] at = new int[2];
    scroll.getLocationOnScreen(at);
    // The keyboard covers the scroll's lower half: the input's bottom and a 24 px gap end up
    // just above it (780 + 24 - 200).
    view.mounter.keyboard(at[1] + 200);
    idle();
    assertEquals(604, scroll.getScrollY());
    assertEquals("2 ended", ScrollTest.Engine.calls.get(ScrollTest.Engine.calls.size() - 1));
    // A still tap in the scroll only hides the keyboard, which blurs the input.
    touch(view, MotionEvent.ACTION_DOWN, 50, 20);
    touch(view, MotionEvent.ACTION_UP, 50, 20);
    assertFalse(box.edit.isFocused());
  }

  @Test
  public void aPasswordStaysHiddenAcrossConfiguresThatReportNothing() {
    view.mount(batch(input(6, 1, 0f)), new Object[0], 1);
    InputBox box = (InputBox) view.mounter.view(6);
    for (int i = 0; i < 2; i++)
      box.configure(16, 400, false, 0, null, 0, 0xff000000, null, false, 1, true, 6, 1, 0, false,
        false, 0, false, false, false, 0, false, 0, 0);
    assertTrue(box.edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    // The engine's own setup is not reported back as typing.
    assertEquals("[]", eventsOf(6));
  }
}
