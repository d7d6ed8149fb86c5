/*
 * Recognises presses on one node view from the touch events its owner hands it: press in (event
 * 13) on down, press out (14) when the press ends, a tap (0) on an up that stayed on the view and
 * a long press (1) after the node's long-press delay. The pressed state and ripple follow the
 * press through mounter.pressFeedback. A feedback-only Pressable (made by TouchTracker for nodes
 * that show feedback but do not handle presses) drives the feedback alone and reports nothing.
 */
package com.melritec.nsh;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Press and long-press recogniser for a node view. */
final class Pressable {
  private final View view;
  private final Mounter mounter;
  private final int id;
  private final boolean feedbackOnly;
  private final Mounter.PressAt at = new Mounter.PressAt();
  private final float slop;
  /** True from the down until the press ends by an up, a cancel or leaving the view. */
  private boolean pressed;
  /** Set when the long press fired, so the up sends no tap. */
  private boolean longPressed;
  private final Runnable longPress = this::longPress;

  Pressable(View view, Mounter mounter, int id) {
    this(view, mounter, id, false);
  }

  Pressable(View view, Mounter mounter, int id, boolean feedbackOnly) {
    this.view = view;
    this.mounter = mounter;
    this.id = id;
    this.feedbackOnly = feedbackOnly;
    slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
  }

  /** Whether the node itself listens for presses (links aside). */
  boolean ownWanted() {
    return mounter.handlesPress(id);
  }

  /** Ends a press without a tap, e.g. when a script responder claims the touch. */
  void cancel() {
    view.removeCallbacks(longPress);
    if (!pressed) return;
    pressed = false;
    mounter.pressFeedback(view, id, false, at.x, at.y);
    report(14);
  }

  /** Events are in the view's own coordinates; true while a press is being tracked. */
  boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        at.track(event);
        pressed = true;
        longPressed = false;
        mounter.pressFeedback(view, id, true, at.x, at.y);
        report(13);
        if (!feedbackOnly && mounter.wants(id, 1))
          view.postDelayed(longPress, mounter.longPressDelay(id));
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!pressed) return false;
        at.track(event);
        // Leaving the view (plus touch slop and hit slop) ends the press without a tap.
        if (!within(at.x, at.y)) cancel();
        return pressed;
      case MotionEvent.ACTION_UP:
        if (!pressed) return false;
        at.track(event);
        cancel();
        if (!longPressed) report(0);
        return true;
      case MotionEvent.ACTION_CANCEL:
        cancel();
        return false;
      default:
        return pressed;
    }
  }

  private void longPress() {
    longPressed = true;
    mounter.press(id, 1, view, at);
  }

  private void report(int event) {
    if (!feedbackOnly && mounter.wants(id, event)) mounter.press(id, event, view, at);
  }

  private boolean within(float x, float y) {
    float[] hit = mounter.hitSlop(id);
    float left = slop, top = slop, right = slop, bottom = slop;
    if (hit != null) {
      left += hit[0];
      top += hit[1];
      right += hit[2];
      bottom += hit[3];
    }
    return x >= -left && y >= -top && x < view.getWidth() + right && y < view.getHeight() + bottom;
  }
}
