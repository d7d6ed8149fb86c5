package com.melritec.nsh;

/**
 * Focus policy over a node's focus prop: -1 (no prop sent) leaves it to the node, so a pressable,
 * enabled node is a Tab stop; 0 never takes focus; 1 always does, touch included.
 */
final class Focusable {
  private Focusable() {}

  /** Whether the node keeps its focusability in touch mode. */
  static boolean touch(int props) {
    return props == 1;
  }

  /**
   * Whether a pointer down focuses the node: an explicitly focusable node always takes it; an
   * automatic stop only outside touch mode (a mouse) and never away from an input or hosted
   * surface.
   */
  static boolean pointer(int props, boolean inHostedSurface, boolean inTouchMode) {
    return props == 1 || props == -1 && !inHostedSurface && !inTouchMode;
  }

  /** Whether the node is a Tab stop. */
  static boolean stop(int props, boolean wantsPress, boolean keyEnabled) {
    return keyEnabled && (props == 1 || props == -1 && wantsPress);
  }
}
