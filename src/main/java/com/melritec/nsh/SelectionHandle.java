/*
 * One draggable end of an area selection: a small drop-shaped view in a popup over the area's
 * window, its pointed corner on the selection boundary. Dragging it tells the owner where the
 * boundary should go, in the area's window coordinates, keeping the offset between the finger and
 * the boundary that the drag began with.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/** The start or end handle of a text selection. */
final class SelectionHandle {
  /** The selection a handle belongs to. */
  interface Owner {
    void handleDown();

    /** The boundary of this handle's role should move to a point in the area's window. */
    void handleMoved(boolean start, float x, float y);

    void handleUp();
  }

  private final View area;
  private final boolean start;
  private final Owner owner;
  private final int size;
  private final PopupWindow popup;
  /** The drawn handle, the popup's content. */
  final View view;
  /** The boundary point in window coordinates, as last placed. */
  private float anchorX, anchorY;
  /** The finger's offset from the anchor when the drag began. */
  private float grabX, grabY;
  private final int[] at = new int[2];

  SelectionHandle(View area, boolean start, Integer color, Owner owner) {
    this.area = area;
    this.start = start;
    this.owner = owner;
    Context context = area.getContext();
    size = Math.round(22 * context.getResources().getDisplayMetrics().density);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color != null ? color | 0xff000000 : accent(context));
    view = new View(context) {
      @Override
      protected void onDraw(Canvas canvas) {
        // A circle with the quarter at the boundary squared off into a point.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        canvas.drawRect(start ? r : 0, 0, start ? size : r, r, paint);
      }

      @Override
      public boolean onTouchEvent(MotionEvent event) {
        return drag(event);
      }
    };
    popup = new PopupWindow(view, size, size);
    popup.setClippingEnabled(false);
  }

  private static int accent(Context context) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(android.R.attr.colorControlActivated, value, true)
      && value.type >= TypedValue.TYPE_FIRST_COLOR_INT ? value.data : 0xff2196f3;
  }

  private boolean drag(MotionEvent event) {
    // Raw screen points become window points of the area.
    area.getLocationOnScreen(at);
    float x = event.getRawX() - at[0], y = event.getRawY() - at[1];
    area.getLocationInWindow(at);
    x += at[0];
    y += at[1];
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        grabX = x - anchorX;
        grabY = y - anchorY;
        owner.handleDown();
        break;
      case MotionEvent.ACTION_MOVE:
        owner.handleMoved(start, x - grabX, y - grabY);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        owner.handleUp();
        break;
    }
    return true;
  }

  /** Whether a raw screen point is on the shown handle. */
  boolean contains(float rawX, float rawY) {
    if (!popup.isShowing()) return false;
    view.getLocationOnScreen(at);
    return rawX >= at[0] && rawY >= at[1] && rawX < at[0] + size && rawY < at[1] + size;
  }

  void dismiss() {
    if (popup.isShowing()) popup.dismiss();
  }

  /** Puts the handle's point at a window point: the start handle hangs left of it, the end right. */
  void place(float x, float y) {
    anchorX = x;
    anchorY = y;
    int left = Math.round(start ? x - size : x), top = Math.round(y);
    if (popup.isShowing()) popup.update(left, top, -1, -1);
    else popup.showAtLocation(area, Gravity.NO_GRAVITY, left, top);
  }
}
