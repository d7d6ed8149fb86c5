/*
 * Canvas drawings: the int command lists of the CANVAS op and of command 55. Each command is an
 * opcode and its arguments. A number is a float's raw bits, except the NaN bits 0x7fa00000 | slot,
 * which read the animated canvas slot of that number (0 where none is set).
 * Colors are ARGB ints and strings are indexes into the batch's strings. Shapes are filled with
 * the fill color and outlined with the stroke, skipping either while it is transparent or the
 * stroke's width is 0. Coordinates are in dp.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CanvasRender {
  static final int SAVE = 0, RESTORE = 1, TRANSLATE = 2, SCALE = 3, ROTATE = 4, ALPHA = 5,
    FILL = 6, STROKE = 7, RECT = 8, ROUND_RECT = 9, OVAL = 10, LINE = 11, MOVE_TO = 12,
    LINE_TO = 13, QUAD_TO = 14, CUBIC_TO = 15, CLOSE = 16, PATH = 17, TEXT = 18, IMAGE = 19,
    CLIP = 20;
  /** Argument count per opcode. */
  private static final int[] ARGS = {0, 0, 2, 2, 1, 1, 1, 2, 4, 5, 4, 4, 2, 2, 4, 6, 0, 0, 4, 5, 4};
  private static final int SLOT = 0x7fa00000, SLOT_MASK = 0xfff00000;

  private CanvasRender() {}

  /**
   * Command 55: draws the commands on a width x height (dp) image at scale pixels per dp, once
   * the images it names are loaded, and reports it through canvasImage under the request id with
   * the format (0 PNG, 1 JPEG, 2 WebP) and its mime type.
   */
  static void render(
    Mounter mounter, int request, int width, int height, float scale, int format, int[] commands,
    Object[] strings) {
    List<String> names = images(commands, strings);
    HashMap<String, Images.Image> images = new HashMap<>();
    int[] waiting = {names.size()};
    Runnable finish = () -> {
      Bitmap bitmap = Bitmap.createBitmap(
        Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)),
        Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.scale(scale, scale);
      draw(canvas, commands, strings, images, null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Bitmap.CompressFormat compress = format == 1 ? Bitmap.CompressFormat.JPEG :
        format == 2 ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
      bitmap.compress(compress, 90, out);
      bitmap.recycle();
      mounter.canvasImage(request, out.toByteArray(), format,
        format == 1 ? "image/jpeg" : format == 2 ? "image/webp" : "image/png");
    };
    if (names.isEmpty()) finish.run();
    for (String name : names) {
      // A failed image is left out of the drawing, as on screen.
      Images.Callback loaded = (image, error) -> {
        if (image != null) images.put(name, image);
        if (--waiting[0] == 0) finish.run();
      };
      Images.Image hit = mounter.images.request(name, 0, 0, loaded);
      if (hit != null) loaded.done(hit, null);
    }
  }

  /** The distinct image names a drawing uses; an unknown opcode throws, its length being unknown. */
  static List<String> images(int[] commands, Object[] strings) {
    ArrayList<String> names = new ArrayList<>();
    for (int i = 0; i < commands.length; ) {
      int op = commands[i];
      if (op < 0 || op >= ARGS.length) throw new IllegalStateException("nsh: unknown canvas command " + op);
      if (op == IMAGE && !names.contains((String) strings[commands[i + 1]]))
        names.add((String) strings[commands[i + 1]]);
      i += 1 + ARGS[op];
    }
    return names;
  }

  /** Draws a checked command list; images missing from images are skipped. */
  static void draw(
    Canvas canvas, int[] commands, Object[] strings, Map<String, Images.Image> images, float[] slots) {
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    stroke.setStyle(Paint.Style.STROKE);
    stroke.setStrokeCap(Paint.Cap.ROUND);
    stroke.setStrokeJoin(Paint.Join.ROUND);
    fill.setColor(0xff000000);
    stroke.setColor(0);
    int fillColor = 0xff000000, strokeColor = 0;
    float alpha = 1;
    Path path = new Path();
    RectF rect = new RectF();
    float[] n = new float[6];
    int save = canvas.save();
    for (int i = 0; i < commands.length; ) {
      int op = commands[i], at = i + 1;
      for (int k = 0; k < ARGS[op]; k++) n[k] = number(commands[at + k], slots);
      i = at + ARGS[op];
      // Rectangles are x, y, width, height; an image's follow its name.
      int r = op == IMAGE ? 1 : 0;
      rect.set(n[r], n[r + 1], n[r] + n[r + 2], n[r + 1] + n[r + 3]);
      switch (op) {
        case SAVE:
          canvas.save();
          break;
        case RESTORE:
          if (canvas.getSaveCount() > save + 1) canvas.restore();
          break;
        case TRANSLATE:
          canvas.translate(n[0], n[1]);
          break;
        case SCALE:
          canvas.scale(n[0], n[1]);
          break;
        case ROTATE:
          canvas.rotate(n[0]);
          break;
        case ALPHA:
          alpha = Math.max(0, Math.min(1, n[0]));
          fill.setColor(fade(fillColor, alpha));
          stroke.setColor(fade(strokeColor, alpha));
          break;
        case FILL:
          fillColor = commands[at];
          fill.setColor(fade(fillColor, alpha));
          break;
        case STROKE:
          strokeColor = commands[at];
          stroke.setColor(fade(strokeColor, alpha));
          stroke.setStrokeWidth(n[1]);
          break;
        case RECT:
          if (fill.getAlpha() != 0) canvas.drawRect(rect, fill);
          if (strokes(stroke)) canvas.drawRect(rect, stroke);
          break;
        case ROUND_RECT:
          if (fill.getAlpha() != 0) canvas.drawRoundRect(rect, n[4], n[4], fill);
          if (strokes(stroke)) canvas.drawRoundRect(rect, n[4], n[4], stroke);
          break;
        case OVAL:
          if (fill.getAlpha() != 0) canvas.drawOval(rect, fill);
          if (strokes(stroke)) canvas.drawOval(rect, stroke);
          break;
        case LINE:
          if (strokes(stroke)) canvas.drawLine(n[0], n[1], n[2], n[3], stroke);
          break;
        case MOVE_TO:
          path.moveTo(n[0], n[1]);
          break;
        case LINE_TO:
          path.lineTo(n[0], n[1]);
          break;
        case QUAD_TO:
          path.quadTo(n[0], n[1], n[2], n[3]);
          break;
        case CUBIC_TO:
          path.cubicTo(n[0], n[1], n[2], n[3], n[4], n[5]);
          break;
        case CLOSE:
          path.close();
          break;
        case PATH:
          if (fill.getAlpha() != 0) canvas.drawPath(path, fill);
          if (strokes(stroke)) canvas.drawPath(path, stroke);
          path.reset();
          break;
        case TEXT:
          fill.setTextSize(n[3]);
          canvas.drawText((String) strings[commands[at]], n[1], n[2], fill);
          break;
        case IMAGE: {
          Images.Image image = images.get((String) strings[commands[at]]);
          if (image == null) break;
          int before = fill.getAlpha();
          fill.setAlpha(Math.round(255 * alpha));
          canvas.drawBitmap(image.bitmap, null, rect, fill);
          fill.setAlpha(before);
        }
        break;
        case CLIP:
          canvas.clipRect(rect);
          break;
      }
    }
    canvas.restoreToCount(save);
  }

  private static float number(int bits, float[] slots) {
    if ((bits & SLOT_MASK) != SLOT) return Float.intBitsToFloat(bits);
    int slot = bits & ~SLOT_MASK;
    return slots != null && slot < slots.length ? slots[slot] : 0;
  }

  private static boolean strokes(Paint stroke) {
    return stroke.getAlpha() != 0 && stroke.getStrokeWidth() > 0;
  }

  private static int fade(int color, float alpha) {
    return Math.round((color >>> 24) * alpha) << 24 | color & 0xffffff;
  }
}
