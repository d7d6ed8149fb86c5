/*
 * Checks that a VIEW_STYLE record built by StyleBatch.style reaches the Box's Decor and view
 * properties, with dp values doubled at xhdpi, and that an effects block with a transition eases
 * fill and opacity over time instead of jumping.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** VIEW_STYLE records on a Box. */
public class StyleTest extends StyleBatch {
  @Test
  public void aStyleDecoratesTheNode() {
    // At density 2: radius 8 gives 16, border 2 gives 4, translate 5 gives 10, elevation 3 gives
    // 6; rotation and opacity are not scaled.
    mount(style(0xff336699, 8f, 2f, 0xffff0000, 0.5f, 5f, 10f));
    Box box = (Box) view.mounter.view(2);
    Decor decor = box.decor;
    assertEquals(0xff336699, decor.fill);
    assertEquals(16f, decor.radii[2], 0);
    assertEquals(4f, decor.borderWidths[3], 0);
    assertEquals(0xffff0000, decor.borderColors[1]);
    assertEquals(0.5f, box.getAlpha(), 0);
    assertEquals(10f, box.getTranslationX(), 0);
    assertEquals(10f, box.getRotation(), 0);
    assertEquals(6f, box.getElevation(), 0);
    // The box is 50 dp, 100 px wide, so the centered origin gives 50.
    assertEquals(50f, box.getPivotX(), 0);
    // The fill, then the border ring, both in the corner shape.
    ShadowLegacyCanvas drawn = draw(box);
    assertEquals(2, drawn.getPathPaintHistoryCount());
    assertEquals(0xff336699, drawn.getDrawnPathPaint(0).getColor());
    assertEquals(0xffff0000, drawn.getDrawnPathPaint(1).getColor());
  }

  @Test
  public void aStyleWithATransitionAnimatesTowardTheNewLook() {
    mount(style(0xffff0000, 0f, 0f, 0, 1f, 0f, 0f));
    Decor decor = ((Box) view.mounter.view(2)).decor;
    View box = view.mounter.view(2);
    // Colors and opacity over 100 ms.
    mount(style(0xff0000ff, 0f, 0f, 0, 0f, 0f, 0f, effects(3, 100f)));
    assertEquals(0xffff0000, decor.fill);
    advance(50);
    // Halfway through, red and blue are both strictly between their start and end values.
    int red = decor.fill >> 16 & 0xff, blue = decor.fill & 0xff;
    assertTrue(red > 0 && red < 255 && blue > 0 && blue < 255);
    assertTrue(box.getAlpha() > 0 && box.getAlpha() < 1);
    // 200 ms in all is past the 100 ms transition, so the final values hold.
    advance(150);
    assertEquals(0xff0000ff, decor.fill);
    assertEquals(0f, box.getAlpha(), 0);
  }
}
