/*
 * Kind 3: a scroll container. Its children live in content, a plain group sized to the content
 * size the engine sends and scaled by the zoom; the scroll itself moves by its own scroll offset,
 * so hit testing and coordinate maps that add a parent's scroll see the right child. Drags,
 * flings, paging and snap points, rubber banding, pull to refresh and pinch zoom happen here, and
 * every move is reported to the engine (Mounter.scroll, pull, zoom and scrollEnded, whose outputs
 * are applied at once). Sticky cells are pinned by offsetting their layout inside content.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;
import android.widget.ProgressBar;

import java.util.ArrayList;

/** Kind 3: a scroll container whose children live in content. */
final class ScrollBox extends ViewGroup implements Node {
  // Kinds of scroll report: 0 moved by the engine or a command, 1 moved by the user, 2 coasting
  // (fling, snap, spring back, keyboard reveal).
  private static final int MOVED = 0, USER = 1, COASTING = 2;

  final Mounter mounter;
  final int id;
  /** Holds the scroll's children at their frames. */
  final ViewGroup content;
  final Decor decor = new Decor();
  /** Low 64 event bits, copied by the EVENTS op. */
  long events;
  /** Set while a pan gate or a script responder holds the touch: the scroll does not move. */
  boolean gateBlocked, jsBlocked;
  /** Set once the node is deleted or the host goes away; nothing more is reported. */
  boolean unmounted;
  /** The key host watchers know this scroll by, and what the host attached through it. */
  String hostKey;
  final ArrayList<Object> hostListeners = new ArrayList<>();

  private final OverScroller scroller;
  private final ScaleGestureDetector zoomer;
  private final GestureDetector taps;
  private final ProgressBar spinner;
  private final int slop, minFling, maxFling;
  private VelocityTracker velocity;

  private boolean horizontal;
  // Content size in pixels before zoom, and the bottom space the keyboard takes.
  private int contentWidth, contentHeight, paddingBottom;
  private boolean paging;
  // Page size and snap offsets in dp; snapAlign 0 start, 1 center, 2 end; snapDuration in ms.
  private float pageWidth, snapDuration;
  private float[] snaps = new float[0];
  private int snapAlign;
  private boolean rubberBand = true, wheelX = true;
  // Rubber band limits and edge zones, in dp.
  private float overscrollX, overscrollY, edgeX, edgeY;
  /** Bit 1: taps keep the keyboard up; bit 2: a drag hides it. */
  private int keyboardMode;
  private boolean zoomable, bouncesZoom, doubleTapZoom, centersContent;
  private float scale = 1, minZoom = 1, maxZoom = 1;
  private ValueAnimator zooming;
  private boolean refreshable, refreshing;
  // The pull in dp that starts a refresh, and where a refreshing scroll rests above its content.
  private float refreshOffset;

  private int[] stickyCells = new int[0];
  // Per cell, in pixels: where it pins below the viewport's start, and where its pinning ends in
  // content (0: where the next sticky cell begins).
  private float[] stickyInsets = new float[0], stickyEnds = new float[0];
  private final View.OnLayoutChangeListener stickyMoved =
    (view, l, t, r, b, ol, ot, or, ob) -> pinSticky();

  // Touch state: where the gesture went down (local and raw), the last drag point and pointer.
  private float downX, downY, downRawX, downRawY, lastX, lastY;
  private int pointer;
  private boolean dragging;
  private int kind = MOVED;
  private final Runnable step = this::step;

  ScrollBox(Context context, Mounter mounter, int id) {
    // The platform's scroll view style brings the scrollbar drawables.
    super(context, null, android.R.attr.scrollViewStyle);
    this.mounter = mounter;
    this.id = id;
    setBackground(decor);
    setVerticalFadingEdgeEnabled(false);
    setHorizontalFadingEdgeEnabled(false);
    ViewConfiguration config = ViewConfiguration.get(context);
    slop = config.getScaledTouchSlop();
    minFling = config.getScaledMinimumFlingVelocity();
    maxFling = config.getScaledMaximumFlingVelocity();
    scroller = new OverScroller(context);
    content = new Content(context);
    addView(content);
    spinner = new ProgressBar(context);
    spinner.setVisibility(GONE);
    addView(spinner);
    zoomer = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (!zoomable || blocked()) return false;
        take();
        return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        // Bouncing lets a pinch go half past the limits; the end springs back.
        float low = bouncesZoom ? minZoom / 2 : minZoom, high = bouncesZoom ? maxZoom * 2 : maxZoom;
        zoomAround(clamp(scale * detector.getScaleFactor(), low, high), detector.getFocusX(), detector.getFocusY());
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        float d = mounter.density;
        if (scale < minZoom || scale > maxZoom)
          zoomTo(clamp(scale, minZoom, maxZoom), true, detector.getFocusX() / d, detector.getFocusY() / d, true);
      }
    });
    taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDoubleTap(MotionEvent event) {
        if (!zoomable || !doubleTapZoom) return false;
        float d = mounter.density;
        zoomTo(scale > minZoom ? minZoom : maxZoom, true, event.getX() / d, event.getY() / d, true);
        return true;
      }
    });
    configure(false, true, 0);
  }

  @Override
  public int nodeId() {
    return id;
  }

  // ─── configuration from the engine ─────────────────────────────────────────

  /** friction: 0 keeps the platform's fling friction, else thousandths of it as a coefficient. */
  void configure(boolean horizontal, boolean indicator, int friction) {
    this.horizontal = horizontal;
    setVerticalScrollBarEnabled(indicator && !horizontal);
    setHorizontalScrollBarEnabled(indicator && horizontal);
    scroller.setFriction(friction > 0 ? friction / 1000f : ViewConfiguration.getScrollFriction());
    moveTo(getScrollX(), getScrollY(), MOVED);
  }

  void setContentSize(int width, int height) {
    contentWidth = width;
    contentHeight = height;
    layoutContent();
    if (!dragging && scroller.isFinished()) moveTo(getScrollX(), getScrollY(), MOVED);
  }

  void setBehavior(
    boolean paging, float pageWidth, float[] snaps, int snapAlign, float snapDuration,
    boolean disableRubberBand, boolean disableWheelX, float maxOverscrollX, float maxOverscrollY,
    float edgeZoneX, float edgeZoneY, int keyboardMode, boolean disableScrollbarX) {
    this.paging = paging;
    this.pageWidth = pageWidth;
    this.snaps = snaps;
    this.snapAlign = snapAlign;
    this.snapDuration = snapDuration;
    rubberBand = !disableRubberBand;
    wheelX = !disableWheelX;
    overscrollX = maxOverscrollX;
    overscrollY = maxOverscrollY;
    edgeX = edgeZoneX;
    edgeY = edgeZoneY;
    this.keyboardMode = keyboardMode;
    if (disableScrollbarX) setHorizontalScrollBarEnabled(false);
  }

  void setZoom(
    boolean zoomable, float minZoom, float maxZoom, boolean bouncesZoom, boolean doubleTapZoom,
    boolean centersContent) {
    this.minZoom = minZoom > 0 ? minZoom : 1;
    this.maxZoom = Math.max(this.minZoom, maxZoom);
    this.zoomable = zoomable && this.maxZoom > this.minZoom;
    this.bouncesZoom = bouncesZoom;
    this.doubleTapZoom = doubleTapZoom;
    this.centersContent = centersContent;
    float next = clamp(scale, this.minZoom, this.maxZoom);
    if (next != scale) zoomAround(next, 0, 0);
    else layoutContent();
  }

  void setRefresh(boolean refreshable, float refreshOffset) {
    this.refreshable = refreshable && !horizontal;
    this.refreshOffset = refreshOffset;
    if (!this.refreshable) setRefreshing(false);
    layoutContent();
  }

  /** The engine starts or ends a refresh; a scroll at its top shows or hides the spinner band. */
  void setRefreshing(boolean refreshing) {
    refreshing &= refreshable;
    if (this.refreshing == refreshing) return;
    this.refreshing = refreshing;
    spinner.setVisibility(refreshing || getScrollY() < 0 ? VISIBLE : GONE);
    if (dragging) return;
    if (refreshing && getScrollY() <= 0) glide(getScrollX(), -refreshPx(), 0);
    else if (!refreshing && getScrollY() < 0) glide(getScrollX(), 0, 0);
  }

  /** A density change: every stored pixel value follows it. */
  void rescale(float ratio) {
    contentWidth = Math.round(contentWidth * ratio);
    contentHeight = Math.round(contentHeight * ratio);
    paddingBottom = Math.round(paddingBottom * ratio);
    for (int i = 0; i < stickyCells.length; i++) {
      stickyInsets[i] *= ratio;
      stickyEnds[i] *= ratio;
    }
    stop();
    layoutContent();
    moveTo(Math.round(getScrollX() * ratio), Math.round(getScrollY() * ratio), MOVED);
  }

  // ─── scrolling ──────────────────────────────────────────────────────────────

  void scrollByPx(int dx, int dy) {
    stop();
    moveTo(getScrollX() + dx, getScrollY() + dy, MOVED);
  }

  void scrollToPx(int x, int y, boolean animated) {
    stop();
    if (animated) glide(clamp(x, minX(), maxX()), clamp(y, minY(), maxY()), 0);
    else moveTo(x, y, MOVED);
  }

  /** Keyboard avoidance: the bottom space the keyboard covers becomes scrollable. */
  void setContentPaddingBottom(int px) {
    if (paddingBottom == px) return;
    paddingBottom = px;
    if (!dragging && scroller.isFinished()) moveTo(getScrollX(), getScrollY(), MOVED);
  }

  /**
   * Sets motion up to scroll the input, with gap pixels around it, into the part of the viewport
   * the keyboard leaves; false when it already shows or the scroll cannot move that way.
   */
  boolean reveal(View input, int gap, ValueAnimator motion) {
    if (horizontal && !zoomable) return false;
    Rect area = new Rect(0, -gap, input.getWidth(), input.getHeight() + gap);
    content.offsetDescendantRectToMyCoords(input, area);
    float top = area.top * scale + content.getTranslationY(), bottom = area.bottom * scale + content.getTranslationY();
    int from = getScrollY(), shown = getHeight() - paddingBottom;
    int wanted = from;
    if (top < from || bottom - top > shown) wanted = Math.round(top);
    else if (bottom > from + shown) wanted = Math.round(bottom) - shown;
    int to = clamp(wanted, 0, maxY());
    if (to == from) return false;
    stop();
    motion.addUpdateListener(animation ->
      moveTo(getScrollX(), Math.round(from + (to - from) * animation.getAnimatedFraction()), COASTING));
    // Like every coasting, the reveal reports its end.
    motion.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        if (!unmounted) mounter.scrollEnded(id);
      }
    });
    return true;
  }

  private int extentX() {
    return Math.round(contentWidth * scale + content.getTranslationX());
  }

  private int minX() {
    return 0;
  }

  private int maxX() {
    return horizontal || zoomable ? Math.max(0, extentX() - getWidth()) : 0;
  }

  /** A refreshing scroll can rest above its content, on the spinner band. */
  private int minY() {
    return refreshing ? -refreshPx() : 0;
  }

  private int maxY() {
    if (horizontal && !zoomable) return 0;
    int extent = Math.round(contentHeight * scale + content.getTranslationY()) + paddingBottom;
    return Math.max(0, extent - getHeight());
  }

  private int refreshPx() {
    return Math.round((refreshOffset > 0 ? refreshOffset : 64) * mounter.density);
  }

  /** Moves to x, y clamped to the scroll range, reported as kind. */
  private void moveTo(int x, int y, int kind) {
    this.kind = kind;
    scrollTo(clamp(x, minX(), maxX()), clamp(y, minY(), maxY()));
  }

  /** Stops any coasting where it is. */
  private void stop() {
    scroller.forceFinished(true);
    removeCallbacks(step);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);
    pinSticky();
    if (refreshable) spinner.setVisibility(refreshing || y < 0 ? VISIBLE : GONE);
    if (unmounted) return;
    float d = mounter.density;
    mounter.scroll(id, x / d, y / d, kind);
    // The pull is how far the scroll is drawn past its top, in dp.
    if (refreshable && (y < 0 || oldY < 0)) mounter.pull(id, Math.max(0, -y) / d);
  }

  /** Animates to x, y over ms milliseconds (0: the scroller's own duration), then reports the end. */
  private void glide(int x, int y, int ms) {
    stop();
    int dx = x - getScrollX(), dy = y - getScrollY();
    if (ms > 0) scroller.startScroll(getScrollX(), getScrollY(), dx, dy, ms);
    else scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
    coast();
  }

  private void coast() {
    kind = COASTING;
    removeCallbacks(step);
    postOnAnimation(step);
  }

  private void step() {
    if (unmounted) return;
    if (scroller.computeScrollOffset()) {
      kind = COASTING;
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      postOnAnimation(step);
    } else mounter.scrollEnded(id);
  }

  /**
   * Where a release at pos with velocity (pixels per second, positive scrolls forward) rests on a
   * paging or snapping axis of the given viewport size. Paging moves one page in the direction
   * of a fling and otherwise to the nearest page; snapping picks the snap point nearest to where
   * the fling would stop, ahead of pos when it is flung.
   */
  int settle(int pos, float velocity, int size, int max) {
    float d = mounter.density;
    if (paging) {
      int page = pageWidth > 0 ? Math.round(pageWidth * d) : size;
      if (page <= 0) return clamp(pos, 0, max);
      float at = pos / (float) page;
      int index = velocity > minFling ? (int) Math.floor(at) + 1
        : velocity < -minFling ? (int) Math.floor(at) : Math.round(at);
      return clamp(index * page, 0, max);
    }
    scroller.fling(pos, 0, Math.round(velocity), 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
    int projected = Math.abs(velocity) > minFling ? scroller.getFinalX() : pos;
    scroller.forceFinished(true);
    int best = pos;
    long bestDistance = Long.MAX_VALUE;
    for (float snap : snaps) {
      int point = Math.round(snap * d) - (snapAlign == 1 ? size / 2 : snapAlign == 2 ? size : 0);
      if (velocity > minFling && point <= pos || velocity < -minFling && point >= pos) continue;
      long distance = Math.abs((long) point - projected);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = point;
      }
    }
    return clamp(best, 0, max);
  }

  /** The end of a drag: refresh, spring back, snap, fling or rest. */
  private void release(float vx, float vy) {
    dragging = false;
    int x = getScrollX(), y = getScrollY();
    // A pull past the refresh offset starts a refresh: the scroll rests on the spinner band.
    if (refreshable && !refreshing && y <= -refreshPx()) {
      refreshing = true;
      spinner.setVisibility(VISIBLE);
    }
    boolean snapping = paging || snaps.length > 0;
    if (x < minX() || x > maxX() || y < minY() || y > maxY()) {
      scroller.springBack(x, y, minX(), maxX(), minY(), maxY());
      coast();
    } else if (snapping && !zoomable) {
      int tx = horizontal ? settle(x, vx, getWidth(), maxX()) : x;
      int ty = horizontal ? y : settle(y, vy, getHeight(), maxY());
      glide(tx, ty, Math.round(snapDuration));
    } else if (Math.abs(vx) > minFling || Math.abs(vy) > minFling) {
      scroller.fling(x, y, Math.round(vx), Math.round(vy), minX(), maxX(), minY(), maxY(),
        rubberBand ? getWidth() / 8 : 0, rubberBand ? getHeight() / 8 : 0);
      coast();
    } else if (!unmounted) mounter.scrollEnded(id);
  }

  /** One drag step: past an edge it moves half as far, up to limit pixels beyond it. */
  static int drag(int pos, int delta, int min, int max, int limit) {
    int next = pos + delta, half = delta - delta / 2;
    if (next < min && delta < 0) return Math.max(Math.min(pos, min - limit), pos + half);
    if (next > max && delta > 0) return Math.min(Math.max(pos, max + limit), pos + half);
    return next;
  }

  private int limit(float dp, int size) {
    return !rubberBand ? 0 : dp > 0 ? Math.round(dp * mounter.density) : size;
  }

  // ─── touch ──────────────────────────────────────────────────────────────────

  private boolean blocked() {
    return jsBlocked || gateBlocked;
  }

  private boolean canX() {
    return maxX() > 0;
  }

  private boolean canY() {
    return maxY() > 0 || refreshable || minY() < 0;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      downX = lastX = event.getX();
      downY = lastY = event.getY();
      downRawX = event.getRawX();
      downRawY = event.getRawY();
      pointer = event.getPointerId(0);
      dragging = false;
      if (velocity != null) velocity.clear();
      // A tap here while an input outside the touch has the keyboard up only hides the keyboard.
      InputBox input = mounter.focusedInput();
      if ((keyboardMode & 1) == 0 && input != null && !over(input, downRawX, downRawY))
        mounter.startTapOnly(this);
    }
    if (velocity == null) velocity = VelocityTracker.obtain();
    velocity.addMovement(event);
    if (zoomable) {
      zoomer.onTouchEvent(event);
      taps.onTouchEvent(event);
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A touch that lands while the scroll coasts stops it and stays with the scroll.
        if (!scroller.isFinished() && !blocked()) {
          stop();
          take();
        }
        return dragging;
      case MotionEvent.ACTION_MOVE:
        return dragging || beyondSlop(event) && take();
      default:
        return dragging || zoomer.isInProgress();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE: {
        if (!dragging && beyondSlop(event)) take();
        int index = event.findPointerIndex(pointer);
        if (!dragging || index < 0) break;
        float x = event.getX(index), y = event.getY(index);
        int dx = Math.round(lastX - x), dy = Math.round(lastY - y);
        lastX -= dx;
        lastY -= dy;
        if (blocked() || zoomer.isInProgress()) break;
        kind = USER;
        int nx = canX() ? drag(getScrollX(), dx, minX(), maxX(), limit(overscrollX, getWidth())) : getScrollX();
        // Pulling for a refresh has no limit above the top.
        int ny = canY() ? drag(getScrollY(), dy, minY(), maxY(),
          dy < 0 && refreshable ? Integer.MAX_VALUE / 2 : limit(overscrollY, getHeight())) : getScrollY();
        scrollTo(nx, ny);
      }
      break;
      case MotionEvent.ACTION_POINTER_UP: {
        // When the tracked finger lifts, another one leads from where it is.
        int index = event.getActionIndex();
        if (event.getPointerId(index) == pointer) {
          int other = index == 0 ? 1 : 0;
          pointer = event.getPointerId(other);
          lastX = event.getX(other);
          lastY = event.getY(other);
        }
      }
      break;
      case MotionEvent.ACTION_UP:
        if (dragging) {
          velocity.computeCurrentVelocity(1000, maxFling);
          release(canX() ? -velocity.getXVelocity(pointer) : 0, canY() ? -velocity.getYVelocity(pointer) : 0);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        if (dragging) release(0, 0);
        break;
      default:
        break;
    }
    return true;
  }

  /** Whether the leading finger has moved past the touch slop along an axis the scroll can move. */
  private boolean beyondSlop(MotionEvent event) {
    int index = event.findPointerIndex(pointer);
    if (index < 0 || blocked()) return false;
    float d = mounter.density;
    // Touches that begin in an edge zone are left to the gestures there.
    if (edgeX > 0 && (downX < edgeX * d || downX > getWidth() - edgeX * d)) return false;
    if (edgeY > 0 && (downY < edgeY * d || downY > getHeight() - edgeY * d)) return false;
    float dx = Math.abs(event.getX(index) - downX), dy = Math.abs(event.getY(index) - downY);
    if (canX() && dx > slop && dx > dy || canY() && dy > slop && dy >= dx) {
      lastX = event.getX(index);
      lastY = event.getY(index);
      return true;
    }
    return false;
  }

  /** The scroll takes the gesture: touches below it end and no ancestor may intercept. */
  private boolean take() {
    dragging = true;
    kind = USER;
    stop();
    ViewParent parent = getParent();
    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    mounter.cancelTouches();
    mounter.endTapOnly(this);
    if ((keyboardMode & 2) != 0) hideKeyboard();
    return true;
  }

  /** A finger that lifts where it went down, with no drag, is still a tap. */
  boolean stillTap(MotionEvent up) {
    return !dragging && Math.abs(up.getRawX() - downRawX) <= slop && Math.abs(up.getRawY() - downRawY) <= slop;
  }

  void hideKeyboard() {
    mounter.hideKeyboardIn(getRootView());
  }

  private static boolean over(View view, float rawX, float rawY) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    return rawX >= at[0] && rawY >= at[1] && rawX < at[0] + view.getWidth() && rawY < at[1] + view.getHeight();
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    if (event.getAction() != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER))
      return super.onGenericMotionEvent(event);
    ViewConfiguration config = ViewConfiguration.get(getContext());
    float wheel = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
    float sideways = wheelX ? event.getAxisValue(MotionEvent.AXIS_HSCROLL) : 0;
    // On a horizontal scroll the vertical wheel moves it sideways too.
    int dx = Math.round((horizontal && wheelX ? sideways - wheel : sideways) * config.getScaledHorizontalScrollFactor());
    int dy = horizontal ? 0 : Math.round(-wheel * config.getScaledVerticalScrollFactor());
    if (dx == 0 && dy == 0 || blocked()) return false;
    stop();
    moveTo(getScrollX() + dx, getScrollY() + dy, USER);
    if (!unmounted) mounter.scrollEnded(id);
    return true;
  }

  // ─── zoom ───────────────────────────────────────────────────────────────────

  /** Zooms to scale around a viewport point in dp (its center without one). */
  void zoomTo(float scale, boolean animated, float focusX, float focusY, boolean hasFocus) {
    float d = mounter.density;
    float fx = hasFocus ? focusX * d : getWidth() / 2f, fy = hasFocus ? focusY * d : getHeight() / 2f;
    float target = clamp(scale, minZoom, maxZoom);
    if (zooming != null) zooming.cancel();
    zooming = null;
    if (!animated) {
      zoomAround(target, fx, fy);
      return;
    }
    zooming = ValueAnimator.ofFloat(this.scale, target);
    zooming.setDuration(250);
    zooming.addUpdateListener(animation -> zoomAround((float) animation.getAnimatedValue(), fx, fy));
    zooming.start();
  }

  /** Sets the zoom while the content point under fx, fy (viewport pixels) stays put. */
  private void zoomAround(float next, float fx, float fy) {
    float cx = (getScrollX() + fx - content.getTranslationX()) / scale;
    float cy = (getScrollY() + fy - content.getTranslationY()) / scale;
    boolean changed = next != scale;
    scale = next;
    layoutContent();
    int x = Math.round(cx * scale + content.getTranslationX() - fx);
    int y = Math.round(cy * scale + content.getTranslationY() - fy);
    // A pinch may carry the content past its edges; the release springs it back.
    if (zoomer.isInProgress()) {
      kind = USER;
      scrollTo(x, y);
    } else moveTo(x, y, USER);
    if (changed && !unmounted) mounter.zoom(id, scale);
  }

  // ─── sticky cells ───────────────────────────────────────────────────────────

  /** Cells that pin while scrolled past; each is registered with the Mounter as hosted here. */
  void setSticky(int[] cells, float[] insets, float[] ends) {
    for (int cell : stickyCells) {
      View view = mounter.view(cell);
      if (view != null) view.removeOnLayoutChangeListener(stickyMoved);
      if (indexOf(cells, cell) >= 0) continue;
      if (mounter.stickyHosts.get(cell) == this) mounter.stickyHosts.remove(cell);
      mounter.forgetStickyOffset(cell);
      // A cell that stops being sticky goes back to its frame.
      if (view != null && view.getParent() == content) Box.place(view);
    }
    stickyCells = cells;
    stickyInsets = insets;
    stickyEnds = ends;
    for (int cell : cells) {
      mounter.stickyHosts.put(cell, this);
      View view = mounter.view(cell);
      if (view != null) view.addOnLayoutChangeListener(stickyMoved);
    }
    frontSticky();
    pinSticky();
  }

  boolean hasSticky() {
    return stickyCells.length > 0;
  }

  /** Sticky cells draw, and are hit, above the other children. */
  void frontSticky() {
    for (int cell : stickyCells) {
      View view = mounter.view(cell);
      if (view != null && view.getParent() == content) view.bringToFront();
    }
  }

  /**
   * Each cell sits at its frame until the viewport's start, less its inset, passes it; it then
   * follows the viewport until its end meets its limit, plus the engine's sticky offset.
   */
  void pinSticky() {
    int pos = horizontal ? getScrollX() : getScrollY();
    float start = (pos - (horizontal ? content.getTranslationX() : content.getTranslationY())) / scale;
    for (int i = 0; i < stickyCells.length; i++) {
      View view = mounter.view(stickyCells[i]);
      if (view == null || view.getParent() != content) continue;
      Box.Frame frame = Box.frame(view);
      int near = horizontal ? frame.left : frame.top, far = horizontal ? frame.right : frame.bottom;
      float limit = stickyEnds[i] > 0 ? stickyEnds[i] : Float.MAX_VALUE;
      if (stickyEnds[i] <= 0)
        for (int cell : stickyCells) {
          View other = mounter.view(cell);
          if (other == null || other == view) continue;
          int otherNear = horizontal ? Box.frame(other).left : Box.frame(other).top;
          if (otherNear > near) limit = Math.min(limit, otherNear);
        }
      float shift = Math.min(Math.max(0, start + stickyInsets[i] - near), Math.max(0, limit - far));
      int at = Math.round(near + shift + mounter.stickyOffset(stickyCells[i]));
      if (horizontal) view.offsetLeftAndRight(at - view.getLeft());
      else view.offsetTopAndBottom(at - view.getTop());
    }
  }

  private static int indexOf(int[] values, int value) {
    for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
    return -1;
  }

  // ─── layout ─────────────────────────────────────────────────────────────────

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
    measureChild(spinner, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
      MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    layoutContent();
    if (!dragging && scroller.isFinished()) moveTo(getScrollX(), getScrollY(), MOVED);
  }

  /** Lays content out at its size, scaled from its corner and centred when asked and smaller. */
  private void layoutContent() {
    content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    content.layout(0, 0, contentWidth, contentHeight);
    content.setPivotX(0);
    content.setPivotY(0);
    content.setScaleX(scale);
    content.setScaleY(scale);
    content.setTranslationX(centersContent ? Math.max(0, (getWidth() - contentWidth * scale) / 2) : 0);
    content.setTranslationY(centersContent ? Math.max(0, (getHeight() - contentHeight * scale) / 2) : 0);
    // The spinner sits centred in the band a refresh rests on, above the content.
    int w = spinner.getMeasuredWidth(), h = spinner.getMeasuredHeight(), band = refreshPx();
    int left = (getWidth() - w) / 2, top = -(band + h) / 2;
    spinner.layout(left, top, left + w, top + h);
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  private static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  @Override
  protected int computeHorizontalScrollRange() {
    return Math.max(getWidth(), extentX());
  }

  @Override
  protected int computeVerticalScrollRange() {
    return Math.max(getHeight(), Math.round(contentHeight * scale) + paddingBottom);
  }

  /** The scroll's children, laid out at their frames. */
  private static final class Content extends ViewGroup {
    Content(Context context) {
      super(context);
      // Children may reach past the content size.
      setClipChildren(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      for (int i = 0; i < getChildCount(); i++) Box.place(getChildAt(i));
    }
  }
}
