package com.melritec.nsh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Switch;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The built-in "nsh/switch": an Android Switch. Props: value, disabled, tintColor (the track when
 * on) and thumbColor, colors as ARGB numbers. A toggle by the user reports "change" with the new
 * value; values set by props or the setValue command report nothing.
 */
final class SwitchComponent implements NshComponent {
  private final Switch view;
  private final BooleanSupplier night;
  private Integer tint, thumb;
  // Set while the value changes from a prop or command, so the listener stays quiet.
  private boolean quiet;

  SwitchComponent(Context context, NshComponentContext ctx, BooleanSupplier night) {
    this.night = night;
    view = new Switch(context);
    view.setOnCheckedChangeListener((button, checked) -> {
      if (!quiet) ctx.emit("change", checked);
    });
    colors();
  }

  @Override
  public View view() {
    return view;
  }

  @Override
  public void setProp(String key, Object value) {
    switch (key) {
      case "value":
        set(Boolean.TRUE.equals(value));
        break;
      case "disabled":
        view.setEnabled(!Boolean.TRUE.equals(value));
        break;
      case "tintColor":
        tint = Json.color(value);
        colors();
        break;
      case "thumbColor":
        thumb = Json.color(value);
        colors();
        break;
      default:
        break;
    }
  }

  @Override
  public void command(String method, Object args) {
    if (args instanceof List && !((List<?>) args).isEmpty()) args = ((List<?>) args).get(0);
    if (method.equals("setValue")) set(Boolean.TRUE.equals(args));
  }

  void appearanceChanged() {
    colors();
  }

  private void set(boolean checked) {
    quiet = true;
    view.setChecked(checked);
    quiet = false;
  }

  // Colors not given follow the appearance: the off track is lighter in light mode.
  private void colors() {
    boolean dark = night.getAsBoolean();
    int on = tint != null ? tint : 0xff34c759;
    int off = dark ? 0xff39393d : 0xffe9e9ea;
    int[][] states = {{android.R.attr.state_checked}, {}};
    view.setTrackTintList(new ColorStateList(states, new int[]{on, off}));
    view.setThumbTintList(ColorStateList.valueOf(thumb != null ? thumb : 0xffffffff));
  }
}
