package com.melritec.nsh;

/** Picks a node's logical parent for key routing. */
final class KeyAncestry {
  private KeyAncestry() {}

  /**
   * An explicit key parent comes first, then the node hosting it (a stack or modal), then its
   * nearest node in the view tree; -1 when there is none.
   */
  static int parent(int portal, int lifecycle, int nativeParent) {
    return portal >= 0 ? portal : lifecycle >= 0 ? lifecycle : nativeParent;
  }
}
