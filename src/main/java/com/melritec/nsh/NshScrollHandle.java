package com.melritec.nsh;

/** What a host ScrollWatcher is handed when a scroll mounts under its key. */
public final class NshScrollHandle {
  final ScrollBox scroll;
  final String key;

  NshScrollHandle(ScrollBox scroll, String key) {
    this.scroll = scroll;
    this.key = key;
  }
}
