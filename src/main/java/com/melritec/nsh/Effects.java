package com.melritec.nsh;

import android.animation.TimeInterpolator;
import android.graphics.BlendMode;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.PointerIcon;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The effects block that ends a VIEW_STYLE record. Layout, little-endian, lengths in dp and
 * converted to pixels here, times in float milliseconds, easings as four cubic-bezier floats
 * (x1, y1, x2, y2):
 * transition props, duration, delay, easing; keyframe kind, duration, delay, iterations, easing;
 * filter count and per filter (kind, amount); blend; cursor; hidden; shadow count and per shadow
 * (dx, dy, blur, spread, inset, color); gradient count and gradients; mask count and gradients;
 * outline width, color, style, offset; backdrop blur.
 * A gradient is kind (0 linear, 1 radial), angle in degrees (0 points up, 90 right), stop count
 * and per stop (color, position 0..1).
 */
final class Effects {
  private static final int BLUR = 1;
  // Blend 1..15 in this order; 0 is normal.
  private static final BlendMode[] BLENDS = Build.VERSION.SDK_INT < 29 ? null : new BlendMode[]{
    null, BlendMode.MULTIPLY, BlendMode.SCREEN, BlendMode.OVERLAY, BlendMode.DARKEN,
    BlendMode.LIGHTEN, BlendMode.COLOR_DODGE, BlendMode.COLOR_BURN, BlendMode.HARD_LIGHT,
    BlendMode.SOFT_LIGHT, BlendMode.DIFFERENCE, BlendMode.EXCLUSION, BlendMode.HUE,
    BlendMode.SATURATION, BlendMode.COLOR, BlendMode.LUMINOSITY};
  // Cursor 1..20 in this order; 0 is the default pointer.
  private static final int[] CURSORS = {
    0, PointerIcon.TYPE_ARROW, PointerIcon.TYPE_HAND, PointerIcon.TYPE_TEXT,
    PointerIcon.TYPE_CROSSHAIR, PointerIcon.TYPE_ALL_SCROLL, PointerIcon.TYPE_GRAB,
    PointerIcon.TYPE_GRABBING, PointerIcon.TYPE_NO_DROP, PointerIcon.TYPE_HELP,
    PointerIcon.TYPE_WAIT, PointerIcon.TYPE_COPY, PointerIcon.TYPE_ALIAS,
    PointerIcon.TYPE_CONTEXT_MENU, PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW,
    PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW, PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW,
    PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW, PointerIcon.TYPE_ZOOM_IN,
    PointerIcon.TYPE_ZOOM_OUT, PointerIcon.TYPE_NULL};

  // Bits: 1 colors, 2 opacity, 4 translate/scale/rotate, 0x10 corners and border widths.
  int transitionProps;
  float transitionDuration, transitionDelay;
  private float[] transitionEasing;
  // Keyframe kinds: 0 none, 1 spin, 2 ping, 3 pulse, 4 bounce, 5 fade in, 6 fade out.
  int keyframes;
  float animationDuration, animationDelay;
  // Plays in all; negative repeats forever.
  int iterations;
  float[] animationEasing;
  Filters filters;
  int blend;
  int cursor;
  boolean hidden;
  float[] shadows;
  int[] shadowColors;
  Gradient[] gradients;
  Gradient[] masks;
  float outlineWidth;
  int outlineColor;
  int outlineStyle;
  float outlineOffset;
  final Backdrop backdrop = new Backdrop();

  static Effects read(ByteBuffer cursor, float density) {
    Effects fx = new Effects();
    fx.transitionProps = cursor.getInt();
    fx.transitionDuration = cursor.getFloat();
    fx.transitionDelay = cursor.getFloat();
    fx.transitionEasing = floats(cursor, 4);
    fx.keyframes = cursor.getInt();
    fx.animationDuration = cursor.getFloat();
    fx.animationDelay = cursor.getFloat();
    fx.iterations = cursor.getInt();
    fx.animationEasing = floats(cursor, 4);
    int count = cursor.getInt();
    fx.filters = new Filters(new int[count], new float[count]);
    for (int i = 0; i < count; i++) {
      int kind = fx.filters.kinds[i] = cursor.getInt();
      fx.filters.amounts[i] = cursor.getFloat() * (kind == BLUR ? density : 1);
    }
    fx.blend = cursor.getInt();
    fx.cursor = cursor.getInt();
    fx.hidden = cursor.getInt() != 0;
    count = cursor.getInt();
    fx.shadows = new float[count * 5];
    fx.shadowColors = new int[count];
    for (int i = 0; i < count; i++) {
      for (int j = 0; j < 4; j++) fx.shadows[i * 5 + j] = cursor.getFloat() * density;
      fx.shadows[i * 5 + 4] = cursor.getInt();
      fx.shadowColors[i] = cursor.getInt();
    }
    fx.gradients = gradients(cursor);
    fx.masks = gradients(cursor);
    fx.outlineWidth = cursor.getFloat() * density;
    fx.outlineColor = cursor.getInt();
    fx.outlineStyle = cursor.getInt();
    fx.outlineOffset = cursor.getFloat() * density;
    fx.backdrop.blur = cursor.getFloat() * density;
    return fx;
  }

  private static float[] floats(ByteBuffer cursor, int count) {
    float[] out = new float[count];
    for (int i = 0; i < count; i++) out[i] = cursor.getFloat();
    return out;
  }

  private static Gradient[] gradients(ByteBuffer cursor) {
    Gradient[] out = new Gradient[cursor.getInt()];
    for (int i = 0; i < out.length; i++) {
      Gradient g = out[i] = new Gradient();
      g.radial = cursor.getInt() == 1;
      g.angle = cursor.getFloat();
      g.colors = new int[cursor.getInt()];
      g.stops = new float[g.colors.length];
      for (int j = 0; j < g.colors.length; j++) {
        g.colors[j] = cursor.getInt();
        g.stops[j] = cursor.getFloat();
      }
    }
    return out;
  }

  TimeInterpolator transitionInterpolator() {
    float[] easing = transitionEasing;
    return t -> ease(easing, t);
  }

  /** The cubic bezier (0,0) (x1,y1) (x2,y2) (1,1) at time t: x is solved by bisection. */
  static float ease(float[] e, float t) {
    if (t <= 0 || t >= 1) return t;
    float lo = 0, hi = 1, s = t;
    for (int i = 0; i < 20; i++) {
      s = (lo + hi) / 2;
      if (bezier(e[0], e[2], s) < t) lo = s;
      else hi = s;
    }
    return bezier(e[1], e[3], s);
  }

  private static float bezier(float p1, float p2, float s) {
    float u = 1 - s;
    return 3 * u * u * s * p1 + 3 * u * s * s * p2 + s * s * s;
  }

  /**
   * Filters become one color matrix on a hardware layer, in list order, with blur as a render
   * effect where the platform has one; blend is the layer's blend mode.
   */
  static void apply(View view, Effects fx) {
    ColorMatrix matrix = null;
    float blur = 0;
    Filters f = fx.filters;
    for (int i = 0; i < f.kinds.length; i++) {
      if (f.kinds[i] == BLUR) {
        blur += f.amounts[i];
        continue;
      }
      ColorMatrix step = matrix(f.kinds[i], f.amounts[i]);
      if (step == null) continue;
      if (matrix == null) matrix = step;
      else matrix.postConcat(step);
    }
    boolean blends = BLENDS != null && fx.blend > 0 && fx.blend < BLENDS.length;
    Paint layer = null;
    if (matrix != null || blends) {
      layer = new Paint();
      if (matrix != null) layer.setColorFilter(new ColorMatrixColorFilter(matrix));
      if (blends) layer.setBlendMode(BLENDS[fx.blend]);
    }
    view.setLayerType(layer == null ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, layer);
    if (Build.VERSION.SDK_INT >= 31)
      view.setRenderEffect(blur > 0 ? RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.DECAL) : null);
  }

  /**
   * Kinds: 2 brightness, 3 contrast, 4 grayscale, 5 hue-rotate (degrees), 6 invert, 7 opacity,
   * 8 saturate, 9 sepia; amounts are fractions (1 = 100%).
   */
  private static ColorMatrix matrix(int kind, float a) {
    ColorMatrix m = new ColorMatrix();
    switch (kind) {
      case 2:
        m.setScale(a, a, a, 1);
        break;
      case 3: {
        float t = 127.5f * (1 - a);
        m.set(new float[]{a, 0, 0, 0, t, 0, a, 0, 0, t, 0, 0, a, 0, t, 0, 0, 0, 1, 0});
        break;
      }
      case 4:
        m.setSaturation(1 - Math.min(1, a));
        break;
      case 5: {
        double r = Math.toRadians(a);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        m.set(rgb(new float[]{
          .213f + c * .787f - s * .213f, .715f - c * .715f - s * .715f, .072f - c * .072f + s * .928f,
          .213f - c * .213f + s * .143f, .715f + c * .285f + s * .140f, .072f - c * .072f - s * .283f,
          .213f - c * .213f - s * .787f, .715f - c * .715f + s * .715f, .072f + c * .928f + s * .072f}, 0));
        break;
      }
      case 6: {
        float k = 1 - 2 * a;
        m.set(rgb(new float[]{k, 0, 0, 0, k, 0, 0, 0, k}, 255 * a));
        break;
      }
      case 7:
        m.setScale(1, 1, 1, a);
        break;
      case 8:
        m.setSaturation(a);
        break;
      case 9: {
        float u = 1 - Math.min(1, a);
        m.set(rgb(new float[]{
          .393f + .607f * u, .769f - .769f * u, .189f - .189f * u,
          .349f - .349f * u, .686f + .314f * u, .168f - .168f * u,
          .272f - .272f * u, .534f - .534f * u, .131f + .869f * u}, 0));
        break;
      }
      default:
        return null;
    }
    return m;
  }

  // A 4x5 color matrix from a 3x3 color part and an offset added to each color channel.
  private static float[] rgb(float[] c, float offset) {
    return new float[]{
      c[0], c[1], c[2], 0, offset, c[3], c[4], c[5], 0, offset, c[6], c[7], c[8], 0, offset,
      0, 0, 0, 1, 0};
  }

  static void cursor(View view, int cursor) {
    view.setPointerIcon(cursor <= 0 || cursor >= CURSORS.length
      ? null : PointerIcon.getSystemIcon(view.getContext(), CURSORS[cursor]));
  }

  /**
   * One frame of keyframe motion at progress 0..1 through an iteration, eased. Bounce lifts the
   * view by a quarter of its height.
   */
  static void keyframes(int kind, float progress, int viewHeight, float[] easing, Motion out) {
    float e = ease(easing, progress);
    out.alpha = 1;
    out.scale = 1;
    out.rotate = 0;
    out.ty = 0;
    switch (kind) {
      case 1:
        out.rotate = 360 * e;
        break;
      case 2:
        out.scale = 1 + e;
        out.alpha = 1 - e;
        break;
      case 3:
        out.alpha = 1 - 0.5f * (float) Math.sin(Math.PI * e);
        break;
      case 4:
        out.ty = -0.25f * viewHeight * (float) Math.sin(Math.PI * e);
        break;
      case 5:
        out.alpha = e;
        break;
      case 6:
        out.alpha = 1 - e;
        break;
      default:
        break;
    }
  }

  /** Keyframe output for one frame: alpha and scale multiply, rotate (degrees) and ty (px) add. */
  static final class Motion {
    float alpha = 1, scale = 1, rotate, ty;
  }

  static final class Backdrop {
    float blur;
  }

  static final class Filters {
    final int[] kinds;
    final float[] amounts;

    Filters(int[] kinds, float[] amounts) {
      this.kinds = kinds;
      this.amounts = amounts;
    }

    boolean same(Filters other) {
      return Arrays.equals(kinds, other.kinds) && Arrays.equals(amounts, other.amounts);
    }
  }

  /** A linear or radial gradient, painted over the decor's bounds. */
  static final class Gradient {
    boolean radial;
    float angle;
    int[] colors;
    float[] stops;

    /**
     * Linear: the gradient line runs through the center at the angle, long enough that its ends
     * meet the corners. Radial: from the center out to the farthest corner.
     */
    Shader shader(Rect b) {
      float cx = b.exactCenterX(), cy = b.exactCenterY();
      // A shader needs two colors: fewer paint one flat color (none is transparent).
      int one = colors.length == 0 ? 0 : colors[0];
      int[] c = colors.length < 2 ? new int[]{one, one} : colors;
      float[] p = colors.length < 2 ? null : stops;
      if (radial) {
        float r = (float) Math.hypot(b.width(), b.height()) / 2;
        return new RadialGradient(cx, cy, Math.max(r, 1), c, p, Shader.TileMode.CLAMP);
      }
      double a = Math.toRadians(angle);
      float dx = (float) Math.sin(a), dy = (float) -Math.cos(a);
      float half = (Math.abs(b.width() * dx) + Math.abs(b.height() * dy)) / 2;
      return new LinearGradient(
        cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half, c, p, Shader.TileMode.CLAMP);
    }
  }
}
