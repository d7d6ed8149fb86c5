/*
 * Stand-in for the Getui push SDK's PushManager (a push service, not available here): initialize
 * gives this install a client id, which getClientid answers from then on.
 */
package com.igexin.sdk;

import android.content.Context;
import java.util.UUID;

public class PushManager {
  private static final PushManager INSTANCE = new PushManager();
  private volatile String clientId;

  public static PushManager getInstance() {
    return INSTANCE;
  }

  public synchronized void initialize(Context context) {
    if (clientId == null) clientId = UUID.randomUUID().toString().replace("-", "");
  }

  public String getClientid(Context context) {
    return clientId;
  }

  /** Stops delivery; there is none to stop here. */
  public void turnOffPush(Context context) {}
}
