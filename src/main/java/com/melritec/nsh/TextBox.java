/*
 * A text node: draws the Layout that TextLayouts built for the engine, at the content offset the
 * TEXT op gives, and holds inline children placed by frames like a Box. Links are character ranges
 * whose tap is reported as a press of the link's target node. A selectable text selects a word on a
 * long press and offers copy, unless it lies in a selectable area, which then gets its touches
 * (SelectableView.onTextTouch) and paints its range through setAreaSelection.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.text.BreakIterator;

/** A text node view. */
class TextBox extends ViewGroup implements Node {
  final Mounter mounter;
  final int id;
  final Decor decor = new Decor();
  A11y a11y;
  Pressable press;
  /** The text continues in the next box, for the selection document. */
  boolean continuesText;
  /** Left out of area selections. */
  boolean excluded;

  private Layout layout;
  private float left, top, width, height;
  // Three ints per link (start and end offsets, then one the engine keeps), and its target node.
  private int[] regions = new int[0];
  private long[] targets = new long[0];
  private boolean selectable;
  private Integer selectionColor;
  // Text color: the animated override, else the theme color, else the layout's own.
  private Integer animatedColor;
  private int themeColor;
  // The painted selection range, and whether it is this box's own selection (not an area's).
  private int selStart = -1, selEnd = -1;
  private boolean owned;
  private ActionMode mode;
  private final Path selection = new Path();
  private final Paint highlight = new Paint(Paint.ANTI_ALIAS_FLAG);
  // The link under the current touch (-1 none), and where it went down.
  private int link = -1;
  private final Mounter.PressAt at = new Mounter.PressAt();
  private float downRawX, downRawY;
  private final Runnable selectWord = this::selectWord;

  TextBox(Context context, Mounter mounter, int id) {
    super(context);
    this.mounter = mounter;
    this.id = id;
    setBackground(decor);
    setWillNotDraw(false);
    setClipChildren(false);
  }

  @Override
  public int nodeId() {
    return id;
  }

  Layout layout() {
    return layout;
  }

  /** A new layout at a content offset and size, in pixels. */
  void setLayout(Layout layout, float left, float top, float width, float height) {
    boolean changed = layout != this.layout;
    this.layout = layout;
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    invalidate();
    if (!changed) return;
    if (owned) clearSelection();
    SelectableView area = mounter.selectableViewOf(this);
    if (area != null) area.textChanged(this);
  }

  float contentX() {
    return left;
  }

  float contentY() {
    return top;
  }

  float contentWidth() {
    return width;
  }

  float contentHeight() {
    return height;
  }

  void setLinks(int[] regions, long[] targets) {
    this.regions = regions;
    this.targets = targets;
  }

  boolean hasLinks() {
    return targets.length > 0;
  }

  /** The index of the link at a point in this view's pixels, or -1. */
  int linkAt(float x, float y) {
    if (layout == null || targets.length == 0) return -1;
    x -= left;
    y -= top;
    long hit = TextLayouts.hitTest(layout, x, y, 1);
    int line = (int) (hit >>> 32), offset = TextLayouts.hitOffset(hit);
    // Only a point on the line's own ink counts, not the space past its end or below the text.
    if (y < 0 || y >= layout.getHeight() || x < layout.getLineLeft(line) || x > layout.getLineRight(line))
      return -1;
    for (int i = 0; i < targets.length; i++)
      if (offset >= regions[i * 3] && offset < regions[i * 3 + 1]) return i;
    return -1;
  }

  void setSelectable(boolean selectable, boolean notSelectable, Integer color) {
    this.selectable = selectable;
    excluded = notSelectable;
    selectionColor = color;
    if (!selectable && owned) clearSelection();
  }

  Integer selectionColor() {
    return selectionColor;
  }

  /** An animated text color, or (false, 0) to drop it after a new base style. */
  void setColor(boolean animated, int color) {
    animatedColor = animated ? color : null;
    invalidate();
  }

  /** After a new layout: the theme's text color (0 keeps the layout's) and the style's filters. */
  void recolor(boolean resetFilters, int themeColor, Effects effects) {
    this.themeColor = themeColor;
    if (resetFilters && effects != null) Effects.apply(this, effects);
    invalidate();
  }

  /** Paints an area selection's range of this text; (-1, -1) clears it. */
  void setAreaSelection(int start, int end) {
    owned = false;
    select(start, end);
  }

  /** Drops this text's own selection. */
  void clearSelection() {
    if (!owned) return;
    owned = false;
    select(-1, -1);
    if (mounter.selectedText == this) mounter.selectedText = null;
    ActionMode action = mode;
    mode = null;
    if (action != null) action.finish();
  }

  /** Whether a screen point lies on this text's own selection. */
  boolean selectionContains(float rawX, float rawY) {
    if (!owned || layout == null) return false;
    RectF bounds = new RectF();
    selection.computeBounds(bounds, true);
    int[] screen = new int[2];
    getLocationOnScreen(screen);
    return bounds.contains(rawX - screen[0] - left, rawY - screen[1] - top);
  }

  private void select(int start, int end) {
    selStart = start;
    selEnd = end;
    selection.reset();
    if (layout != null && start >= 0 && end > start) {
      int length = layout.getText().length();
      layout.getSelectionPath(Math.min(start, length), Math.min(end, length), selection);
    }
    invalidate();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) Box.place(getChildAt(i));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (layout == null) return;
    canvas.save();
    canvas.translate(left, top);
    Paint paint = layout.getPaint();
    int own = paint.getColor();
    if (animatedColor != null) paint.setColor(animatedColor);
    else if (themeColor != 0) paint.setColor(themeColor);
    Path path = null;
    if (selEnd > selStart) {
      int color = selectionColor != null ? selectionColor : 0xff2196f3;
      highlight.setColor(color & 0xffffff | 0x66000000);
      path = selection;
    }
    layout.draw(canvas, path, highlight, 0);
    paint.setColor(own);
    canvas.restore();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // While an area selection is being dragged, inline children don't get the touch.
    SelectableView area = mounter.selectableViewOf(this);
    return area != null && area.selecting();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    SelectableView area = mounter.selectableViewOf(this);
    if (action == MotionEvent.ACTION_DOWN) {
      at.track(event);
      link = linkAt(event.getX(), event.getY());
      downRawX = event.getRawX();
      downRawY = event.getRawY();
      if (selectable && area == null) postDelayed(selectWord, ViewConfiguration.getLongPressTimeout());
    } else if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY)
      > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
      // Moving away ends a link tap and the wait for a long press.
      link = -1;
      removeCallbacks(selectWord);
    }
    if (area != null && area.selecting()) {
      link = -1;
      if (press != null) press.cancel();
    }
    // A touch on a link belongs to the link; any other to the text's own presses.
    if (link < 0 && press != null) press.onTouchEvent(event);
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      removeCallbacks(selectWord);
      if (action == MotionEvent.ACTION_UP && link >= 0) {
        at.track(event);
        mounter.press((int) targets[link], 0, this, at);
      }
      link = -1;
    }
    if (area != null) return area.onTextTouch(this, event);
    return selectable || press != null || isClickable();
  }

  /** A long press on a selectable text selects the word under it and offers copy. */
  private void selectWord() {
    if (layout == null) return;
    link = -1;
    if (press != null) press.cancel();
    CharSequence text = layout.getText();
    int offset = TextLayouts.hitOffset(TextLayouts.hitTest(layout, at.x - left, at.y - top, 1));
    BreakIterator words = BreakIterator.getWordInstance();
    words.setText(text.toString());
    int end = words.following(Math.min(offset, Math.max(0, text.length() - 1)));
    int start = words.previous();
    if (end == BreakIterator.DONE || start == BreakIterator.DONE || end <= start) return;
    // One selection at a time.
    if (mounter.selectedText != null && mounter.selectedText != this) mounter.selectedText.clearSelection();
    if (mounter.selectedArea != null) mounter.selectedArea.clear();
    mounter.selectedText = this;
    owned = true;
    select(start, end);
    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    mode = startActionMode(new ActionMode.Callback2() {
      @Override
      public boolean onCreateActionMode(ActionMode action, Menu menu) {
        menu.add(Menu.NONE, android.R.id.copy, 0, android.R.string.copy);
        menu.add(Menu.NONE, android.R.id.selectAll, 1, android.R.string.selectAll);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode action, Menu menu) {
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode action, MenuItem item) {
        if (item.getItemId() == android.R.id.selectAll) {
          select(0, layout.getText().length());
          action.invalidateContentRect();
          return true;
        }
        if (item.getItemId() != android.R.id.copy) return false;
        SystemUi.setClipboard(getContext(), TextLayouts.shown(layout.getText(), selStart, selEnd));
        clearSelection();
        return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode action) {
        if (mode == action) {
          mode = null;
          clearSelection();
        }
      }

      @Override
      public void onGetContentRect(ActionMode action, View view, Rect outRect) {
        RectF bounds = new RectF();
        selection.computeBounds(bounds, true);
        bounds.offset(left, top);
        bounds.roundOut(outRect);
      }
    }, ActionMode.TYPE_FLOATING);
  }
}
