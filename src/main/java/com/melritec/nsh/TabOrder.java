package com.melritec.nsh;

/** Steps through focus stops in tab order. */
final class TabOrder {
  private TabOrder() {}

  /**
   * The stop after (or before) current, -1 for none: the first or last stop when nothing is
   * focused, and -1 past either end so focus can leave the tree.
   */
  static int next(int current, int count, boolean forward) {
    if (current < 0) return forward ? 0 : count - 1;
    int next = forward ? current + 1 : current - 1;
    return next < count ? next : -1;
  }
}
