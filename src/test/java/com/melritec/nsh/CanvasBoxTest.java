package com.melritec.nsh;

import static com.melritec.nsh.ImageBoxTest.f;
import static com.melritec.nsh.NshViewTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ImageBoxTest.Engine.class, CanvasBoxTest.Rects.class,
  CanvasBoxTest.ColorAlpha.class})
public class CanvasBoxTest {
  /**
   * Legacy graphics draw no pixels, so this records each rectangle drawn, with its color, in dp.
   * Canvas and Paint have default shadow pickers, which only pickers of our own override.
   */
  @Implements(value = Canvas.class, shadowPicker = Rects.class)
  public static class Rects extends ShadowLegacyCanvas implements ShadowPicker<Rects> {
    static final List<String> drawn = new ArrayList<>();

    @Override
    public Class<Rects> pickShadowClass() {
      return Rects.class;
    }

    @Implementation
    protected void drawRect(RectF rect, Paint paint) {
      drawn.add(Integer.toHexString(paint.getColor()) + " " + rect);
    }
  }

  /** Legacy Paint keeps its alpha apart from its color; on a device the color carries it. */
  @Implements(value = Paint.class, shadowPicker = ColorAlpha.class)
  public static class ColorAlpha extends ShadowPaint implements ShadowPicker<ColorAlpha> {
    @Override
    public Class<ColorAlpha> pickShadowClass() {
      return ColorAlpha.class;
    }

    @Implementation
    protected int getAlpha() {
      return getColor() >>> 24;
    }
  }

  private static final int RED = 0xffff0000, BLUE = 0xff0000ff;
  // Red square 0-10, then a blue rect whose width is canvas slot 0 (0x7fa00000 | 0).
  private static final int[] DRAWING = {
    CanvasRender.FILL, RED, CanvasRender.RECT, f(0), f(0), f(10), f(10),
    CanvasRender.FILL, BLUE, CanvasRender.RECT, f(0), f(0), 0x7fa00000, f(10)};
  private NshView view;

  @Before
  public void start() {
    ShadowNative.reset();
    Rects.drawn.clear();
    view = new NshView(RuntimeEnvironment.getApplication());
    assertTrue(view.loadAssetBundle("nsh"));
  }

  private static int[] concat(int[] head, int[] tail) {
    return IntStream.concat(IntStream.of(head), IntStream.of(tail)).toArray();
  }

  @Test
  public void canvasDrawsItsCommandsAndFollowsSlots() {
    // CREATE 6 as a canvas, FRAME 10 x 10 dp, CANVAS with the drawing.
    view.mount(batch(concat(new int[]{0, 6, 14, 4, 6, f(0), f(0), f(10), f(10), 28, 6, DRAWING.length},
      DRAWING)), new Object[0], 1);
    view.mounter.outputs(new float[]{0, Float.intBitsToFloat(6), 1000, 4});
    view.mounter.view(6).draw(new Canvas());
    assertEquals(Arrays.asList("ffff0000 RectF(0.0, 0.0, 10.0, 10.0)", "ff0000ff RectF(0.0, 0.0, 4.0, 10.0)"),
      Rects.drawn);
  }

  @Test
  public void offScreenRenderReportsThePicture() {
    // COMMAND 55 on node 1: request 9, 4 x 4 dp at scale 2, PNG.
    view.mount(batch(concat(new int[]{18, 1, 55, 9, 4, 4, f(2), 0, DRAWING.length}, DRAWING)),
      new Object[0], 1);
    assertEquals("9 image/png", ImageBoxTest.Engine.canvasType);
    Bitmap picture = BitmapFactory.decodeByteArray(ImageBoxTest.Engine.canvas, 0, ImageBoxTest.Engine.canvas.length);
    assertEquals(8, picture.getWidth());
    assertEquals(8, picture.getHeight());
    // Without slots the blue width reads 0.
    assertEquals(Arrays.asList("ffff0000 RectF(0.0, 0.0, 10.0, 10.0)", "ff0000ff RectF(0.0, 0.0, 0.0, 10.0)"),
      Rects.drawn);
  }
}
