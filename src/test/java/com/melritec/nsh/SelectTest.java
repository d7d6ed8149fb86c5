package com.melritec.nsh;

import static com.melritec.nsh.PressTest.batch;
import static com.melritec.nsh.PressTest.box;
import static com.melritec.nsh.PressTest.events;
import static com.melritec.nsh.PressTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Layout;
import android.view.ActionMode;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** A long press selects text in a selectable area, its handles move the selection, copy copies it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PressTest.Engine.class, SelectTest.Selection.class})
public class SelectTest {
  /** A one-text selection engine: a line on a long press, the end where its handle is dragged. */
  @Implements(value = SelectableView.class, isInAndroidSdk = false)
  public static class Selection extends ShadowSelectableView {
    /**
     * Static, so they outlive one view and are shared by all Selection methods; start and end are
     * character offsets into text.
     */
    static String text;
    static int start, end;

    @Implementation
    protected static boolean nativeSetTexts(long handle, SelectableView area, String[] contents,
      int[] keys, boolean[] continues, float[] frames) {
      // Only the first content is kept, since this engine handles a single text and ignores keys,
      // continues and frames.
      text = contents[0];
      return true;
    }

    @Implementation
    protected static boolean nativeGesture(long handle, SelectableView area, float[] frames,
      int gesture, float x, float y) {
      // Both gestures depend on this offset; gesture 3 later moves only end to it.
      int offset = area.offsetAt(0, x, y);
      // Gesture 0 takes the whole line around offset: offset 2 in "Hello\nbrave" gives start 0 and
      // end 5, "Hello".
      if (gesture == 0) {
        // Math.max keeps the search from starting at -1 when offset is 0; with no earlier newline
        // lastIndexOf gives -1, so start is 0.
        start = text.lastIndexOf('\n', Math.max(offset - 1, 0)) + 1;
        // With no newline at or after offset, the line runs to the text's end: offset 7 gives end
        // 11.
        end = text.indexOf('\n', offset) < 0 ? text.length() : text.indexOf('\n', offset);
      } else if (gesture == 3) end = offset;
      return true;
    }

    @Implementation
    protected static int[] nativeBounds(long handle) {
      // An empty or reversed range reports no bounds (null).
      return end > start ? new int[]{0, start, 0, end} : null;
    }

    @Implementation
    protected static int[] nativeRanges(long handle, SelectableView area) {
      // One range in text 0, from start to end.
      return new int[]{0, start, end};
    }

    @Implementation
    protected static String nativeText(long handle, SelectableView area) {
      return text.substring(start, end);
    }
  }

  @Test
  public void aLongPressSelectsAHandleMovesItAndCopyCopiesIt() {
    NshView view = PressTest.host();
    float density = view.mounter.density;
    // Two lines: legacy measurement hit-tests reliably only at line starts and the last line's end.
    Layout layout = TextLayouts.build("Hello\nbrave", new int[0], 0, 0, 0, 0, density);
    // Area 2 (selectable, hearing its selection as event 40) holds text 3.
    view.mount(batch(box(2, 1, 0f, 0f, 300f, 100f), props(2, -1f, true, null, -1), events(2, 1L << 40, 0),
      0, 3, 1, 1, 2, 3, -1, 4, 3, 0f, 0f, 300f, 100f,
      6, 3, 0, 0f, 0f, 300f, 100f, 0, 2, 0, 0, 0, 0), new Object[]{layout}, 1);
    // Holding the touch for 600 ms of looper time before lifting makes it a long press.
    PressTest.touch(view, MotionEvent.ACTION_DOWN, 5, 5);
    PressTest.idle(600);
    PressTest.touch(view, MotionEvent.ACTION_UP, 5, 5);
    assertTrue(PressTest.Engine.calls.contains("2 40 text=Hello"));

    // Dragging the end handle from the end of "Hello" to the end of "brave", the line below.
    SelectableView area = view.mounter.selectedArea;
    // The handle is private to SelectableView, so it is read by reflection.
    SelectionHandle end = ReflectionHelpers.getField(area, "endHandle");
    int[] at = new int[2];
    // The handle's on-screen position anchors the drag, which starts 2 px inside it.
    end.view.getLocationOnScreen(at);
    // dx runs from offset 5 (end of "Hello") to offset 11 (end of "brave"); dy is one line's
    // height, so the drag ends at the end of "brave".
    float dx = layout.getPrimaryHorizontal(11) - layout.getPrimaryHorizontal(5);
    float dy = layout.getLineBottom(1) - layout.getLineBottom(0);
    PressTest.touch(end.view, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2);
    PressTest.touch(end.view, MotionEvent.ACTION_MOVE, at[0] + 2 + dx, at[1] + 2 + dy);
    PressTest.touch(end.view, MotionEvent.ACTION_UP, at[0] + 2 + dx, at[1] + 2 + dy);
    // The move sent gesture 3, setting end to 11, so the reported text spans both lines.
    assertTrue(PressTest.Engine.calls.contains("2 40 text=Hello\nbrave"));

    // Copy from the selection's toolbar.
    ActionMode mode = ReflectionHelpers.getField(area, "mode");
    // Calling the action mode's callback with the copy item runs the copy without tapping a shown
    // toolbar.
    ActionMode.Callback callback = ReflectionHelpers.getField(mode, "mCallback");
    callback.onActionItemClicked(mode, mode.getMenu().findItem(android.R.id.copy));
    ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard holds the full selection, newline included.
    assertEquals("Hello\nbrave", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }
}
