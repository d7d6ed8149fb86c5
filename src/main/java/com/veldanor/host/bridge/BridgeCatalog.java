/*
 * Holds the fixed set of dotted bridge call names, grouped by prefix, along with the string code
 * E_UNSUPPORTED.
 */
package com.veldanor.host.bridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BridgeCatalog {
  /**
   * Wrapping Arrays.asList in unmodifiableList blocks set, add and remove, so these thirty names
   * cannot change at runtime.
   */
  public static final List<String> CALL_NAMES = Collections.unmodifiableList(Arrays.asList(
      "consent.accept",
      "auth.save",
      "auth.refresh",
      "auth.clear",
      "auth.oneTap",
      "push.permission",
      "push.request",
      "push.register",
      "pay.methods",
      "pay.iap.products",
      "pay.iap.purchase",
      "pay.iap.finish",
      "pay.iap.restore",
      "pay.iap.manage",
      "pay.alipay",
      "pay.wechat",
      "liveActivity.start",
      "liveActivity.end",
      "liveActivity.list",
      "widget.update",
      "share.system",
      "share.wechat",
      "media.saveImage",
      "ota.status",
      "ota.check",
      "app.update",
      "app.openStore",
      "app.openSettings",
      "analytics.track",
      "review.request"));

  public static final String UNSUPPORTED_CODE = "E_UNSUPPORTED";

  private BridgeCatalog() {}
}
