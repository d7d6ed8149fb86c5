package com.melritec.nsh;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Kind 7: a modal shown in its own full-screen dialog window. The window's content holds root,
 * the Box registered under the modal's id, and feeds its own TouchTracker and KeyDispatch; its
 * size and safe area are reported like the host's, under the modal's id. Back, Escape (when
 * closeOnEscape) and a dismissal by the system only ask the native side to close the modal, by
 * event 22 with the reason; the native side then removes it and Mounter dismisses it.
 */
final class ModalHost {
  final Mounter mounter;
  final int id;
  final Box root;
  /** 1 slides the window up from the bottom, 2 fades it, anything else shows it at once. */
  int animation;
  boolean closeOnEscape;
  private final Content content;
  private final TouchTracker touches;
  private final KeyDispatch keys;
  private Dialog dialog;
  // Whether the dialog is shown by show(); cleared before any dismissal this class makes.
  private boolean open;
  private boolean translucent, hidden, darkIcons, navigationBar;

  ModalHost(Context context, Mounter mounter, int id) {
    this.mounter = mounter;
    this.id = id;
    root = new Box(context, mounter, id);
    content = new Content(context);
    content.addView(root);
    touches = new TouchTracker(mounter, content);
    mounter.touchTrackers.add(touches);
    keys = new KeyDispatch(mounter, content, id);
  }

  void show() {
    if (dialog == null) {
      dialog = new Dialog(content.getContext(), android.R.style.Theme_Translucent_NoTitleBar) {
        @Override
        public void onBackPressed() {
          backPressed();
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
          if (keyCode != KeyEvent.KEYCODE_ESCAPE) return super.onKeyUp(keyCode, event);
          if (closeOnEscape) mounter.requestClose(id, "escape");
          return true;
        }
      };
      dialog.setCanceledOnTouchOutside(false);
      dialog.setContentView(content, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      dialog.setOnDismissListener(closed -> {
        if (!open) return;
        open = false;
        mounter.modalClosed(this);
        mounter.requestClose(id, "dismiss");
      });
    }
    dialog.getWindow().setWindowAnimations(animation == 1 ? android.R.style.Animation_InputMethod
      : animation == 2 ? android.R.style.Animation_Toast : 0);
    if (open) return;
    open = true;
    dialog.show();
    bars();
  }

  /** Hides the keyboard and blurs the focused node inside before the window goes. */
  void dismiss() {
    if (!open) return;
    open = false;
    mounter.hideKeyboardIn(content);
    View focus = content.findFocus();
    if (focus != null && focus != content) mounter.releaseFocusOf(focus);
    dialog.dismiss();
  }

  void backPressed() {
    mounter.requestClose(id, "back");
  }

  void densityChanged() {
    content.report();
  }

  Window dialogWindow() {
    return dialog == null ? null : dialog.getWindow();
  }

  /** The dialog window's root view, what getRootView() answers for views inside it. */
  View window() {
    return dialog == null ? null : dialog.getWindow().getDecorView();
  }

  TouchTracker touches() {
    return touches;
  }

  void focusRoot() {
    content.requestFocus();
  }

  void mirror(boolean rtl) {
    content.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
  }

  /** A translucent status bar lets the modal draw under it; the safe area then covers it. */
  void setStatusBarTranslucent(boolean translucent) {
    this.translucent = translucent;
    bars();
  }

  /** Style 2 has dark icons, 1 light ones, 0 follows the appearance, as for the main window. */
  void statusBar(int style, boolean hidden, boolean night) {
    this.hidden = hidden;
    darkIcons = style == 2 || style == 0 && !night;
    bars();
  }

  /** As statusBar, and the navigation bar's icons follow too. */
  void systemBars(int style, boolean hidden, boolean night) {
    navigationBar = true;
    statusBar(style, hidden, night);
  }

  private void bars() {
    // The insets controller is API 30; older systems keep their default bars.
    if (!open || Build.VERSION.SDK_INT < 30) return;
    Window window = dialog.getWindow();
    window.setDecorFitsSystemWindows(!translucent);
    if (translucent) window.setStatusBarColor(Color.TRANSPARENT);
    WindowInsetsController bars = window.getInsetsController();
    if (bars == null) return;
    int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
      | (navigationBar ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
    bars.setSystemBarsAppearance(darkIcons ? light : 0, light);
    if (hidden) bars.hide(WindowInsets.Type.statusBars());
    else bars.show(WindowInsets.Type.statusBars());
  }

  /** The dialog's content: root at its frame, this window's touches and keys, size reports. */
  private final class Content extends ViewGroup {
    // Safe-area insets in dp.
    private float top, right, bottom, left;

    Content(Context context) {
      super(context);
      // Takes focus when nothing inside holds it, so keys reach the modal.
      setFocusable(true);
      setFocusableInTouchMode(true);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      Box.place(root);
    }

    // The root fills the window until the native side frames it.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      Box.Frame frame = Box.frame(root);
      frame.left = 0;
      frame.top = 0;
      frame.right = w;
      frame.bottom = h;
      report();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
      float[] safe = NshView.safeArea(insets, mounter.density);
      top = safe[0];
      right = safe[1];
      bottom = safe[2];
      left = safe[3];
      report();
      return insets;
    }

    void report() {
      if (mounter.handle() == 0 || getWidth() == 0) return;
      float d = mounter.density;
      mounter.rootSize(id, getWidth() / d, getHeight() / d, top, right, bottom, left);
    }

    // As in the host's window, a still tap that a scroll marked only hides the keyboard.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      MotionEvent seen = mounter.keyboardTap(event);
      boolean tracked = touches.onTouch(seen);
      boolean handled = super.dispatchTouchEvent(seen);
      if (seen != event) seen.recycle();
      return handled || tracked;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      return keys.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
      return keys.dispatchKeyShortcutEvent(event) || super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
      super.onWindowFocusChanged(hasWindowFocus);
      if (!hasWindowFocus) keys.focusLost();
    }
  }
}
