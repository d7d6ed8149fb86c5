package com.melritec.nsh;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

/**
 * Per-node accessibility record, applied to the node's view as its accessibility delegate.
 * accessible: 0 auto, 1 one element for assistive technology, 2 not important. state bits: 1
 * disabled, 2 selected, 4 checked, 8 checkable but unchecked. liveRegion: 0 off, 1 polite, 2
 * assertive.
 */
final class A11y extends View.AccessibilityDelegate {
  // Sent with the action's "name" when assistive technology performs one of the node's actions.
  static final int ACTION_EVENT = 21;
  private static final int HEADER = 3;
  // Roles by code; 3 (header) is a heading rather than a class.
  private static final String[] ROLES = {
    null, "android.widget.Button", "android.widget.Button", null, "android.widget.ImageView",
    "android.widget.TextView", "android.widget.EditText", "android.widget.CheckBox",
    "android.widget.Switch", "android.widget.RadioButton", "android.widget.SeekBar",
    "android.widget.ProgressBar", "android.widget.ListView", "android.widget.Spinner"};
  // Action names that stand for the platform's own actions; others become custom actions.
  private static final String[] STANDARD = {"activate", "longpress", "increment", "decrement"};
  private static final int[] STANDARD_IDS = {
    AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_LONG_CLICK,
    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD};
  // Custom action ids: clear of the platform's action bits and resource ids.
  private static final int CUSTOM = 0x7e000000;

  final Mounter mounter;
  final int id;
  int accessible;
  String label, hint;
  int role;
  int state;
  boolean hasValue;
  float min, max, now;
  String valueText;
  boolean hidden;
  int liveRegion;
  String[] actionNames = new String[0], actionLabels = new String[0];
  String testId;

  A11y(Mounter mounter, int id) {
    this.mounter = mounter;
    this.id = id;
  }

  void apply(View view) {
    view.setContentDescription(label);
    view.setImportantForAccessibility(
      hidden ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        : accessible == 1 ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
        : accessible == 2 ? View.IMPORTANT_FOR_ACCESSIBILITY_NO
        : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    view.setAccessibilityLiveRegion(liveRegion);
    if (Build.VERSION.SDK_INT >= 28) {
      view.setScreenReaderFocusable(accessible == 1);
      view.setAccessibilityHeading(role == HEADER);
    }
    if (Build.VERSION.SDK_INT >= 30) view.setStateDescription(hasValue ? valueText : null);
    view.setAccessibilityDelegate(this);
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(host, info);
    if (role > 0 && role < ROLES.length && ROLES[role] != null) info.setClassName(ROLES[role]);
    if (hint != null) info.setHintText(hint);
    if ((state & 1) != 0) info.setEnabled(false);
    if ((state & 2) != 0) info.setSelected(true);
    if ((state & 12) != 0) {
      info.setCheckable(true);
      info.setChecked((state & 4) != 0);
    }
    if (hasValue)
      info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, min, max, now));
    if (testId != null) info.setViewIdResourceName(testId);
    for (int i = 0; i < actionNames.length; i++)
      info.addAction(new AccessibilityAction(actionId(i), actionLabels[i]));
  }

  @Override
  public boolean performAccessibilityAction(View host, int action, Bundle args) {
    for (int i = 0; i < actionNames.length; i++) {
      if (actionId(i) != action) continue;
      mounter.eventMap(id, ACTION_EVENT, new String[]{"name"}, new Object[]{actionNames[i]});
      return true;
    }
    return super.performAccessibilityAction(host, action, args);
  }

  private int actionId(int index) {
    for (int i = 0; i < STANDARD.length; i++)
      if (STANDARD[i].equals(actionNames[index])) return STANDARD_IDS[i];
    return CUSTOM + index;
  }
}
