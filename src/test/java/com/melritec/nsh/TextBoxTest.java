package com.melritec.nsh;

import static com.melritec.nsh.BoxTest.batch;
import static com.melritec.nsh.BoxTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Layout;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Text nodes showing layouts that TextLayouts built, at density 2 (xhdpi). Points are taken at a
 * line's start, as text widths differ between graphics modes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", shadows = BoxTest.Engine.class)
public class TextBoxTest {
  NshView view;
  Layout layout;

  @Before
  public void start() {
    ShadowNative.reset();
    BoxTest.Engine.calls.clear();
    Activity activity = Robolectric.setupActivity(Activity.class);
    view = new NshView(activity);
    activity.setContentView(view);
    assertTrue(view.loadAssetBundle("nsh"));
    // The engine asks for the layout of one black 16 dp run, then mounts it in node 3.
    layout = TextLayouts.build("Read\nterms", new int[]{0, 10, 0xff000000, 0, Float.floatToRawIntBits(16)},
      0, 0, 0, 0, 2);
    view.mount(batch(0, 3, 1, 1, 1, 3, -1, 4, 3, 0f, 0f, 150f, 100f,
      // TEXT 3: layout strings[0] at 0, 0; one link over "terms" (5-10) to node 7 (low, high, two
      // dropped ints); selectable 2 (neither flag), no selection color, no filter reset, no theme.
      6, 3, 0, 0f, 0f, layout.getWidth() / 2f, layout.getHeight() / 2f, 1, 5, 10, 0, 7, 0, 0, 0, 2, 0, 0, 0, 0), new Object[]{layout}, 1);
    ShadowLooper.idleMainLooper();
  }

  void tapLine(int line) {
    float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
    touch(view, MotionEvent.ACTION_DOWN, 1, y);
    touch(view, MotionEvent.ACTION_UP, 1, y);
  }

  @Test
  public void aTapOnALinkPressesItsTarget() {
    TextBox box = (TextBox) view.mounter.view(3);
    assertSame(layout, box.layout());
    assertTrue(box.hasLinks() && box.isClickable());
    tapLine(0);
    assertTrue(BoxTest.Engine.calls.isEmpty());
    tapLine(1);
    assertEquals(List.of("7 press 0"), BoxTest.Engine.calls);
  }

  @Test
  public void layoutsFitTheirWidestLineAndHitTestByLine() {
    // The layout is as wide as its widest line.
    assertEquals(Math.ceil(Math.max(layout.getLineWidth(0), layout.getLineWidth(1))), layout.getWidth(), 0);
    long hit = TextLayouts.hitTest(layout, 0.5f, (layout.getLineTop(1) + 1) / 2f, 2);
    assertEquals(1, hit >>> 32);
    assertEquals(5, TextLayouts.hitOffset(hit));
    assertEquals("terms", TextLayouts.shown("Read\nt\uFFFCerms", 5, 20));
  }

  @Test
  public void aLongPressSelectsAWordUntilATouchElsewhere() {
    // TEXT again with selectable 1 and no links.
    view.mount(batch(6, 3, 0, 0f, 0f, 100f, 20f, 0, 1, 0, 0, 0, 0), new Object[]{layout}, 2);
    TextBox box = (TextBox) view.mounter.view(3);
    float y = (layout.getLineTop(1) + layout.getLineBottom(1)) / 2f;
    touch(view, MotionEvent.ACTION_DOWN, 1, y);
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    touch(view, MotionEvent.ACTION_UP, 1, y);
    assertSame(box, view.mounter.selectedText);
    // A touch outside the selection drops it.
    touch(view, MotionEvent.ACTION_DOWN, 290, 190);
    assertNull(view.mounter.selectedText);
  }
}
