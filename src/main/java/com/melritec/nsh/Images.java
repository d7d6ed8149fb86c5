/*
 * The image loader. A request is keyed by uri, size and blur: a memory hit answers at once, any
 * other request joins or starts one background load for its key, and the load's callbacks run on
 * the main thread. A load asks the engine first: inline bytes for the uri, then a redirect. A local
 * uri is then opened; a web uri is looked up in the engine's disk cache and only then fetched over
 * the network, and the response goes back to the disk cache. Bitmaps are sampled down to the
 * requested size and blurred after decoding.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class Images {
  /** Called on the main thread: an image, or null with an error text. */
  interface Callback {
    void done(Image image, String error);

    /** Bytes received so far, and the total or -1 when unknown. */
    default void progress(long bytes, long total) {}
  }

  /** The engine's disk cache of fetched images, keyed by the fetched uri. */
  interface DiskCache {
    /** The cached bytes (a byte[]), or null on a miss. */
    Object lookup(String key);

    /**
     * Hands over every fetched response; for a successful one it returns the bytes to decode, or
     * null to use bytes as fetched.
     */
    byte[] complete(String key, int status, String[] headerNames, byte[] bytes, String[] headerValues);
  }

  /** The pixel size of an image, or an error text. */
  interface InfoCallback {
    void done(int width, int height, String error);
  }

  /** Bytes the engine holds for a uri (for example a bundled image), or null. */
  interface Inline {
    byte[] bytes(String uri);
  }

  /** The uri to fetch instead of uri, or null to keep it. */
  interface Redirects {
    String redirect(String uri, String scope);
  }

  /** A decoded image; width and height are the source's own pixel size. */
  static final class Image {
    final Bitmap bitmap;
    final int width, height;

    Image(Bitmap bitmap, int width, int height) {
      this.bitmap = bitmap;
      this.width = width;
      this.height = height;
    }
  }

  /** One background load and the callbacks waiting for it. */
  private final class Load implements Runnable {
    final String key, uri;
    final int size, blur;
    final List<Callback> callbacks = new ArrayList<>();
    Future<?> future;

    Load(String key, String uri, int size, int blur) {
      this.key = key;
      this.uri = uri;
      this.size = size;
      this.blur = blur;
    }

    @Override
    public void run() {
      Image image = null;
      String error;
      try {
        image = decode(fetch(uri, this), size, blur);
        error = image == null ? "cannot decode " + uri : null;
      } catch (IOException | RuntimeException e) {
        error = String.valueOf(e.getMessage());
      }
      Image result = image;
      String failure = error;
      main.post(() -> {
        // A load cancelled meanwhile has left loads and tells nobody.
        if (loads.get(key) != this) return;
        loads.remove(key);
        if (result != null) memory.put(key, result);
        for (Callback callback : callbacks) callback.done(result, failure);
      });
    }

    void progress(long bytes, long total) {
      main.post(() -> {
        if (loads.get(key) != this) return;
        for (Callback callback : new ArrayList<>(callbacks)) callback.progress(bytes, total);
      });
    }
  }

  Redirects redirects;
  Inline inline;
  DiskCache disk;
  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  // Daemon threads, so a pending load never keeps the process alive.
  private final ExecutorService executor = Executors.newFixedThreadPool(3, task -> {
    Thread thread = new Thread(task, "nsh-images");
    thread.setDaemon(true);
    return thread;
  });
  private final Map<String, Load> loads = new HashMap<>();
  // Sized in KiB: an eighth of the heap.
  private final LruCache<String, Image> memory =
    new LruCache<String, Image>((int) (Runtime.getRuntime().maxMemory() / 8192)) {
      @Override
      protected int sizeOf(String key, Image image) {
        return image.bitmap.getByteCount() / 1024;
      }
    };

  Images(Context context) {
    this.context = context;
  }

  /**
   * The image at once on a memory hit (no callback follows), otherwise null and callback runs
   * when the load ends. sizePx is the longer side wanted (0 for full size), blurPx a blur radius.
   */
  Image request(String uri, int sizePx, int blurPx, Callback callback) {
    String key = uri + '|' + sizePx + '|' + blurPx;
    Image hit = memory.get(key);
    if (hit != null) return hit;
    Load load = loads.get(key);
    if (load == null) {
      load = new Load(key, uri, sizePx, blurPx);
      loads.put(key, load);
      load.future = executor.submit(load);
    }
    load.callbacks.add(callback);
    return null;
  }

  /** Drops callback from its request; a load nobody waits for any more is stopped. */
  void cancel(String uri, int sizePx, int blurPx, Callback callback) {
    String key = uri + '|' + sizePx + '|' + blurPx;
    Load load = loads.get(key);
    if (load == null || !load.callbacks.remove(callback) || !load.callbacks.isEmpty()) return;
    loads.remove(key);
    load.future.cancel(true);
  }

  /** Reads the image's pixel size without decoding it; answers on the main thread. */
  void info(String uri, InfoCallback callback) {
    executor.execute(() -> {
      int width = 0, height = 0;
      String error = null;
      try {
        byte[] bytes = fetch(uri, null);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        width = bounds.outWidth;
        height = bounds.outHeight;
        if (width <= 0 || height <= 0) error = "cannot decode " + uri;
      } catch (IOException | RuntimeException e) {
        error = String.valueOf(e.getMessage());
      }
      int w = width, h = height;
      String failure = error;
      main.post(() -> callback.done(w, h, failure));
    });
  }

  /** The bytes of uri: inline, redirected, disk-cached, fetched or read from a local uri. */
  private byte[] fetch(String uri, Load load) throws IOException {
    Inline inline = this.inline;
    byte[] bytes = inline == null ? null : inline.bytes(uri);
    if (bytes != null) return bytes;
    Redirects redirects = this.redirects;
    String target = redirects == null ? null : redirects.redirect(uri, "image");
    if (target != null) uri = target;
    if (!uri.startsWith("http:") && !uri.startsWith("https:")) {
      try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
        if (in == null) throw new IOException("cannot open " + uri);
        return read(in, -1, null);
      }
    }
    DiskCache disk = this.disk;
    Object cached = disk == null ? null : disk.lookup(uri);
    if (cached instanceof byte[]) return (byte[]) cached;
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    try {
      int status = connection.getResponseCode();
      InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      bytes = body == null ? new byte[0] : read(body, connection.getContentLengthLong(), load);
      ArrayList<String> names = new ArrayList<>(), values = new ArrayList<>();
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (header.getKey() == null) continue; // the status line
        for (String value : header.getValue()) {
          names.add(header.getKey());
          values.add(value);
        }
      }
      byte[] kept = disk == null ? null :
        disk.complete(uri, status, names.toArray(new String[0]), bytes, values.toArray(new String[0]));
      if (status / 100 != 2) throw new IOException("HTTP " + status + " for " + uri);
      return kept != null ? kept : bytes;
    } finally {
      connection.disconnect();
    }
  }

  private static byte[] read(InputStream in, long total, Load load) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[16384];
    for (int n; (n = in.read(chunk)) > 0; ) {
      out.write(chunk, 0, n);
      if (load != null) load.progress(out.size(), total);
      if (Thread.interrupted()) throw new IOException("cancelled");
    }
    return out.toByteArray();
  }

  /**
   * Decodes at the largest power-of-two sampling that keeps the longer side at least sizePx, e.g.
   * a 1000 x 400 image asked at 300 px is sampled by 2 to 500 x 200. Null when not an image.
   */
  static Image decode(byte[] bytes, int sizePx, int blurPx) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    int width = options.outWidth, height = options.outHeight;
    if (width <= 0 || height <= 0) return null;
    options.inJustDecodeBounds = false;
    options.inSampleSize = sample(Math.max(width, height), sizePx);
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (bitmap == null) return null;
    if (blurPx > 0) bitmap = blur(bitmap, Math.max(1, blurPx / options.inSampleSize));
    return new Image(bitmap, width, height);
  }

  static int sample(int longer, int sizePx) {
    int sample = 1;
    if (sizePx > 0) while (longer / (sample * 2) >= sizePx) sample *= 2;
    return sample;
  }

  /** Two box blurs each way, close to a gaussian of the radius. */
  static Bitmap blur(Bitmap source, int radius) {
    int w = source.getWidth(), h = source.getHeight();
    int[] pixels = new int[w * h], turned = new int[w * h];
    source.getPixels(pixels, 0, w, 0, 0, w, h);
    for (int pass = 0; pass < 2; pass++) {
      blurRows(pixels, turned, w, h, radius);
      blurRows(turned, pixels, h, w, radius);
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
  }

  /** Box-blurs each row of in (w x h) into out transposed (h x w), so two calls blur both ways. */
  private static void blurRows(int[] in, int[] out, int w, int h, int r) {
    int span = 2 * r + 1;
    for (int y = 0; y < h; y++) {
      int row = y * w;
      int alpha = 0, red = 0, green = 0, blue = 0;
      for (int i = -r; i <= r; i++) {
        int p = in[row + Math.max(0, Math.min(w - 1, i))];
        alpha += p >>> 24;
        red += p >> 16 & 255;
        green += p >> 8 & 255;
        blue += p & 255;
      }
      for (int x = 0; x < w; x++) {
        out[x * h + y] = alpha / span << 24 | red / span << 16 | green / span << 8 | blue / span;
        int add = in[row + Math.min(w - 1, x + r + 1)], drop = in[row + Math.max(0, x - r)];
        alpha += (add >>> 24) - (drop >>> 24);
        red += (add >> 16 & 255) - (drop >> 16 & 255);
        green += (add >> 8 & 255) - (drop >> 8 & 255);
        blue += (add & 255) - (drop & 255);
      }
    }
  }
}
