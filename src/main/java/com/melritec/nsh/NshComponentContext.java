package com.melritec.nsh;

/** What a component factory gets: the host and the node id its events are reported for. */
public final class NshComponentContext {
  /**
   * Component events go to the native side as this event number, with the event's name under
   * "name" and its value (a Double, Boolean or String) under "value".
   */
  static final int EVENT = 29;

  final NshView host;
  final int id;

  NshComponentContext(NshView host, int id) {
    this.host = host;
    this.id = id;
  }

  /** Reports a component event, e.g. a switch's "change" with its new Boolean value. */
  public void emit(String name, Object value) {
    host.mounter.eventMap(id, EVENT, new String[]{"name", "value"}, new Object[]{name, value});
  }
}
