package com.melritec.nsh;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

/** Mounts box 2 in an activity at density 2 (xhdpi) and builds style batches for the style tests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public abstract class StyleBatch {
  NshView view;

  @Before
  public void start() {
    ShadowNative.reset();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    view = new NshView(activity);
    activity.setContentView(view);
    view.loadAssetBundle("nsh");
    ShadowLooper.idleMainLooper();
    // Frames wait for the clock; otherwise each frame a redraw asks for moves the clock on.
    ShadowChoreographer.setPaused(true);
    // CREATE box 2, INSERT it under the root, FRAME it at 0, 0, 50 x 40 dp.
    mount(0, 2, 0, 1, 1, 2, -1, 4, 2, 0f, 0f, 50f, 40f);
  }

  void mount(Object... values) {
    ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (Object value : values) {
      if (value instanceof Float) buffer.putFloat((Float) value);
      else buffer.putInt((Integer) value);
    }
    view.mount(buffer.array(), new Object[]{"Save", "save", "Save it", "activate", "Saved"}, 1);
  }

  /**
   * A VIEW_STYLE record for node 2 with even corners and borders, translate x, rotation, elevation
   * 3 dp, a centered origin, and the given effects block (or an empty one).
   */
  static Object[] style(int fill, float radius, float border, int borderColor, float opacity,
    float tx, float rotate, Object... effects) {
    List<Object> out = new ArrayList<>(Arrays.asList(5, 2, fill, radius, radius, radius, radius, 0,
      border, border, border, border, borderColor, borderColor, borderColor, borderColor, 0,
      opacity, 0, tx, 0f, 1f, 1f, rotate, 0f, 0f, 0f, 0, 0, 3f, 1, 0.5f, 1, 0.5f, 0));
    out.addAll(Arrays.asList(effects.length > 0 ? effects : effects(0, 0f)));
    return out.toArray();
  }

  /** An effects block with a linear transition and nothing else. */
  static Object[] effects(int transitionProps, float duration) {
    return new Object[]{transitionProps, duration, 0f, 0f, 0f, 0f, 0f,
      0, 0f, 0f, 0, 0f, 0f, 0f, 0f, 0, 0, 0, 0, 0, 0, 0, 0f, 0, 0, 0f, 0f};
  }

  /** Runs the frames of the next ms milliseconds. */
  static void advance(long ms) {
    for (long t = 0; t < ms; t += 5) ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
  }

  static ShadowLegacyCanvas draw(View view) {
    Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
    view.draw(canvas);
    return Shadow.extract(canvas);
  }
}
