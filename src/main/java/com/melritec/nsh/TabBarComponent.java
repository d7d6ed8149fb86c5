/*
 * Builds a horizontal row of text tabs from engine props and keeps their colors in step with the
 * selected index and the appearance. Every path that changes state (a known prop, a "select"
 * command, a tap, an appearance change) ends in colors(), which repaints the background and each
 * tab from the current fields. So items and selectedIndex may arrive in either order. Only a tap
 * sends an event back through the component context.
 */
package com.melritec.nsh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The built-in "nsh/tab-bar": a row of equal tabs. Props: items (titles, or maps with "title"),
 * selectedIndex, tintColor, inactiveTintColor and backgroundColor, colors as ARGB numbers. A tap
 * on a tab selects it and reports "select" with its index; selectedIndex and the select command
 * report nothing.
 */
final class TabBarComponent implements NshComponent {
  private final LinearLayout view;
  private final NshComponentContext ctx;
  private final BooleanSupplier night;
  /**
   * Not clamped to the tab count: an index outside 0 to count-1 leaves every tab in the inactive
   * color.
   */
  private int selected;
  /**
   * Null falls back to the appearance defaults in colors().
   */
  private Integer tint, inactiveTint, background;

  TabBarComponent(Context context, NshComponentContext ctx, BooleanSupplier night) {
    this.ctx = ctx;
    this.night = night;
    view = new LinearLayout(context);
    colors();
  }

  @Override
  public View view() {
    return view;
  }

  @Override
  public void setProp(String key, Object value) {
    switch (key) {
      case "items":
        items(value instanceof List ? (List<?>) value : Collections.emptyList());
        break;
      case "selectedIndex":
        selected = value instanceof Number ? ((Number) value).intValue() : 0;
        break;
      case "tintColor":
        tint = Json.color(value);
        break;
      case "inactiveTintColor":
        inactiveTint = Json.color(value);
        break;
      case "backgroundColor":
        background = Json.color(value);
        break;
      // Unknown keys return here, so no repaint happens.
      default:
        return;
    }
    colors();
  }

  @Override
  public void command(String method, Object args) {
    // A list is reduced to its first element, so a bare 2 and a list [2] both select the third
    // tab.
    if (args instanceof List && !((List<?>) args).isEmpty()) args = ((List<?>) args).get(0);
    if (method.equals("select") && args instanceof Number) {
      selected = ((Number) args).intValue();
      colors();
    }
  }

  void appearanceChanged() {
    colors();
  }

  private void items(List<?> items) {
    // The old tabs go, and the selected index carries over by position to the new ones.
    view.removeAllViews();
    for (int i = 0; i < items.size(); i++) {
      Object item = items.get(i);
      TextView tab = new TextView(view.getContext());
      tab.setText(String.valueOf(item instanceof Map ? ((Map<?, ?>) item).get("title") : item));
      tab.setGravity(Gravity.CENTER);
      tab.setSingleLine(true);
      int index = i;
      tab.setOnClickListener(clicked -> {
        selected = index;
        colors();
        ctx.emit("select", (double) index);
      });
      // Zero width with weight 1 gives each tab an equal share of the row.
      view.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }
  }

  // Colors not given follow the appearance.
  private void colors() {
    boolean dark = night.getAsBoolean();
    view.setBackgroundColor(background != null ? background : dark ? 0xff1c1c1e : 0xfff8f8f8);
    int on = tint != null ? tint : dark ? 0xff0a84ff : 0xff007aff;
    // The inactive default is the same grey in light and night modes.
    int off = inactiveTint != null ? inactiveTint : 0xff8e8e93;
    for (int i = 0; i < view.getChildCount(); i++) {
      TextView tab = (TextView) view.getChildAt(i);
      tab.setTextColor(i == selected ? on : off);
      tab.setSelected(i == selected);
    }
  }
}
