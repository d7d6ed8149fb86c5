package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The corner shape and border painting of Decor. */
@RunWith(RobolectricTestRunner.class)
public class DecorTest {
  /** Whether the path passes within half a pixel of (x, y). */
  static boolean passes(Path path, float x, float y) {
    float[] points = path.approximate(0.1f);
    for (int i = 0; i < points.length; i += 3)
      if (Math.abs(points[i + 1] - x) < 0.5f && Math.abs(points[i + 2] - y) < 0.5f) return true;
    return false;
  }

  @Test
  public void cornersTooLargeForTheBoxShrinkTogether() {
    Decor decor = new Decor();
    java.util.Arrays.fill(decor.radii, 100);
    // 100 x 50: the short sides fit two radii of 25, so every corner becomes 25.
    Path shape = decor.shape(new Rect(0, 0, 100, 50), 0, new Path());
    assertTrue(passes(shape, 25, 0));
    assertTrue(passes(shape, 75, 50));
    assertTrue(!passes(shape, 0, 0) && !passes(shape, 10, 0));
  }

  @Test
  public void aGrownShapeKeepsSquareCornersSquare() {
    // An outline or spread shadow 10 px out from a square box.
    Path shape = new Decor().shape(new Rect(0, 0, 100, 50), -10, new Path());
    assertTrue(passes(shape, -10, -10) && passes(shape, 110, 60));
  }

  @Test
  public void bordersAreInsideTheBoxWithInnerCornersLessTheirSides() {
    Decor decor = new Decor();
    java.util.Arrays.fill(decor.radii, 20);
    decor.borderWidths[0] = 4;
    decor.borderWidths[3] = 10;
    decor.borderColors[0] = 0xffff0000;
    decor.borderColors[3] = 0x800000ff;
    decor.setBounds(0, 0, 100, 100);
    Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    decor.draw(canvas);
    ShadowLegacyCanvas drawn = Shadow.extract(canvas);
    // No fill; the top side, then the left side, each in its own color.
    assertEquals(2, drawn.getPathPaintHistoryCount());
    assertEquals(0xffff0000, drawn.getDrawnPathPaint(0).getColor());
    assertEquals(0x800000ff, drawn.getDrawnPathPaint(1).getColor());
    // The inner top-left corner runs from (20, 4) (radius 20 less the left side's 10) down to
    // (10, 20) (20 less the top's 4, from y 4).
    Path ring = drawn.getDrawnPath(0);
    assertTrue(passes(ring, 20, 4));
    assertTrue(passes(ring, 10, 20));
    assertTrue(passes(ring, 20, 0));
  }
}
