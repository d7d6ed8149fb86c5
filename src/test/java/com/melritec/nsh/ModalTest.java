/*
 * Checks that a modal node is shown in a Dialog whose window holds the modal's root view, and that
 * closing stays with the engine: a batch hides it, Back and Escape only report a close reason, and
 * a dismissal from outside is reported and forgotten. A still tap in a scroll inside the modal
 * hides the soft keyboard.
 */
package com.melritec.nsh;

import static com.melritec.nsh.PressTest.batch;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PressTest.Engine.class)
public class ModalTest {
  private NshView view;
  private Dialog dialog;

  @Before
  public void start() {
    view = PressTest.host();
    // Modal 20 (slide, close on Escape) in the root, holding box 21.
    view.mount(batch(0, 20, 7, 22, 20, 1, 0, 0, 1, 1, 1, 20, -1,
      0, 21, 0, 1, 20, 21, -1, 4, 21, 0f, 0f, 100f, 100f), new Object[0], 1);
    // Runs the main looper for a second so the dialog the batch asked for is showing before
    // getLatestDialog picks it up.
    PressTest.idle(1000);
    dialog = ShadowDialog.getLatestDialog();
  }

  @Test
  public void modalShowsItsRootAndClosesByBatch() {
    assertTrue(dialog.isShowing());
    View root = view.mounter.view(20);
    // The modal's root lives in the dialog's window, not the activity's.
    assertSame(dialog.getWindow().getDecorView(), root.getRootView());
    assertSame(root, view.mounter.view(21).getParent());
    // While the modal is open, Back is wanted.
    assertTrue(view.mounter.wantsBack());
    view.mount(batch(2, 20, 3, 20), new Object[0], 2);
    PressTest.idle(1000);
    assertFalse(dialog.isShowing());
    assertFalse(view.mounter.hasShownModal());
  }

  @Test
  public void backInTheModalAsksTheEngineToClose() {
    StackTest.key(dialog.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
    // The close request reaches the engine as an event map on node 20 that names the reason.
    assertTrue(PressTest.Engine.calls.contains("20 22 reason=back"));
    // Only the engine closes it.
    assertTrue(dialog.isShowing());
    StackTest.key(dialog.getWindow().getDecorView(), KeyEvent.KEYCODE_ESCAPE);
    assertTrue(PressTest.Engine.calls.contains("20 22 reason=escape"));
  }

  @Test
  public void aModalTheSystemDismissedIsForgottenAndReported() {
    // Dismissing the Dialog directly, with no batch, is the close from the system's side.
    dialog.dismiss();
    PressTest.idle(1000);
    assertFalse(view.mounter.hasShownModal());
    assertTrue(PressTest.Engine.calls.contains("20 22 reason=dismiss"));
  }

  @Test
  public void aStillTapInAModalScrollOnlyHidesTheKeyboard() {
    // Scroll 2 in box 21, holding input 6 at its top; the input has focus and the keyboard.
    view.mount(batch(0, 2, 3, 1, 21, 2, -1, 4, 2, 0f, 0f, 100f, 100f, 10, 2, 100f, 500f,
      InputTest.input(6, 2, 0f)), new Object[0], 2);
    PressTest.idle(1000);
    ((InputBox) view.mounter.view(6)).focus();
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    assertTrue(shadowOf(imm).isSoftInputVisible());
    View window = dialog.getWindow().getDecorView();
    // Down and up at the same point make a tap with no movement.
    ScrollTest.touch(window, MotionEvent.ACTION_DOWN, 50, 80);
    ScrollTest.touch(window, MotionEvent.ACTION_UP, 50, 80);
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }
}
