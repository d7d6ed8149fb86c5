/*
 * The system pickers behind commands 25 (media), 45 (files) and 57 (paths). A headless fragment
 * on the host's activity starts the picker and takes its result. Paths are reported as the
 * picked URIs; media and files are copied into the cache (images scaled to maxDimension and
 * re-encoded at quality unless current keeps the original) and reported as file paths. The answer
 * is event 45 on node 1: "id" and "paths" (newline-separated, empty when cancelled), or "id" and
 * "error".
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** Media, file and path pickers. */
final class Picker {
  static final int PICKED_EVENT = 45;

  private Picker() {}

  /** One pick, filled field by field by the command. */
  static final class Request {
    int id;
    /** The most items to take; 1 picks a single item. */
    int limit;
    /** Media: the longest side of a re-encoded image in pixels (0 keeps the size). */
    int maxDimension;
    /** Media: the JPEG quality of a re-encoded image, above 0 and below 1 (else full). */
    float quality;
    /** Media: keep the original file as it is. */
    boolean current;
    /** Extensions to offer (empty: any). */
    String[] extensions;
    /** Files: the largest file accepted in bytes (0: any). */
    int maxBytes;
    boolean files;
    boolean folders;
    /** Set for a path pick, which reports the picked URIs themselves. */
    Mounter pathsMounter;
    /** The NshView that asked. */
    View view;
  }

  static void show(Context context, Request request) {
    Activity activity = SystemUi.activity(context);
    if (activity == null) {
      report(request, null, "no activity to pick from");
      return;
    }
    Results results = new Results();
    results.request = request;
    activity.getFragmentManager().beginTransaction().add(results, null).commitNow();
    try {
      results.startActivityForResult(intent(request), 1);
    } catch (RuntimeException e) {
      results.done();
      report(request, null, "no picker available");
    }
  }

  private static Intent intent(Request request) {
    if (request.folders) return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    Intent intent = new Intent(request.pathsMounter != null ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.limit > 1);
    ArrayList<String> types = new ArrayList<>();
    if (!request.files) {
      types.add("image/*");
      types.add("video/*");
    } else {
      for (String extension : request.extensions) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.trim().toLowerCase());
        if (type != null) types.add(type);
      }
    }
    if (!types.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
    return intent;
  }

  /** Takes the picker's answer; it leaves its activity once it has one. */
  public static final class Results extends Fragment {
    Request request;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      done();
      if (request == null) return;
      ArrayList<Uri> uris = new ArrayList<>();
      if (resultCode == Activity.RESULT_OK && data != null) {
        ClipData clip = data.getClipData();
        if (clip != null)
          for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
      }
      while (uris.size() > Math.max(request.limit, 1)) uris.remove(uris.size() - 1);
      if (request.pathsMounter != null || uris.isEmpty()) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) paths.add(uri.toString());
        report(request, paths, null);
        return;
      }
      // Copying may take a while, so it runs off the main thread and reports back on it.
      Context context = getActivity().getApplicationContext();
      Request picked = request;
      new Thread(() -> {
        ArrayList<String> paths = new ArrayList<>();
        String error = null;
        try {
          for (int i = 0; i < uris.size(); i++) paths.add(copy(context, picked, uris.get(i), i));
        } catch (IOException e) {
          error = e.getMessage();
        }
        String failed = error;
        picked.view.post(() -> report(picked, failed == null ? paths : null, failed));
      }).start();
    }

    void done() {
      if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
  }

  /** Copies one picked item into the cache, re-encoding an image when asked; returns its path. */
  private static String copy(Context context, Request request, Uri uri, int index) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    String type = resolver.getType(uri);
    String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    if (extension == null) extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    File dir = new File(context.getCacheDir(), "nsh-picked");
    dir.mkdirs();
    boolean encode = !request.files && !request.current && type != null && type.startsWith("image/")
      && (request.maxDimension > 0 || request.quality > 0 && request.quality < 1);
    File file = new File(dir, request.id + "-" + index + "." + (encode ? "jpg" : extension));
    try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
      if (in == null) throw new IOException("cannot read " + uri);
      if (encode) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) throw new IOException("cannot decode " + uri);
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (request.maxDimension > 0 && longest > request.maxDimension) {
          float scale = request.maxDimension / (float) longest;
          bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
            Math.round(bitmap.getHeight() * scale), true);
        }
        int quality = request.quality > 0 && request.quality < 1 ? Math.round(request.quality * 100) : 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
      } else {
        // A plain copy loop: InputStream.transferTo needs API 33.
        long total = 0;
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; total += n) out.write(chunk, 0, n);
        if (request.maxBytes > 0 && total > request.maxBytes) {
          file.delete();
          throw new IOException("file larger than " + request.maxBytes + " bytes");
        }
      }
    }
    return file.getPath();
  }

  private static void report(Request request, ArrayList<String> paths, String error) {
    Mounter mounter = request.pathsMounter != null ? request.pathsMounter : ((NshView) request.view).mounter;
    if (error != null)
      mounter.eventMap(1, PICKED_EVENT, new String[]{"id", "error"}, new Object[]{(double) request.id, error});
    else
      mounter.eventMap(1, PICKED_EVENT, new String[]{"id", "paths"},
        new Object[]{(double) request.id, String.join("\n", paths)});
  }
}
