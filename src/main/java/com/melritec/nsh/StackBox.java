package com.melritec.nsh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toolbar;

import java.util.ArrayList;

/**
 * Kind 5: a navigation stack. Mounter keeps screens (the screen ids bottom to top) as the native
 * side inserts and removes them; reconcile then attaches the screens in that order, shows the top
 * one and slides it in on a push or the old top out on a pop. A back press pops the top screen
 * here at once, keeps its id in popped until the native side removes it, and reports it.
 */
final class StackBox extends ViewGroup implements Node {
  /** Sent on a screen that prevents back when back is pressed over it. */
  static final int BACK = 32;
  /** Sent on a screen that a back press popped; the native side then removes it. */
  static final int POPPED = 33;
  private static final long SLIDE_MS = 300;

  final Mounter mounter;
  final int id;
  final Decor decor = new Decor();
  final ArrayList<Integer> screens = new ArrayList<>();
  final ArrayList<Integer> popped = new ArrayList<>();
  // The screen shown on top since the last reconcile.
  private ScreenBox shown;

  StackBox(Context context, Mounter mounter, int id) {
    super(context);
    this.mounter = mounter;
    this.id = id;
    setBackground(decor);
  }

  @Override
  public int nodeId() {
    return id;
  }

  /** Attaches the listed screens in order, drops the others and moves to the new top. */
  void reconcile() {
    int index = 0;
    for (int screenId : screens) {
      View screen = mounter.view(screenId);
      if (!(screen instanceof ScreenBox)) continue;
      if (screen.getParent() != this || indexOfChild(screen) != index) {
        ViewParent parent = screen.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(screen);
        addView(screen, index);
      }
      index++;
    }
    ScreenBox top = top(), from = shown;
    // Screens no longer listed come after the listed ones; only the old top stays to slide out.
    for (int i = getChildCount() - 1; i >= index; i--)
      if (getChildAt(i) != from) removeViewAt(i);
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.setVisibility(child == top || child == from ? VISIBLE : INVISIBLE);
    }
    shown = top;
    if (from != top) move(from, top);
  }

  /** A pop is possible while a screen that is not popped lies under the top one. */
  boolean canPop() {
    int left = 0;
    for (int screenId : screens) if (!popped.contains(screenId)) left++;
    return left > 1;
  }

  boolean preventsBack() {
    ScreenBox top = top();
    return top != null && top.preventBack;
  }

  /** A screen that prevents back hears of it; otherwise the top screen is popped. */
  void back() {
    ScreenBox top = top();
    if (top == null) return;
    if (top.preventBack) {
      mounter.event(top.id, BACK);
      return;
    }
    if (!canPop()) return;
    popped.add(top.id);
    reconcile();
    mounter.event(top.id, POPPED);
    mounter.updateBack();
  }

  // The last listed screen that is not popped.
  private ScreenBox top() {
    for (int i = screens.size() - 1; i >= 0; i--) {
      View view = mounter.view(screens.get(i));
      if (view instanceof ScreenBox && !popped.contains(screens.get(i))) return (ScreenBox) view;
    }
    return null;
  }

  /**
   * Slides the new top in when it lies above the old one (a push), else the old top out (a pop).
   * It starts after the batch, once configure has given the moving screen its animation; 1 means
   * none, as does a stack out of any window. The old top is then hidden, or dropped when it is no
   * longer listed.
   */
  private void move(ScreenBox from, ScreenBox to) {
    if (from == null || from.getParent() != this) return;
    boolean push = to != null && indexOfChild(to) > indexOfChild(from);
    ScreenBox moving = push ? to : from;
    float side = (mounter.rtl ? -1 : 1) * getWidth();
    if (push) to.setTranslationX(side);
    Runnable settle = () -> {
      from.setTranslationX(0);
      if (from == shown || from.getParent() != this) return;
      if (screens.contains(from.id)) from.setVisibility(INVISIBLE);
      else removeView(from);
    };
    Runnable slide = () -> {
      if (moving.animation == 1 || !isAttachedToWindow()) {
        moving.setTranslationX(0);
        settle.run();
      } else moving.animate().translationX(push ? 0 : side).setDuration(SLIDE_MS).withEndAction(settle);
    };
    // A detached stack would hold posts until it is attached.
    if (isAttachedToWindow()) post(slide);
    else slide.run();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
  }

  // Every screen fills the stack.
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) fill(getChildAt(i), 0, r - l, b - t);
  }

  private static void fill(View view, int top, int width, int bottom) {
    view.measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(Math.max(0, bottom - top), MeasureSpec.EXACTLY));
    view.layout(0, top, width, bottom);
  }

  /**
   * Kind 6: a screen. Its header is an android Toolbar holding the title, a back button on pushed
   * screens and the header items (kind 8 Boxes, sized from mounter.headerSizes); root is the
   * screen's content, below the header when that is shown and not transparent, else under it.
   */
  static final class ScreenBox extends ViewGroup {
    final Mounter mounter;
    final int id;
    final Box root;
    private final Toolbar toolbar;
    boolean preventBack;
    int animation;
    // The body holds root, so the root's own frame (always from 0, 0) is relative to the body.
    private final ViewGroup body;
    private boolean shown, transparent;
    private int tint, background, titleColor;
    private float headerHeight;
    private int[] items = {-1, -1, -1};

    ScreenBox(Context context, Mounter mounter, int id) {
      super(context);
      this.mounter = mounter;
      this.id = id;
      root = new Box(context, mounter, id);
      body = new ViewGroup(context) {
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
          Box.place(root);
        }
      };
      body.addView(root);
      addView(body);
      toolbar = new Toolbar(context);
      toolbar.setNavigationOnClickListener(clicked -> {
        if (getParent() instanceof StackBox) ((StackBox) getParent()).back();
      });
      toolbar.setVisibility(GONE);
      addView(toolbar);
    }

    void configure(
      Mounter mounter, String title, boolean shown, boolean transparent, int tint, int background,
      int titleColor, boolean backVisible, boolean gesture, boolean preventBack, int animation,
      int left, int right, int titleView, float headerHeight, boolean pushed, String backTitle) {
      this.shown = shown;
      this.transparent = transparent;
      this.tint = tint;
      this.background = background;
      this.titleColor = titleColor;
      this.preventBack = preventBack;
      this.animation = animation;
      this.headerHeight = headerHeight;
      toolbar.setVisibility(shown ? VISIBLE : GONE);
      // A title view replaces the title text.
      toolbar.setTitle(titleView >= 0 ? null : title);
      toolbar.setNavigationIcon(pushed && backVisible ? backIcon() : null);
      toolbar.setNavigationContentDescription(backTitle);
      items = new int[]{left, right, titleView};
      for (int i = toolbar.getChildCount() - 1; i >= 0; i--) {
        View child = toolbar.getChildAt(i);
        if (child instanceof Node && !listed(((Node) child).nodeId())) toolbar.removeViewAt(i);
      }
      item(left, Gravity.START);
      item(right, Gravity.END);
      item(titleView, Gravity.CENTER_HORIZONTAL);
      appearanceChanged();
      padToolbar();
    }

    /** The header reaches under the status bar and the side cutouts. */
    void padToolbar() {
      NshView host = mounter.host;
      float d = mounter.density;
      toolbar.setPadding(
        Math.round(host.safeLeft() * d), Math.round(host.safeTop() * d), Math.round(host.safeRight() * d), 0);
      requestLayout();
    }

    /**
     * Colors not given follow the appearance. The header is clear when transparent or when the
     * native side paints it with a nav shader.
     */
    void appearanceChanged() {
      boolean night = mounter.night();
      int text = titleColor != 0 ? titleColor : night ? Color.WHITE : Color.BLACK;
      boolean clear = transparent || mounter.navShaders.get(id);
      toolbar.setBackgroundColor(
        clear ? Color.TRANSPARENT : background != 0 ? background : night ? 0xff1c1c1e : 0xfff8f8f8);
      toolbar.setTitleTextColor(text);
      Drawable icon = toolbar.getNavigationIcon();
      if (icon != null) icon.setTint(tint != 0 ? tint : text);
    }

    private boolean listed(int itemId) {
      return items[0] == itemId || items[1] == itemId || items[2] == itemId;
    }

    // Places header item itemId in the toolbar at its recorded size, at least 1 pixel.
    private void item(int itemId, int gravity) {
      View view = itemId < 0 ? null : mounter.view(itemId);
      if (view == null) return;
      int[] size = mounter.headerSizes.get(itemId);
      Toolbar.LayoutParams params = new Toolbar.LayoutParams(
        Math.max(1, size == null ? 0 : size[0]), Math.max(1, size == null ? 0 : size[1]),
        gravity | Gravity.CENTER_VERTICAL);
      if (view.getParent() == toolbar) {
        view.setLayoutParams(params);
        return;
      }
      ViewParent parent = view.getParent();
      if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
      toolbar.addView(view, params);
    }

    // The theme's up arrow.
    private Drawable backIcon() {
      TypedArray values = getContext().obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
      Drawable icon = values.getDrawable(0);
      values.recycle();
      return icon == null ? null : icon.mutate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int width = r - l, height = b - t;
      // The header's height (56 dp unless given) lies below its status-bar padding.
      int header = !shown ? 0
        : Math.round((headerHeight > 0 ? headerHeight : 56) * mounter.density) + toolbar.getPaddingTop();
      if (shown) fill(toolbar, 0, width, header);
      fill(body, shown && !transparent ? header : 0, width, height);
    }
  }
}
