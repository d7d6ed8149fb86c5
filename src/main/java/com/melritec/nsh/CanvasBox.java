package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Node kind 14: draws its CANVAS command list (see CanvasRender) in dp, with animated slots. */
final class CanvasBox extends View implements Node {
  final Mounter mounter;
  final int id;
  /** Loaded images by name; Mounter fills it for the names setDrawing returns. */
  final HashMap<String, Images.Image> images = new HashMap<>();
  private int[] commands = new int[0];
  private Object[] strings;
  private float[] slots = new float[0];

  CanvasBox(Context context, Mounter mounter, int id) {
    super(context);
    this.mounter = mounter;
    this.id = id;
  }

  @Override
  public int nodeId() {
    return id;
  }

  /** Replaces the drawing; returns the image names it uses. */
  List<String> setDrawing(int[] commands, Object[] strings) {
    List<String> names = CanvasRender.images(commands, strings);
    this.commands = commands;
    this.strings = strings;
    images.keySet().retainAll(names);
    invalidate();
    return names;
  }

  /** An animated value the drawing reads through its slot numbers. */
  void setSlot(int slot, float value) {
    if (slot >= slots.length) slots = Arrays.copyOf(slots, slot + 1);
    slots[slot] = value;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.save();
    canvas.scale(mounter.density, mounter.density);
    CanvasRender.draw(canvas, commands, strings, images, slots);
    canvas.restore();
  }
}
