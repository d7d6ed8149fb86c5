/*
 * Starts the app the way a device would, under Robolectric (this app's host): builds and resumes
 * MainActivity, waits for its first load's result and prints it with what the view holds. Not a
 * test: it is the README's start command.
 */
package com.veldanor.launch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.veldanor.host.MainActivity;
import com.veldanor.stubs.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void launch() throws InterruptedException {
    // The device's keystore, as the app finds it on a phone.
    AndroidKeyStoreProvider.install();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    long deadline = System.currentTimeMillis() + 20_000;
    while (activity.getLoaded() == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("load: " + (Boolean.TRUE.equals(activity.getLoaded()) ? "ok" : "failed (" + activity.getLoaded() + ")"));
    System.out.println("view: " + describe(activity.getHost().getView(), ""));
    controller.pause().stop().destroy();
  }

  private static String describe(View view, String indent) {
    StringBuilder out = new StringBuilder(view.getClass().getSimpleName());
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        out.append('\n').append(indent).append("  ").append(describe(group.getChildAt(i), indent + "  "));
      }
    }
    return out.toString();
  }
}
