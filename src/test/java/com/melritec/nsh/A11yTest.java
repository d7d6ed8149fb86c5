package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;

/** VIEW_PROPS accessibility records on a Box. */
public class A11yTest extends StyleBatch {
  @Test
  public void anA11yRecordDescribesTheNodeAndReportsItsActions() {
    // VIEW_PROPS for 2: no pointer or slop props; accessible 1, label "Save", no hint, role 1
    // (button), state 1 (disabled), no value, not hidden, no live region; one action "activate"
    // labelled "Save it"; test id "save"; then no scroll key, feedback, pan, selection, menu,
    // capture, focus or key parent.
    mount(19, 2, 0, 0f, 0f, 0f, 0f, 1, 0, -1, 1, 1, 0, 0, 0, 1, 3, 2, 1,
      -1, -1f, 0, 0, 0, 0, 0, 0, -1, -1);
    View box = view.mounter.view(2);
    assertEquals("Save", box.getContentDescription());
    AccessibilityNodeInfo info = box.createAccessibilityNodeInfo();
    assertEquals("android.widget.Button", info.getClassName());
    assertFalse(info.isEnabled());
    assertEquals("save", info.getViewIdResourceName());
    assertTrue(info.getActionList().contains(
      new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "Save it")));
    assertTrue(box.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
    assertEquals("2 " + A11y.ACTION_EVENT, ShadowNative.events.get(ShadowNative.events.size() - 1));
    // ACCESSIBILITY_LABEL relabels the record.
    mount(32, 2, 4);
    assertEquals("Saved", box.getContentDescription());
  }
}
