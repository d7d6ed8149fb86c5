package com.melritec.nsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The effects block of VIEW_STYLE: decoding, painting and keyframes. */
public class EffectsTest extends StyleBatch {
  @Test
  public void anEffectsBlockDecodesPaintsAndSpins() {
    // No transition; spin keyframes for 100 ms forever; grayscale 100%; cursor 2 (hand); one
    // shadow (1, 2 dp off, blur 3 dp) in 25% black; a linear gradient red to blue pointing right;
    // no masks; a green outline 1 dp wide, 2 dp out; no backdrop. Then FRAME 2 at 5, 5 dp.
    Object[] spinning = style(0, 0f, 0f, 0, 1f, 0f, 0f,
      0, 0f, 0f, 0f, 0f, 0f, 0f,
      1, 100f, 0f, -1, 0f, 0f, 0f, 0f,
      1, 4, 1f, 0, 2, 0,
      1, 1f, 2f, 3f, 0f, 0, 0x40000000,
      1, 0, 90f, 2, 0xffff0000, 0f, 0xff0000ff, 1f,
      0, 1f, 0xff00ff00, 0, 2f, 0f, 4, 2, 5f, 5f, 20f, 20f);
    mount(spinning);
    Box box = (Box) view.mounter.view(2);
    Decor decor = box.decor;
    assertEquals(10, box.getLeft());
    assertArrayEquals(new float[]{2, 4, 6, 0, 0}, decor.boxShadows, 0);
    assertArrayEquals(new int[]{0xffff0000, 0xff0000ff}, decor.gradients[0].colors);
    assertEquals(4f, decor.outlineOffset, 0);
    assertEquals(View.LAYER_TYPE_HARDWARE, box.getLayerType());
    // Shadow, gradient, outline; the empty fill draws nothing.
    ShadowLegacyCanvas drawn = draw(box);
    assertEquals(3, drawn.getPathPaintHistoryCount());
    assertNotNull(drawn.getDrawnPathPaint(0).getMaskFilter());
    assertNotNull(drawn.getDrawnPathPaint(1).getShader());
    assertEquals(0xff00ff00, drawn.getDrawnPathPaint(2).getColor());
    advance(40);
    assertTrue(box.getRotation() > 0 && box.getRotation() < 360);
    // REMOVE and DELETE 2, then a new box 2 with the same effects gets its filter and spin too.
    mount(2, 2, 3, 2, 0, 2, 0, 1, 1, 2, -1);
    mount(spinning);
    Box reused = (Box) view.mounter.view(2);
    assertEquals(View.LAYER_TYPE_HARDWARE, reused.getLayerType());
    advance(40);
    assertTrue(reused.getRotation() > 0 && reused.getRotation() < 360);
  }
}
