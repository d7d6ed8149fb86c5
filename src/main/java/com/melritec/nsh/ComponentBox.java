package com.melritec.nsh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

/**
 * Kind 15: shows the view of the NshComponent attached to it, filling the box's frame. Props the
 * native side animates arrive by slot number; slots names the prop of each slot.
 */
final class ComponentBox extends ViewGroup implements Node {
  final Mounter mounter;
  final int id;
  NshComponent component;
  String[] slots;
  // Props that animated outputs have set since the last DYNAMIC.
  private final HashSet<String> animated = new HashSet<>();

  ComponentBox(Context context, Mounter mounter, int id) {
    super(context);
    this.mounter = mounter;
    this.id = id;
  }

  @Override
  public int nodeId() {
    return id;
  }

  /** Replaces the shown component with a newly built one. */
  void attach(NshComponent component) {
    removeAllViews();
    animated.clear();
    this.component = component;
    addView(component.view());
  }

  void destroy() {
    removeAllViews();
    animated.clear();
    component = null;
  }

  /** A number arrives as a Double; a color travels as raw float bits and arrives as an Integer. */
  void setAnimated(int slot, boolean color, float value) {
    if (component == null || slots == null || slot >= slots.length || slots[slot] == null) return;
    animated.add(slots[slot]);
    component.setProp(slots[slot], color ? (Object) Float.floatToRawIntBits(value) : (Object) (double) value);
  }

  /** Animated props go back to the component's defaults. */
  void forgetAnimated() {
    if (component != null) for (String key : animated) component.setProp(key, null);
    animated.clear();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
  }

  // The component's view fills the box.
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.measure(
        MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
      child.layout(0, 0, r - l, b - t);
    }
  }
}
