package com.melritec.nsh;

import static com.melritec.nsh.BoxTest.batch;
import static com.melritec.nsh.BoxTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Text nodes showing layouts that TextLayouts built, at density 2 (xhdpi). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi", shadows = BoxTest.Engine.class)
public class TextBoxTest {
  NshView view;
  Layout layout;

  @Before
  public void start() {
    ShadowNative.reset();
    BoxTest.Engine.calls.clear();
    view = new NshView(RuntimeEnvironment.getApplication());
    assertTrue(view.loadAssetBundle("nsh"));
    // The engine asks for the layout of one black 16 dp run, then mounts it.
    layout = TextLayouts.build("Read the terms", new int[]{0, 14, 0xff000000, 0, Float.floatToRawIntBits(16)},
      0, 0, 0, 0, 2);
    float[] size = TextLayouts.measure(layout, 2);
    view.mount(batch(0, 3, 1, 1, 1, 3, -1, 4, 3, 0f, 0f, 300f, 100f,
      // TEXT 3: layout strings[0] at 0, 0; one link over "terms" (9-14) to node 7 (low, high, two
      // dropped ints); selectable 2 (neither flag), no selection color, no filter reset, no theme.
      6, 3, 0, 0f, 0f, size[0], size[1], 1, 9, 14, 0, 7, 0, 0, 0, 2, 0, 0, 0, 0), new Object[]{layout}, 1);
    view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 600, 600);
  }

  /** A tap at a text offset, in the middle of its line. */
  void tapAt(int offset) {
    float x = layout.getPrimaryHorizontal(offset) + 1, y = layout.getLineBaseline(0) - 2;
    touch(view, MotionEvent.ACTION_DOWN, x, y);
    touch(view, MotionEvent.ACTION_UP, x, y);
  }

  @Test
  public void aTapOnALinkPressesItsTarget() {
    TextBox box = (TextBox) view.mounter.view(3);
    assertSame(layout, box.layout());
    assertTrue(box.hasLinks() && box.isClickable());
    tapAt(1);
    assertTrue(BoxTest.Engine.calls.isEmpty());
    tapAt(11);
    assertEquals(List.of("7 press 0"), BoxTest.Engine.calls);
  }

  @Test
  public void layoutsWrapAtTheWidthAndMeasureTheirWidestLine() {
    Layout wrapped = TextLayouts.build("one two three four five", new int[0], 40, 1, 0, 0, 2);
    assertTrue(wrapped.getLineCount() > 1);
    float widest = 0;
    for (int i = 0; i < wrapped.getLineCount(); i++) widest = Math.max(widest, wrapped.getLineWidth(i));
    float[] size = TextLayouts.measure(wrapped, 2);
    assertEquals(Math.ceil(widest) / 2, size[0], 0.01);
    assertTrue(size[0] <= 40);
    assertEquals(wrapped.getHeight() / 2f, size[1], 0.01);
    // A hit at a character's left edge on the second line finds that character.
    int offset = wrapped.getLineStart(1) + 1;
    long hit = TextLayouts.hitTest(wrapped, wrapped.getPrimaryHorizontal(offset) + 1,
      wrapped.getLineTop(1) + 1, 1);
    assertEquals(offset, TextLayouts.hitOffset(hit));
    assertEquals("tw", TextLayouts.shown("one two", 4, 6));
  }

  @Test
  public void aLongPressSelectsAWordUntilATouchElsewhere() {
    // TEXT again with selectable 1 and no links.
    view.mount(batch(6, 3, 0, 0f, 0f, 100f, 20f, 0, 1, 0, 0, 0, 0), new Object[]{layout}, 2);
    TextBox box = (TextBox) view.mounter.view(3);
    float x = layout.getPrimaryHorizontal(6), y = layout.getLineBaseline(0) - 2;
    touch(view, MotionEvent.ACTION_DOWN, x, y);
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    touch(view, MotionEvent.ACTION_UP, x, y);
    assertSame(box, view.mounter.selectedText);
    assertTrue(box.selectionContains(x, y));
    // A touch outside the selection drops it.
    touch(view, MotionEvent.ACTION_DOWN, 590, 590);
    assertNull(view.mounter.selectedText);
  }
}
