/*
 * The generic node view, and the layout of every node view. Mounter writes each node's pixel frame
 * into the view's Box.Frame and calls Box.place; a Box lays its children out from their frames the
 * same way, so a later layout pass keeps them where the engine put them. A Box also recognises its
 * own presses (through a Pressable) and the pan, pinch and rotate gestures the GESTURES op allows.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/** The generic node view and container. */
class Box extends ViewGroup implements Node {
  /** A view's frame in its parent, in pixels; right and bottom are exclusive edges. */
  static final class Frame {
    int left, top, right, bottom;
  }

  // One live frame per view, kept while the view lives, so an animator can keep rewriting it.
  private static final WeakHashMap<View, Frame> frames = new WeakHashMap<>();

  final Mounter mounter;
  final int id;
  final Decor decor = new Decor();
  /** Low 64 event bits, copied by the EVENTS op. */
  long events;
  /** From the GESTURES op: the pan axis (1 horizontal, 2 vertical, else both) and two-finger gestures. */
  int panAxis;
  boolean pinchable, rotatable;
  /** 0 normal, 1 skips the view and its subtree, 2 the view alone, 3 its children. */
  int pointerEvents;
  /** Whether the box clips its content; an unclipped box can be hit inside overflow (pixels). */
  boolean clip;
  RectF overflow;
  /** The shader source the SHADER op set, 0 for none. */
  private int shader;

  private Pressable press;
  // Gesture state: where the first pointer went down, the pan and two-finger states (-1 idle,
  // else the last state sent) and whether this box has a pan on the native side.
  private float downX, downY;
  private int panState = -1, pinchState = -1, rotateState = -1;
  private boolean pans;

  Box(Context context, Mounter mounter, int id) {
    super(context);
    this.mounter = mounter;
    this.id = id;
    setBackground(decor);
    // Children may draw past their own bounds; clipping is the decor's job (updateClip).
    setClipChildren(false);
  }

  @Override
  public int nodeId() {
    return id;
  }

  /** Where this box's children go. */
  ViewGroup container() {
    return this;
  }

  /** The live frame of any view, made empty on first use. */
  static Frame frame(View view) {
    Frame frame = frames.get(view);
    if (frame == null) frames.put(view, frame = new Frame());
    return frame;
  }

  /** Measures the view to its frame's size and lays it out at its frame. */
  static void place(View view) {
    Frame frame = frame(view);
    int width = Math.max(0, frame.right - frame.left), height = Math.max(0, frame.bottom - frame.top);
    if (view.isLayoutRequested() || view.getMeasuredWidth() != width || view.getMeasuredHeight() != height)
      view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    view.layout(frame.left, frame.top, frame.left + width, frame.top + height);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) place(getChildAt(i));
  }

  void updateClip() {
    decor.clip(this, clip);
  }

  void setShader(boolean animated, int source, float seconds, int pictureCount) {
    shader = source;
    invalidate();
  }

  void startTransition(float seconds) {
    invalidate();
  }

  void picturesChanged() {
    if (shader != 0) invalidate();
  }

  void dropShader() {
    if (shader == 0) return;
    shader = 0;
    invalidate();
  }

  /** A script responder took the touch: a press under way here ends without firing. */
  void cancelPress() {
    if (press != null) press.cancel();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // A gesture that begins over a child takes the touch from it.
    return gestures(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && press == null && mounter.handlesPress(id))
      press = new Pressable(this, mounter, id);
    if (press != null) press.onTouchEvent(event);
    return gestures(event) || press != null || pans || pinchable || rotatable || isClickable();
  }

  /** Feeds the pan and two-finger recognisers; true while one of them has begun. */
  private boolean gestures(MotionEvent event) {
    int action = event.getActionMasked();
    float d = mounter.density, x = event.getX(), y = event.getY();
    if (action == MotionEvent.ACTION_DOWN) {
      downX = x;
      downY = y;
      pans = mounter.hasPan(id);
      return false;
    }
    // States sent: 0 begin, 1 change, 2 end, 3 cancel.
    boolean ending = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    int end = action == MotionEvent.ACTION_CANCEL ? 3 : 2;
    float dx = x - downX, dy = y - downY;
    if (pans && panState < 0 && action == MotionEvent.ACTION_MOVE
      && (panAxis == 1 ? Math.abs(dx) : panAxis == 2 ? Math.abs(dy) : Math.hypot(dx, dy))
      > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
      claim();
      mounter.pan(id, panState = 0, x / d, y / d, dx / d, dy / d);
    } else if (panState >= 0 && (ending || action == MotionEvent.ACTION_MOVE)) {
      mounter.pan(id, ending ? end : 1, x / d, y / d, dx / d, dy / d);
      panState = ending ? -1 : 1;
    }
    if (pinchable || rotatable) {
      // Two-finger gestures follow the midpoint of the first two pointers.
      boolean two = event.getPointerCount() >= 2;
      float mx = (two ? (x + event.getX(1)) / 2 : x) / d, my = (two ? (y + event.getY(1)) / 2 : y) / d;
      boolean over = ending || action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2;
      if (pinchable) pinchState = transform(true, pinchState, action, over, end, mx, my);
      if (rotatable) rotateState = transform(false, rotateState, action, over, end, mx, my);
    }
    return panState >= 0 || pinchState >= 0 || rotateState >= 0;
  }

  // A gesture began: presses here end and no ancestor may take the touch.
  private void claim() {
    cancelPress();
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
  }

  /** One two-finger recogniser step: begins with a second pointer, ends when one lifts. */
  private int transform(boolean pinch, int state, int action, boolean over, int end, float x, float y) {
    if (state < 0) {
      if (action != MotionEvent.ACTION_POINTER_DOWN) return -1;
      claim();
      mounter.transformGesture(id, pinch, 0, x, y);
      return 0;
    }
    if (over) {
      mounter.transformGesture(id, pinch, end, x, y);
      return -1;
    }
    if (action == MotionEvent.ACTION_MOVE) mounter.transformGesture(id, pinch, 1, x, y);
    return 1;
  }
}
