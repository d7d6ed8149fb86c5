/*
 * The platform services behind COMMAND records: the activity's status bar, alert dialogs (whose
 * answers go back to the engine as event 44 on node 1), the clipboard, and opening URLs and files
 * in other apps.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import java.io.File;

/** Status bar, dialogs, clipboard and opening things in other apps. */
final class SystemUi {
  /** Event on node 1 answering a dialog: "id", "button" (-1 when dismissed) and "text". */
  static final int DIALOG_EVENT = 44;
  private static final int[] SLOTS = {
    DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};

  private SystemUi() {}

  /** The activity a context belongs to, or null. */
  static Activity activity(Context context) {
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) return (Activity) context;
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  /**
   * Style 1 asks for light content (light icons), 2 for dark content; 0 follows night mode.
   */
  static void statusBar(Context context, int style, boolean hidden, boolean night) {
    Activity activity = activity(context);
    if (activity == null || Build.VERSION.SDK_INT < 30) return;
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    if (bars == null) return;
    boolean darkIcons = style == 2 || style == 0 && !night;
    bars.setSystemBarsAppearance(
      darkIcons ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    if (hidden) bars.hide(WindowInsets.Type.statusBars());
    else bars.show(WindowInsets.Type.statusBars());
  }

  /**
   * Shows a dialog kept in mounter.dialogs under request until it closes. Button kinds: 0
   * default, 1 cancel, 2 destructive. Without buttons there is OK, plus Cancel for a confirm or
   * an input. Colours come from mounter.dialogColors (0 keeps the theme's): five for
   * light mode then five for night, each background, title, message (and input text), button
   * (and input line), destructive button.
   */
  static void dialog(Mounter mounter, int request, String title, String message, boolean confirm,
    boolean expectInput, String[] buttons, int[] kinds) {
    Activity activity = activity(mounter.context);
    boolean night = mounter.night();
    AlertDialog.Builder builder = new AlertDialog.Builder(
      activity != null ? activity : mounter.context,
      night ? android.R.style.Theme_DeviceDefault_Dialog_Alert
        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    int[] colors = mounter.dialogColors;
    int base = night ? 5 : 0;
    builder.setTitle(colored(title, colors[base + 1]));
    builder.setMessage(colored(message, colors[base + 2]));
    EditText input = expectInput ? new EditText(builder.getContext()) : null;
    if (input != null) {
      if (colors[base + 2] != 0) input.setTextColor(colors[base + 2]);
      if (colors[base + 3] != 0) input.setBackgroundTintList(ColorStateList.valueOf(colors[base + 3]));
      builder.setView(input);
    }
    int[] chosen = {-1};
    // Three buttons at most show as buttons, more as a list.
    if (buttons.length > 3) builder.setItems(buttons, (d, which) -> chosen[0] = which);
    AlertDialog dialog = builder.create();
    // The default OK and Cancel take the button color too.
    int[] slots = buttons.length == 0
      ? new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE} : new int[buttons.length];
    if (buttons.length == 0) {
      dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok),
        (d, which) -> chosen[0] = 0);
      if (confirm || expectInput)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
          dialog.getContext().getString(android.R.string.cancel), (d, which) -> {});
    } else if (buttons.length <= 3) {
      // A cancel button takes the negative slot; the others fill positive, neutral, negative.
      boolean[] taken = new boolean[3];
      for (int i = 0; i < buttons.length; i++) {
        int slot = 0, index = i;
        if (kinds[i] == 1 && !taken[2]) slot = 2;
        else while (taken[slot]) slot++;
        taken[slot] = true;
        slots[i] = SLOTS[slot];
        dialog.setButton(slots[i], buttons[i], (d, which) -> chosen[0] = index);
      }
    }
    // Answered once, when it closes; a dialog closed by command 60 is no longer kept and sends
    // nothing.
    dialog.setOnDismissListener(d -> {
      if (mounter.dialogs.get(request) != dialog) return;
      mounter.dialogs.remove(request);
      String text = input != null && chosen[0] >= 0 ? input.getText().toString() : null;
      mounter.eventMap(1, DIALOG_EVENT,
        text != null ? new String[]{"id", "button", "text"} : new String[]{"id", "button"},
        text != null ? new Object[]{(double) request, (double) chosen[0], text}
          : new Object[]{(double) request, (double) chosen[0]});
    });
    mounter.dialogs.put(request, dialog);
    dialog.show();
    Window window = dialog.getWindow();
    if (colors[base] != 0 && window != null) {
      GradientDrawable background = new GradientDrawable();
      background.setColor(colors[base]);
      background.setCornerRadius(16 * mounter.density);
      window.setBackgroundDrawable(background);
    }
    for (int i = 0; i < slots.length && slots[i] != 0; i++) {
      int color = colors[base + (i < kinds.length && kinds[i] == 2 ? 4 : 3)];
      if (color != 0) dialog.getButton(slots[i]).setTextColor(color);
    }
  }

  private static CharSequence colored(String text, int color) {
    if (text == null || color == 0) return text;
    SpannableString span = new SpannableString(text);
    span.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
    return span;
  }

  static void closeDialog(Mounter mounter, int request) {
    AlertDialog dialog = mounter.dialogs.get(request);
    if (dialog == null) return;
    mounter.dialogs.remove(request);
    dialog.dismiss();
  }

  static void setClipboard(Context context, String text) {
    clipboard(context).setPrimaryClip(ClipData.newPlainText(null, text));
  }

  static void setClipboardHtml(Context context, String html, String plain) {
    clipboard(context).setPrimaryClip(ClipData.newHtmlText(null, plain, html));
  }

  /**
   * The clipboard's text, or null when it holds none. With hasOnly the text is not read (so no
   * paste notice shows): any non-null answer only says there is some.
   */
  static String readClipboard(Context context, boolean hasOnly) {
    ClipboardManager clipboard = clipboard(context);
    if (!clipboard.hasPrimaryClip()) return null;
    if (hasOnly) return "";
    ClipData clip = clipboard.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0) return null;
    CharSequence text = clip.getItemAt(0).coerceToText(context);
    return text == null ? null : text.toString();
  }

  private static ClipboardManager clipboard(Context context) {
    return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  /** Whether an app took the URL. */
  static boolean openUrl(Context context, String url) {
    return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  /** Whether an app took the file, opened by its type (from the extension) with read access. */
  static boolean openPath(Context context, String path) {
    Uri uri = uri(path);
    Intent intent = new Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, type(uri))
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return start(context, intent);
  }

  /** A URI (anything with a scheme) as it is, a plain path as a file URI. */
  static Uri uri(String path) {
    return path.contains(":") ? Uri.parse(path) : Uri.fromFile(new File(path));
  }

  /** The MIME type of a URI's extension, any type when it has none known. */
  static String type(Uri uri) {
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
      MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    return type != null ? type : "*/*";
  }

  /** Starts an activity, from the context's activity when there is one. */
  static boolean start(Context context, Intent intent) {
    Activity activity = activity(context);
    if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      (activity != null ? activity : context).startActivity(intent);
      return true;
    } catch (ActivityNotFoundException | SecurityException | android.os.FileUriExposedException e) {
      return false;
    }
  }
}
