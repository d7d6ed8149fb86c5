/*
 * Local notifications behind command 44. Its record is a sub-command and its fields:
 *   0 show:       notification id, title (string index, -1 none), body (string index), delay (float
 *                 seconds, 0 shows now);
 *   1 cancel:     notification id (shown or still waiting);
 *   2 cancel all.
 * A delayed notification waits on the main thread under its Mounter, and forget drops what a
 * Mounter still has waiting. Tapping a notification opens the app.
 */
package com.melritec.nsh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.HashMap;

/** Posts and cancels the engine's local notifications. */
final class Notifications {
  private static final String CHANNEL = "nsh";
  private static final Handler main = new Handler(Looper.getMainLooper());
  /** Per Mounter, the notifications still waiting to be shown, by id. */
  private static final HashMap<Mounter, SparseArray<Runnable>> waiting = new HashMap<>();

  private Notifications() {}

  static void command(Mounter mounter, ByteBuffer cursor, Object[] strings) {
    NotificationManager manager = mounter.context.getSystemService(NotificationManager.class);
    switch (cursor.getInt()) {
      case 0: {
        int id = cursor.getInt();
        String title = string(strings, cursor.getInt()), body = string(strings, cursor.getInt());
        long delay = Math.round(cursor.getFloat() * 1000);
        Notification notification = build(mounter.context, manager, title, body);
        SparseArray<Runnable> mine = waiting.computeIfAbsent(mounter, m -> new SparseArray<>());
        cancel(mine, id);
        Runnable post = () -> {
          mine.remove(id);
          manager.notify(id, notification);
        };
        mine.put(id, post);
        main.postDelayed(post, delay);
      }
      break;
      case 1: {
        int id = cursor.getInt();
        SparseArray<Runnable> mine = waiting.get(mounter);
        if (mine != null) cancel(mine, id);
        manager.cancel(id);
      }
      break;
      case 2:
        forget(mounter);
        manager.cancelAll();
        break;
      default:
        break;
    }
  }

  /** Drops the notifications the Mounter still has waiting. */
  static void forget(Mounter mounter) {
    SparseArray<Runnable> mine = waiting.remove(mounter);
    for (int i = 0; mine != null && i < mine.size(); i++) main.removeCallbacks(mine.valueAt(i));
  }

  private static void cancel(SparseArray<Runnable> mine, int id) {
    Runnable post = mine.get(id);
    if (post == null) return;
    main.removeCallbacks(post);
    mine.remove(id);
  }

  private static String string(Object[] strings, int index) {
    return index >= 0 ? (String) strings[index] : null;
  }

  private static Notification build(Context context, NotificationManager manager, String title, String body) {
    manager.createNotificationChannel(
      new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
    int icon = context.getApplicationInfo().icon;
    Notification.Builder builder = new Notification.Builder(context, CHANNEL)
      .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true);
    Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (open != null)
      builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
    return builder.build();
  }
}
