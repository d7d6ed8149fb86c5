package com.melritec.nsh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Node kind 2: shows one image (or its placeholder), fitted by its resize mode and position.
 * Mounter owns the loading and its bookkeeping fields; the box draws and fades.
 */
final class ImageBox extends View implements Node {
  // Resize modes.
  static final int COVER = 0, CONTAIN = 1, STRETCH = 2, REPEAT = 3, CENTER = 4;

  final int id;
  final Images.Callback callback, placeholderCallback;
  final Decor decor = new Decor();
  Pressable press;
  String uri, placeholderUri;
  int blurPx, requestedPx, placeholderPx;
  /** -1 means the default fade. */
  int fadeMs;
  int resizeMode;
  /**
   * Position per axis: unit 0 centers, 1 is an offset in pixels, 2 a fraction of the free space.
   * X's unit is in bits 0-1, Y's in bits 2-3.
   */
  int positionFlags;
  float positionX, positionY;
  boolean imageShown;

  private Images.Image image, previous;
  // How far the fade from previous to image has come, 0 to 1.
  private float shown = 1;
  private ValueAnimator fade;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private final Path corners = new Path();
  private final Rect bounds = new Rect();

  ImageBox(Context context, int id, Images.Callback callback, Images.Callback placeholderCallback) {
    super(context);
    this.id = id;
    this.callback = callback;
    this.placeholderCallback = placeholderCallback;
    setBackground(decor);
  }

  @Override
  public int nodeId() {
    return id;
  }

  /** Shows image (null clears), fading it in over the old one for fadeMs. */
  void setImage(Images.Image image, int fadeMs) {
    if (fade != null) fade.cancel();
    fade = null;
    previous = fadeMs > 0 ? this.image : null;
    this.image = image;
    shown = 1;
    if (fadeMs > 0 && image != null) {
      shown = 0;
      fade = ValueAnimator.ofFloat(0, 1).setDuration(fadeMs);
      fade.addUpdateListener(animator -> {
        shown = (float) animator.getAnimatedValue();
        if (shown >= 1) previous = null;
        invalidate();
      });
      fade.start();
    }
    invalidate();
  }

  /** Tints the image's pixels with color; 0 removes the tint. */
  void setTint(int color) {
    paint.setColorFilter(color == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (press == null || !isClickable()) return super.onTouchEvent(event);
    press.onTouchEvent(event);
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (image == null && previous == null) return;
    canvas.save();
    bounds.set(0, 0, getWidth(), getHeight());
    // Rounded corners clip the picture too.
    if (decor.radii[0] > 0 || decor.radii[1] > 0 || decor.radii[2] > 0 || decor.radii[3] > 0) {
      corners.reset();
      canvas.clipPath(decor.shape(bounds, 0, corners));
    }
    if (previous != null) draw(canvas, previous, 255);
    if (image != null) draw(canvas, image, Math.round(255 * shown));
    canvas.restore();
  }

  private void draw(Canvas canvas, Images.Image picture, int alpha) {
    paint.setAlpha(alpha);
    float w = getWidth(), h = getHeight();
    RectF to = fit(resizeMode, picture.width, picture.height, w, h);
    to.offsetTo(
      offset(positionFlags & 3, positionX, w - to.width()),
      offset(positionFlags >> 2 & 3, positionY, h - to.height()));
    if (resizeMode == REPEAT) {
      // Tiles at the image's own size, starting where the positioned first tile lies.
      BitmapShader tiles = new BitmapShader(picture.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      Matrix matrix = new Matrix();
      matrix.setScale(to.width() / picture.bitmap.getWidth(), to.height() / picture.bitmap.getHeight());
      matrix.postTranslate(to.left, to.top);
      tiles.setLocalMatrix(matrix);
      paint.setShader(tiles);
      canvas.drawRect(0, 0, w, h, paint);
      paint.setShader(null);
    } else {
      canvas.drawBitmap(picture.bitmap, null, to, paint);
    }
  }

  /**
   * The drawn size of a w x h image in a box, at 0, 0. Example: 200 x 100 in 100 x 100 is
   * 200 x 100 for cover, 100 x 50 for contain, 100 x 100 for stretch, 200 x 100 for repeat
   * and 100 x 50 for center, which only ever shrinks.
   */
  static RectF fit(int mode, float w, float h, float boxW, float boxH) {
    float scale;
    switch (mode) {
      case CONTAIN:
        scale = Math.min(boxW / w, boxH / h);
        break;
      case STRETCH:
        return new RectF(0, 0, boxW, boxH);
      case REPEAT:
        scale = 1;
        break;
      case CENTER:
        scale = Math.min(1, Math.min(boxW / w, boxH / h));
        break;
      default:
        scale = Math.max(boxW / w, boxH / h);
    }
    return new RectF(0, 0, w * scale, h * scale);
  }

  /** Where the image starts on one axis, given the box's free space (negative when it overflows). */
  static float offset(int unit, float value, float free) {
    if (unit == 1) return value;
    if (unit >= 2) return free * value;
    return free / 2;
  }
}
