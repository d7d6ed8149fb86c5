/*
 * Browser sign-in behind commands 59 and 61. The URL opens in the browser; the session ends when
 * one of the app's activities resumes after leaving for it: with the redirect when that activity
 * now holds a new intent whose data has the session's scheme, else as cancelled. The answer is
 * event 47 on node 1: "id" and "url", or "id" and "error". A plain browser intent cannot give the
 * session cookies of its own, so ephemeral is left to the browser's defaults.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

/** One browser sign-in waiting for its redirect. */
final class AuthSession implements Application.ActivityLifecycleCallbacks {
  static final int AUTH_EVENT = 47;
  private static final SparseArray<AuthSession> sessions = new SparseArray<>();

  private final Application app;
  private final Mounter mounter;
  private final int request;
  private final String scheme;
  /** The intent the app showed when the session opened, so an old deep link is not the answer. */
  private final Intent before;
  private boolean left;

  private AuthSession(Context context, Mounter mounter, int request, String scheme) {
    app = (Application) context.getApplicationContext();
    this.mounter = mounter;
    this.request = request;
    this.scheme = scheme;
    Activity activity = SystemUi.activity(context);
    before = activity != null ? activity.getIntent() : null;
  }

  static void open(Context context, Mounter mounter, int request, String url, String scheme, boolean ephemeral) {
    close(request);
    AuthSession session = new AuthSession(context, mounter, request, scheme);
    if (!SystemUi.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
      session.answer(new String[]{"id", "error"}, "no browser");
      return;
    }
    sessions.put(request, session);
    session.app.registerActivityLifecycleCallbacks(session);
  }

  /** Stops waiting; nothing is reported. */
  static void close(int request) {
    AuthSession session = sessions.get(request);
    if (session == null) return;
    sessions.remove(request);
    session.app.unregisterActivityLifecycleCallbacks(session);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    left = true;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    Intent intent = activity.getIntent();
    Uri data = intent == null || intent == before ? null : intent.getData();
    boolean redirected = data != null && scheme.equalsIgnoreCase(data.getScheme());
    if (!redirected && !left) return;
    close(request);
    if (redirected) answer(new String[]{"id", "url"}, data.toString());
    else answer(new String[]{"id", "error"}, "cancelled");
  }

  private void answer(String[] names, String value) {
    mounter.eventMap(1, AUTH_EVENT, names, new Object[]{(double) request, value});
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle state) {}

  @Override
  public void onActivityStarted(Activity activity) {}

  @Override
  public void onActivityStopped(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}
}
