package com.melritec.nsh;

import static android.os.Looper.getMainLooper;
import static com.melritec.nsh.NshViewTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageBoxTest.Engine.class)
public class ImageBoxTest {
  /** The engine stand-in, also keeping event sizes and canvas images. */
  @Implements(value = Native.class, isInAndroidSdk = false)
  public static class Engine extends ShadowNative {
    static final List<String> sized = new ArrayList<>();
    static byte[] canvas;
    static String canvasType;

    @Implementation
    protected static void event(long h, int id, int event, String value, int scalable,
      float width, float height) {
      // Delegating first keeps ShadowNative.events filled as usual; the size line is added on top
      // of it.
      ShadowNative.event(h, id, event, value, scalable, width, height);
      sized.add(id + " " + event + " " + (int) width + "x" + (int) height);
    }

    @Implementation
    protected static void canvasImage(long h, int id, byte[] buffer, int format, String mimeType) {
      canvas = buffer;
      canvasType = id + " " + mimeType;
    }
  }

  private NshView view;
  private HttpServer server;
  private int hits;

  @Before
  public void start() throws Exception {
    ShadowNative.reset();
    Engine.sized.clear();
    view = new NshView(RuntimeEnvironment.getApplication());
    assertTrue(view.loadAssetBundle("nsh"));
    byte[] png = png(30, 20);
    // Port 0 lets the system choose a free port, which the test reads back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only /a.png is served; any other path gets the server's 404, which the missing image
    // reports.
    server.createContext("/a.png", exchange -> {
      hits++;
      // The declared length equals the PNG's size, so the body is sent with a fixed length.
      exchange.sendResponseHeaders(200, png.length);
      exchange.getResponseBody().write(png);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  static int f(float value) {
    // Raw bits let float fields sit inside int batches, such as the coordinates in DRAWING.
    return Float.floatToRawIntBits(value);
  }

  static byte[] png(int width, int height) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The bitmap is blank; only its width and height matter to the tests.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms and fails once the 10 s deadline has passed.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) fail("timed out");
      shadowOf(getMainLooper()).idle();
    }
  }

  /** CREATE id as an image wanting events 7 and 8, IMAGE with strings[uri], FRAME 40 x 40. */
  private void image(int id, int uri, Object[] strings) {
    // The event mask 1 << 7 | 1 << 8 is 384, asking for events 7 and 8, which the checks later see
    // for the loaded and the missing image.
    view.mount(batch(0, id, 2, 7, id, 1 << 7 | 1 << 8, 0, 0, 0,
      8, id, uri, 0, -1, f(0), f(0), 0, f(0), 0, f(0),
      4, id, f(0), f(0), f(40), f(40)), strings, 1);
  }

  @Test
  public void loadedImageReportsItsSizeAndMissingOneItsError() throws Exception {
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    Object[] strings = {base + "/a.png", base + "/missing.png"};
    image(2, 0, strings);
    image(3, 1, strings);
    // Two events are expected: one size for node 2 and one error for node 3.
    await(() -> ShadowNative.events.size() == 2);
    assertTrue(Engine.sized.contains("2 7 30x20"));
    assertTrue(ShadowNative.events.contains("3 8 HTTP 404 for " + strings[1]));
    // The same uri at the same size is a memory hit, shown within the batch.
    image(4, 0, strings);
    // No await is needed here: the size is already recorded after the mount, and the server still
    // counts one hit.
    assertTrue(Engine.sized.contains("4 7 30x20"));
    assertEquals(1, hits);
  }

  @Test
  public void resizeModesFitAndPosition() {
    // COVER scales 200 x 100 into 100 x 100 by the larger ratio, 1, which keeps 200 x 100. CONTAIN
    // uses the smaller, 0.5, which gives 100 x 50. STRETCH takes the box, and CENTER keeps the
    // smaller image at its own size.
    assertEquals(new RectF(0, 0, 200, 100), ImageBox.fit(ImageBox.COVER, 200, 100, 100, 100));
    assertEquals(new RectF(0, 0, 100, 50), ImageBox.fit(ImageBox.CONTAIN, 200, 100, 100, 100));
    assertEquals(new RectF(0, 0, 100, 100), ImageBox.fit(ImageBox.STRETCH, 200, 100, 100, 100));
    assertEquals(new RectF(0, 0, 20, 10), ImageBox.fit(ImageBox.CENTER, 20, 10, 100, 100));
    // Free space -100: centered, an offset, and a fraction.
    assertEquals(-50, ImageBox.offset(0, 0, -100), 0);
    assertEquals(7, ImageBox.offset(1, 7, -100), 0);
    assertEquals(-25, ImageBox.offset(2, 0.25f, -100), 0);
  }

  @Test
  public void decodeSamplesToTheRequestedSizeAndKeepsTheSourceSize() {
    Images.Image image = Images.decode(png(1000, 400), 300, 0);
    // Asked for 300 px, the decoded bitmap comes out 500 wide, half the source and still no
    // narrower than 300, while width and height keep the source's 1000 x 400.
    assertEquals(500, image.bitmap.getWidth());
    assertEquals(1000, image.width);
    assertEquals(400, image.height);
  }
}
