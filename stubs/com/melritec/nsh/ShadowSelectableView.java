/*
 * Stands in for the native text-selection engine behind SelectableView's private static natives.
 * It hands out non-zero handles and answers with no selection: no gesture changes anything, there
 * are no bounds, ranges or kept nodes, the text is empty and reading order stays tree order.
 */
package com.melritec.nsh;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SelectableView.class, isInAndroidSdk = false)
public class ShadowSelectableView {
  private static long nextHandle = 1;

  @Implementation
  protected static long nativeCreate() {
    return nextHandle++;
  }

  @Implementation
  protected static void nativeDestroy(long handle) {}

  @Implementation
  protected static boolean nativeSetTexts(long handle, SelectableView area, String[] contents,
    int[] keys, boolean[] continues, float[] frames) {
    return false;
  }

  @Implementation
  protected static boolean nativeGesture(long handle, SelectableView area, float[] frames,
    int gesture, float x, float y) {
    return false;
  }

  @Implementation
  protected static int[] nativeBounds(long handle) {
    return null;
  }

  @Implementation
  protected static int[] nativeRanges(long handle, SelectableView area) {
    return null;
  }

  @Implementation
  protected static String nativeText(long handle, SelectableView area) {
    return "";
  }

  @Implementation
  protected static int[] nativeKept(long handle) {
    return null;
  }

  @Implementation
  protected static int[] nativeReadingOrder(int count, float[] runs) {
    return null;
  }
}
