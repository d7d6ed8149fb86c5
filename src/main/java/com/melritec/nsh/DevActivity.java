package com.melritec.nsh;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsetsController;

/** Styles the bars of an activity whose system bars the runtime owns. */
final class DevActivity {
  private DevActivity() {}

  /**
   * The content draws behind transparent status and navigation bars (the runtime pads for them
   * through its insets), and the navigation bar's buttons contrast with the night mode.
   */
  static void systemBars(Activity activity, boolean night) {
    if (activity == null || Build.VERSION.SDK_INT < 30) return;
    Window window = activity.getWindow();
    window.setDecorFitsSystemWindows(false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    WindowInsetsController bars = window.getInsetsController();
    if (bars != null)
      bars.setSystemBarsAppearance(night ? 0 : WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }
}
