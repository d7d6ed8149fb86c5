/*
 * The system share sheet behind command 58: text and files (paths or content URIs) go to the app
 * the user picks. Whether the sheet opened goes back as event 46 on node 1 with "id" and "shown".
 */
package com.melritec.nsh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/** Shares text and files through the system chooser. */
final class Share {
  static final int SHARED_EVENT = 46;

  private Share() {}

  static final class Request {
    int id;
    /** Null when not given. */
    String title, text;
    String[] files;
    Mounter mounter;
  }

  static void show(Context context, Request request) {
    ArrayList<Uri> streams = new ArrayList<>();
    String type = null;
    for (String file : request.files) {
      Uri uri = SystemUi.uri(file);
      streams.add(uri);
      String own = SystemUi.type(uri);
      // Files of different types share as any type.
      type = type == null || type.equals(own) ? own : "*/*";
    }
    Intent send = new Intent(streams.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
      .setType(streams.isEmpty() ? "text/plain" : type)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (request.text != null) send.putExtra(Intent.EXTRA_TEXT, request.text);
    if (request.title != null) send.putExtra(Intent.EXTRA_SUBJECT, request.title);
    if (streams.size() == 1) send.putExtra(Intent.EXTRA_STREAM, streams.get(0));
    else if (streams.size() > 1) send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
    boolean shown = SystemUi.start(context, Intent.createChooser(send, request.title));
    request.mounter.eventMap(1, SHARED_EVENT, new String[]{"id", "shown"},
      new Object[]{(double) request.id, shown});
  }
}
