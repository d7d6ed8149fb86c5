package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

/**
 * The background drawable of a node: shadows, fill, gradients, borders, masks and outline, all
 * following the corner shape. Sizes are pixels. Sides run top, right, bottom, left; corners run
 * left-top, right-top, right-bottom, left-bottom. Styles (border and outline): 0 solid, 1 dotted,
 * 2 dashed. Each shadow is five floats (dx, dy, blur, spread, inset flag) with one color.
 */
final class Decor extends Drawable {
  int fill;
  final float[] radii = new float[4];
  final float[] borderWidths = new float[4];
  final int[] borderColors = new int[4];
  int borderStyle;
  // Continuous corners start further along the edges and bend more gently.
  boolean continuous;
  // The transform origin, a fraction of the size or pixels; the center by default.
  float originX = 0.5f, originY = 0.5f;
  boolean originXFraction = true, originYFraction = true;
  boolean backfaceHidden;
  // A hidden decor draws nothing; the view's children still do.
  boolean hidden;
  float[] boxShadows = new float[0];
  int[] boxShadowColors = new int[0];
  Effects.Gradient[] gradients = new Effects.Gradient[0];
  Effects.Gradient[] masks = new Effects.Gradient[0];
  float outlineWidth;
  int outlineColor;
  int outlineStyle;
  float outlineOffset;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path(), inner = new Path(), scratch = new Path();
  private int alpha = 255;
  private float backdrop;
  private View backdropView;
  private boolean pivotWatched, backHidden;
  // Lets a view clip to and cast its elevation shadow from the corner shape at its own size.
  private final ViewOutlineProvider outline = new ViewOutlineProvider() {
    @Override
    public void getOutline(View view, Outline out) {
      outline(out, new Rect(0, 0, view.getWidth(), view.getHeight()));
    }
  };

  /** The corner shape of bounds shrunk by inset on every side; the radii shrink with it. */
  Path shape(Rect bounds, float inset, Path out) {
    return shape(bounds, new float[]{inset, inset, inset, inset}, out);
  }

  /**
   * Radii are clamped as a set: when two corners on one side would overlap, all of them shrink by
   * the same factor. A corner inset by the two sides it joins keeps the clamped radius less each
   * inset, so it may become elliptic (the inner edge of uneven borders).
   */
  private Path shape(Rect b, float[] insets, Path out) {
    out.reset();
    float w = b.width(), h = b.height();
    float reach = continuous ? 1.28f : 1f;
    float scale = 1;
    for (int side = 0; side < 4; side++) {
      float sum = (radii[side] + radii[(side + 1) % 4]) * reach;
      if (sum > 0) scale = Math.min(scale, (side % 2 == 0 ? w : h) / sum);
    }
    float[] xy = new float[8];
    for (int corner = 0; corner < 4; corner++) {
      float r = radii[corner] * scale * reach;
      // A square corner stays square when the shape grows (spread shadows, outlines).
      if (r <= 0) continue;
      // Corner 0 joins left and top, 1 right and top, 2 right and bottom, 3 left and bottom.
      xy[corner * 2] = Math.max(0, r - insets[corner == 1 || corner == 2 ? 1 : 3]);
      xy[corner * 2 + 1] = Math.max(0, r - insets[corner < 2 ? 0 : 2]);
    }
    float l = b.left + insets[3], t = b.top + insets[0];
    float r = b.right - insets[1], bt = b.bottom - insets[2];
    if (r <= l || bt <= t) return out;
    // c places the control points: 0.4477 traces a quarter circle, 0.2769 passes through the same
    // middle point from the longer reach.
    float c = continuous ? 0.2769f : 0.4477f;
    out.moveTo(l + xy[0], t);
    out.lineTo(r - xy[2], t);
    out.cubicTo(r - xy[2] * c, t, r, t + xy[3] * c, r, t + xy[3]);
    out.lineTo(r, bt - xy[5]);
    out.cubicTo(r, bt - xy[5] * c, r - xy[4] * c, bt, r - xy[4], bt);
    out.lineTo(l + xy[6], bt);
    out.cubicTo(l + xy[6] * c, bt, l, bt - xy[7] * c, l, bt - xy[7]);
    out.lineTo(l, t + xy[1]);
    out.cubicTo(l, t + xy[1] * c, l + xy[0] * c, t, l + xy[0], t);
    out.close();
    return out;
  }

  @Override
  public void draw(Canvas canvas) {
    if (hidden) return;
    Rect b = getBounds();
    shape(b, 0, path);
    shadows(canvas, b, false);
    int layer = masks.length > 0 ? canvas.saveLayer(null, null) : -1;
    if (backdrop > 0) backdrop(canvas, b);
    if (fill >>> 24 != 0) canvas.drawPath(path, color(fill));
    // The first gradient lies on top.
    for (int i = gradients.length - 1; i >= 0; i--) {
      color(0xff000000).setShader(gradients[i].shader(b));
      canvas.drawPath(path, paint);
      paint.setShader(null);
    }
    shadows(canvas, b, true);
    borders(canvas, b);
    if (layer >= 0) {
      // Masks keep the decor only where their own alpha is.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      for (Effects.Gradient mask : masks) {
        color(0xff000000).setShader(mask.shader(b));
        canvas.drawRect(b, paint);
      }
      paint.setShader(null);
      paint.setXfermode(null);
      canvas.restoreToCount(layer);
    }
    if (outlineWidth > 0 && outlineColor >>> 24 != 0) {
      float out = outlineOffset + outlineWidth / 2;
      stroke(canvas, shape(b, -out, scratch), outlineColor, outlineWidth, outlineStyle);
    }
  }

  private void borders(Canvas canvas, Rect b) {
    float[] w = borderWidths;
    if (w[0] <= 0 && w[1] <= 0 && w[2] <= 0 && w[3] <= 0) return;
    if (borderStyle != 0) {
      // Dotted and dashed borders stroke the middle of the border in the top color.
      float half = Math.max(Math.max(w[0], w[1]), Math.max(w[2], w[3])) / 2;
      stroke(canvas, shape(b, half, scratch), borderColors[0], half * 2, borderStyle);
      return;
    }
    shape(b, w, inner);
    scratch.set(path);
    scratch.addPath(inner);
    scratch.setFillType(Path.FillType.EVEN_ODD);
    int[] colors = borderColors;
    if (colors[0] == colors[1] && colors[1] == colors[2] && colors[2] == colors[3]) {
      if (colors[0] >>> 24 != 0) canvas.drawPath(scratch, color(colors[0]));
      return;
    }
    // Each side owns the trapezoid between the outer and inner corners of the box.
    float l = b.left, t = b.top, r = b.right, bt = b.bottom;
    float il = l + w[3], it = t + w[0], ir = r - w[1], ib = bt - w[2];
    float[][] sides = {
      {l, t, r, t, ir, it, il, it}, {r, t, r, bt, ir, ib, ir, it},
      {r, bt, l, bt, il, ib, ir, ib}, {l, bt, l, t, il, it, il, ib}};
    Path clip = new Path();
    for (int side = 0; side < 4; side++) {
      if (w[side] <= 0 || colors[side] >>> 24 == 0) continue;
      float[] p = sides[side];
      clip.reset();
      clip.moveTo(p[0], p[1]);
      clip.lineTo(p[2], p[3]);
      clip.lineTo(p[4], p[5]);
      clip.lineTo(p[6], p[7]);
      clip.close();
      canvas.save();
      canvas.clipPath(clip);
      canvas.drawPath(scratch, color(colors[side]));
      canvas.restore();
    }
  }

  private void stroke(Canvas canvas, Path shape, int color, float width, int style) {
    color(color).setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width);
    paint.setStrokeCap(style == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
    if (style == 1) paint.setPathEffect(new DashPathEffect(new float[]{0, width * 2}, 0));
    else if (style == 2) paint.setPathEffect(new DashPathEffect(new float[]{width * 3, width * 2}, 0));
    canvas.drawPath(shape, paint);
    paint.setPathEffect(null);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Outer shadows are cut out under the box and grow by their spread; inset shadows fall inside
   * the borders around a hole shrunk by their spread. The first shadow lies on top.
   */
  private void shadows(Canvas canvas, Rect b, boolean inset) {
    for (int i = boxShadowColors.length - 1; i >= 0; i--) {
      float dx = boxShadows[i * 5], dy = boxShadows[i * 5 + 1], blur = boxShadows[i * 5 + 2];
      float spread = boxShadows[i * 5 + 3];
      if ((boxShadows[i * 5 + 4] != 0) != inset || boxShadowColors[i] >>> 24 == 0) continue;
      canvas.save();
      // Skia's blur radius for a CSS blur length, whose sigma is half of it.
      color(boxShadowColors[i]).setMaskFilter(
        blur > 0 ? new BlurMaskFilter(blur * 0.866f, BlurMaskFilter.Blur.NORMAL) : null);
      if (inset) {
        float[] in = borderWidths;
        canvas.clipPath(shape(b, in, inner));
        shape(b, new float[]{in[0] + spread, in[1] + spread, in[2] + spread, in[3] + spread}, scratch);
        scratch.offset(dx, dy);
        float out = blur + Math.abs(dx) + Math.abs(dy) + 1;
        scratch.addRect(b.left - out, b.top - out, b.right + out, b.bottom + out, Path.Direction.CW);
        scratch.setFillType(Path.FillType.EVEN_ODD);
      } else {
        canvas.clipOutPath(path);
        shape(b, -spread, scratch);
        scratch.offset(dx, dy);
      }
      canvas.drawPath(scratch, paint);
      paint.setMaskFilter(null);
      scratch.setFillType(Path.FillType.WINDING);
      canvas.restore();
    }
  }

  /**
   * A backdrop blur paints what lies behind the view in its parent, drawn small and scaled back up
   * with filtering, inside the corner shape. It is taken again whenever the view redraws.
   */
  private void backdrop(Canvas canvas, Rect b) {
    View view = backdropView;
    if (view == null || !(view.getParent() instanceof ViewGroup) || b.isEmpty()) return;
    ViewGroup parent = (ViewGroup) view.getParent();
    float s = 1 / Math.max(1, backdrop);
    Bitmap small = Bitmap.createBitmap(
      Math.max(1, Math.round(b.width() * s)), Math.max(1, Math.round(b.height() * s)),
      Bitmap.Config.ARGB_8888);
    Canvas behind = new Canvas(small);
    behind.scale(s, s);
    behind.translate(-view.getLeft(), -view.getTop());
    if (parent.getBackground() != null) parent.getBackground().draw(behind);
    for (int i = 0; i < parent.getChildCount() && parent.getChildAt(i) != view; i++) {
      View child = parent.getChildAt(i);
      if (child.getVisibility() != View.VISIBLE) continue;
      behind.save();
      behind.translate(child.getLeft(), child.getTop());
      child.draw(behind);
      behind.restore();
    }
    canvas.save();
    canvas.clipPath(path);
    canvas.drawBitmap(small, null, b, new Paint(Paint.FILTER_BITMAP_FLAG));
    canvas.restore();
  }

  private Paint color(int color) {
    paint.setColor(color);
    paint.setAlpha((color >>> 24) * alpha / 255);
    return paint;
  }

  void setBackdrop(View view, float blur) {
    backdrop = blur;
    backdropView = blur > 0 ? view : null;
    invalidateSelf();
  }

  /** Sets the pivot from the origin now and again whenever the view's size changes. */
  void applyPivot(View view) {
    if (!pivotWatched) {
      pivotWatched = true;
      view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> applyPivot(v));
    }
    view.setPivotX(originXFraction ? originX * view.getWidth() : originX);
    view.setPivotY(originYFraction ? originY * view.getHeight() : originY);
  }

  /**
   * With a hidden backface the view turns invisible while rotations about X and Y together show
   * its back; it only makes visible again a view it hid itself.
   */
  void applyBackface(View view) {
    boolean back = backfaceHidden
      && Math.cos(Math.toRadians(view.getRotationX())) * Math.cos(Math.toRadians(view.getRotationY())) < 0;
    if (back == backHidden) return;
    backHidden = back;
    view.setVisibility(back ? View.INVISIBLE : View.VISIBLE);
  }

  /** The view's outline follows the corner shape; clip also cuts its drawing to it. */
  void clip(View view, boolean clip) {
    view.setOutlineProvider(outline);
    view.setClipToOutline(clip);
    view.invalidateOutline();
  }

  @Override
  public void getOutline(Outline out) {
    outline(out, getBounds());
  }

  private void outline(Outline out, Rect b) {
    float r = radii[0];
    boolean even = !continuous && radii[1] == r && radii[2] == r && radii[3] == r;
    if (even || Build.VERSION.SDK_INT < 30) {
      // Uniform corners clamp to half the shorter side.
      out.setRoundRect(b, Math.min(r, Math.min(b.width(), b.height()) / 2f));
    } else {
      out.setPath(shape(b, 0, new Path()));
    }
    out.setAlpha(hidden ? 0 : (fill >>> 24) / 255f);
  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
