package com.melritec.nsh;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Node kind 12: a web view. Every url it opens or navigates to must be allowed by the engine
 * (Mounter.allowsWebview), and pages get camera or microphone only where the props allow media and
 * the engine allows web media for their origin.
 */
final class WebBox extends WebView implements Node {
  /** Event on the web node answering command 51: "id" and "result", or "id" and "error". */
  static final int EVALUATED = 60;

  final Mounter mounter;
  final int id;
  private Object[] source = {0};
  private final Map<String, String> headers = new LinkedHashMap<>();
  private String confirm, cancel;
  private boolean media, destroyed;
  // Evaluations still waiting for their result, with their timeouts.
  private final SparseArray<Runnable> evaluations = new SparseArray<>();
  private final Handler main = new Handler(Looper.getMainLooper());

  private WebBox(Context context, Mounter mounter, int id) {
    super(context);
    this.mounter = mounter;
    this.id = id;
    getSettings().setJavaScriptEnabled(true);
    getSettings().setDomStorageEnabled(true);
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !allowed(request.getUrl().toString());
      }
    });
    setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return dialog(message, result, false);
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return dialog(message, result, true);
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        if (media && mounter.allowsWebMedia(request.getOrigin().toString()))
          request.grant(request.getResources());
        else request.deny();
      }
    });
  }

  /** A WebBox, or a plain Box where the device has no working WebView. */
  static View make(Context context, Mounter mounter, int id) {
    try {
      return new WebBox(context, mounter, id);
    } catch (RuntimeException e) {
      Log.w("nsh", "no web view: " + e);
      return new Box(context, mounter, id);
    }
  }

  @Override
  public int nodeId() {
    return id;
  }

  /**
   * source is {0}, {1, url} or {2, html, base url or null}; it loads again only when it changes.
   * header holds extra request headers for the source url as "Name: value" lines; confirm and
   * cancel label the buttons of the page's alert and confirm dialogs.
   */
  void configure(
    Object[] source, String header, String confirm, String cancel, boolean zoom,
    boolean scrollbar, boolean media) {
    headers.clear();
    if (header != null)
      for (String line : header.split("\n")) {
        int colon = line.indexOf(':');
        if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
    this.confirm = confirm;
    this.cancel = cancel;
    this.media = media;
    getSettings().setSupportZoom(zoom);
    getSettings().setBuiltInZoomControls(zoom);
    getSettings().setDisplayZoomControls(false);
    setVerticalScrollBarEnabled(scrollbar);
    setHorizontalScrollBarEnabled(scrollbar);
    getSettings().setMediaPlaybackRequiresUserGesture(!media);
    if (Arrays.equals(source, this.source)) return;
    this.source = source;
    int kind = (Integer) source[0];
    if (kind == 1) load((String) source[1], headers);
    else if (kind == 2) {
      String base = (String) source[2];
      if (base == null || allowed(base))
        loadDataWithBaseURL(base, (String) source[1], "text/html", "utf-8", null);
    }
  }

  /** Commands 4 back, 5 forward, 6 reload, 7 stop, 8 open the url argument, 9 run the script. */
  void command(int command, String argument) {
    switch (command) {
      case 4:
        goBack();
        break;
      case 5:
        goForward();
        break;
      case 6:
        reload();
        break;
      case 7:
        stopLoading();
        break;
      case 8:
        load(argument, headers);
        break;
      case 9:
        evaluateJavascript(argument, null);
        break;
    }
  }

  /** Opens url with headers if the engine allows it. */
  void load(String url, Map<String, String> headers) {
    if (allowed(url)) loadUrl(url, headers);
  }

  /**
   * Runs expression in the page and answers with event EVALUATED, or with the error "timeout"
   * once timeout (milliseconds, empty or null for none) has passed first.
   */
  void evaluate(int request, String expression, String timeout, String device, String environment) {
    Runnable expire = () -> answer(request, "error", "timeout");
    evaluations.put(request, expire);
    if (timeout != null && !timeout.isEmpty()) main.postDelayed(expire, (long) Double.parseDouble(timeout));
    evaluateJavascript(expression, result -> answer(request, "result", result));
  }

  /** The request's result is dropped. */
  void cancelEvaluation(int request) {
    Runnable expire = evaluations.get(request);
    if (expire == null) return;
    main.removeCallbacks(expire);
    evaluations.remove(request);
  }

  @Override
  public void destroy() {
    if (destroyed) return;
    destroyed = true;
    for (int i = 0; i < evaluations.size(); i++) main.removeCallbacks(evaluations.valueAt(i));
    evaluations.clear();
    stopLoading();
    super.destroy();
  }

  private void answer(int request, String key, String value) {
    if (evaluations.get(request) == null) return;
    cancelEvaluation(request);
    mounter.eventMap(id, EVALUATED, new String[]{"id", key}, new Object[]{(double) request, value});
  }

  private boolean allowed(String url) {
    if (mounter.allowsWebview(url)) return true;
    Log.w("nsh", "web view may not open " + url);
    return false;
  }

  private boolean dialog(String message, JsResult result, boolean canCancel) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
      .setMessage(message)
      .setPositiveButton(confirm != null ? confirm : getContext().getString(android.R.string.ok),
        (dialog, which) -> result.confirm())
      .setOnCancelListener(dialog -> result.cancel());
    if (canCancel)
      builder.setNegativeButton(cancel != null ? cancel : getContext().getString(android.R.string.cancel),
        (dialog, which) -> result.cancel());
    builder.show();
    return true;
  }
}
