package com.melritec.nsh;

import static com.melritec.nsh.ImageBoxTest.f;
import static com.melritec.nsh.NshViewTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageBoxTest.Engine.class)
public class CanvasBoxTest {
  private static final int RED = 0xffff0000, BLUE = 0xff0000ff;
  // Red square 0-10, then a blue rect whose width is canvas slot 0 (0x7fa00000 | 0).
  private static final int[] DRAWING = {
    CanvasRender.FILL, RED, CanvasRender.RECT, f(0), f(0), f(10), f(10),
    CanvasRender.FILL, BLUE, CanvasRender.RECT, f(0), f(0), 0x7fa00000, f(10)};
  private NshView view;

  @Before
  public void start() {
    ShadowNative.reset();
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
    CanvasBox canvas = (CanvasBox) view.mounter.view(6);
    float density = view.mounter.density;
    Bitmap pixels = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
    canvas.draw(new Canvas(pixels));
    assertEquals(BLUE, pixels.getPixel(Math.round(2 * density), Math.round(5 * density)));
    assertEquals(RED, pixels.getPixel(Math.round(7 * density), Math.round(5 * density)));
  }

  @Test
  public void offScreenRenderReportsThePicture() {
    // COMMAND 55 on node 1: request 9, 4 x 4 dp at scale 2, PNG.
    view.mount(batch(concat(new int[]{18, 1, 55, 9, 4, 4, f(2), 0, DRAWING.length}, DRAWING)),
      new Object[0], 1);
    assertEquals("9 image/png", ImageBoxTest.Engine.canvasType);
    Bitmap picture = BitmapFactory.decodeByteArray(ImageBoxTest.Engine.canvas, 0, ImageBoxTest.Engine.canvas.length);
    assertEquals(8, picture.getWidth());
    assertEquals(RED, picture.getPixel(3, 3));
  }
}
