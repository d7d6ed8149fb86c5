/*
 * Kind 4: a text input. It holds one EditText that fills it, with the INPUT_CONTENT rect as the
 * text's padding. The engine sets its value (INPUT_VALUE) and look (INPUT); the input reports
 * back its own focus (Mounter.inputFocused, state bit and events 11/12), every text change the
 * user makes (event 9 with the text and the cursor), submits (event 10), scrolling of its text
 * (Mounter.inputScroll) and pastes (Mounter.paste).
 */
package com.melritec.nsh;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Kind 4: a text input holding an EditText. */
final class InputBox extends ViewGroup implements Node {
  /** Event numbers this input sends: the user changed the text, and submitted it. */
  static final int CHANGED = 9, SUBMITTED = 10;

  final Mounter mounter;
  final int id;
  final EditText edit;
  final Decor decor = new Decor();
  /** Whether a paste also goes into the text; it is reported to the engine either way. */
  boolean pasteInserts = true;
  /** Same meaning as Box.pointerEvents. */
  int pointerEvents;

  // The text's rect inside the input, in pixels, once INPUT_CONTENT sent one.
  private final Rect content = new Rect();
  private boolean hasContent;
  // Set while the engine's own value or look is written, so it is not reported back.
  private boolean applying;
  /** 0 Enter adds a line, 1 it submits, 2 it submits and blurs. */
  private int submitBehavior;
  private ActionMode menu;

  InputBox(Context context, Mounter mounter, int id) {
    super(context);
    this.mounter = mounter;
    this.id = id;
    setBackground(decor);
    edit = new EditText(context) {
      @Override
      public boolean onTextContextMenuItem(int item) {
        if (item == android.R.id.paste || item == android.R.id.pasteAsPlainText) {
          pasted();
          if (!pasteInserts) return true;
        }
        return super.onTextContextMenuItem(item);
      }
    };
    // The decor draws the input's look; the text takes the content rect.
    edit.setBackground(null);
    edit.setPadding(0, 0, 0, 0);
    addView(edit);
    edit.setOnFocusChangeListener((view, focused) -> {
      if (!focused) closeEditMenu();
      mounter.inputFocused(this, focused);
      if (mounter.handle() == 0) return;
      mounter.reportState(id, Mounter.STATE_FOCUSED, focused);
      if (mounter.wants(id, focused ? 11 : 12)) mounter.event(id, focused ? 11 : 12);
    });
    edit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable text) {
        if (!applying) mounter.event(id, CHANGED, text.toString(), edit.getSelectionEnd(), 0, 0);
      }
    });
    edit.setOnEditorActionListener((view, action, key) -> {
      if (submitBehavior == 0) return false;
      if (mounter.wants(id, SUBMITTED)) mounter.event(id, SUBMITTED, edit.getText().toString(), 0, 0, 0);
      if (submitBehavior == 2) blur();
      return true;
    });
    edit.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      Layout layout = edit.getLayout();
      if (layout == null) return;
      float d = mounter.density;
      mounter.inputScroll(id, x / d, y / d, layout.getWidth() / d, layout.getHeight() / d,
        (edit.getHeight() - edit.getTotalPaddingTop() - edit.getTotalPaddingBottom()) / d);
    });
  }

  @Override
  public int nodeId() {
    return id;
  }

  /** The engine's value; cursor places the caret, a negative cursor leaves it at the end. */
  void setValue(String value, int cursor) {
    applying = true;
    Editable text = edit.getText();
    if (!text.toString().equals(value)) text.replace(0, text.length(), value);
    int length = text.length();
    edit.setSelection(cursor < 0 ? length : Math.min(cursor, length));
    applying = false;
  }

  /** The text's rect inside the input, in pixels. */
  void setContent(int left, int top, int width, int height) {
    content.set(left, top, left + width, top + height);
    hasContent = true;
    padText();
  }

  void setScrollbar(boolean vertical, boolean horizontal) {
    edit.setVerticalScrollBarEnabled(vertical);
    edit.setHorizontalScrollBarEnabled(horizontal);
  }

  /** An autofill hint, or none: then autofill leaves the input alone. */
  void setAutofill(String hint) {
    if (hint == null) {
      edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
      return;
    }
    edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    edit.setAutofillHints(hint);
  }

  /**
   * The input's look and behaviour. Sizes are dp. keyboard: 0 text, 1 number, 2 decimal, 3
   * phone, 4 email, 5 url, 6 password. lineAlign: 0 start, 1 center, 2 end. textDecoration bits:
   * 1 underline, 2 line-through. textTransform 1 shows upper case. caret is the caret's color (0
   * keeps the theme's). effectName, keyboardAppearance and forwardTabKey have no Android
   * counterpart here (Tab is routed by KeyDispatch before the editor sees it); letterSpacing and
   * the transformed, decorated and lineStyled flags are not applied.
   */
  void configure(
    float fontSize, int fontWeight, boolean wrap, int lineAlign, String placeholder,
    float lineSpacing, int color, String effectName, boolean wrapEnabled, int maxLines,
    boolean editable, int keyboard, int submitBehavior, int keyboardAppearance,
    boolean highlightOnFocus, boolean forwardTabKey, int letterSpacing, boolean transformed,
    boolean decorated, boolean lineStyled, int textDecoration, boolean transparentText,
    int textTransform, int caret) {
    float d = mounter.density;
    applying = true;
    this.submitBehavior = submitBehavior;
    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * d);
    int type = keyboard == 1 ? InputType.TYPE_CLASS_NUMBER
      : keyboard == 2 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
      : keyboard == 3 ? InputType.TYPE_CLASS_PHONE
      : keyboard == 4 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
      : keyboard == 5 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
      : keyboard == 6 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
      : InputType.TYPE_CLASS_TEXT;
    if (wrap && (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT && submitBehavior == 0)
      type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    // A password type switches the typeface to monospace, so the weight's typeface comes after.
    if (edit.getInputType() != type) edit.setInputType(type);
    edit.setTypeface(Build.VERSION.SDK_INT >= 28
      ? Typeface.create(Typeface.DEFAULT, Math.max(1, Math.min(1000, fontWeight)), false)
      : Typeface.create(Typeface.DEFAULT, fontWeight >= 600 ? Typeface.BOLD : Typeface.NORMAL));
    edit.setImeOptions(submitBehavior == 0 ? EditorInfo.IME_ACTION_UNSPECIFIED : EditorInfo.IME_ACTION_DONE);
    edit.setHorizontallyScrolling(!wrap || !wrapEnabled);
    edit.setMaxLines(wrap ? (maxLines > 0 ? maxLines : Integer.MAX_VALUE) : 1);
    edit.setGravity((lineAlign == 1 ? Gravity.CENTER_HORIZONTAL : lineAlign == 2 ? Gravity.END : Gravity.START)
      | (wrap ? Gravity.TOP : Gravity.CENTER_VERTICAL));
    edit.setHint(placeholder);
    if (lineSpacing > 0 && Build.VERSION.SDK_INT >= 28) edit.setLineHeight(Math.round(lineSpacing * d));
    edit.setTextColor(transparentText ? 0 : color);
    edit.setFocusable(editable);
    edit.setFocusableInTouchMode(editable);
    edit.setSelectAllOnFocus(highlightOnFocus);
    edit.setPaintFlags(edit.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG)
      | ((textDecoration & 1) != 0 ? Paint.UNDERLINE_TEXT_FLAG : 0)
      | ((textDecoration & 2) != 0 ? Paint.STRIKE_THRU_TEXT_FLAG : 0));
    // setAllCaps(false) clears every transformation, the password's too.
    if (keyboard == 6) edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    else edit.setAllCaps(textTransform == 1);
    if (caret != 0 && Build.VERSION.SDK_INT >= 29 && edit.getTextCursorDrawable() != null)
      edit.getTextCursorDrawable().setTint(caret);
    applying = false;
  }

  /** Focuses the text and shows the keyboard. */
  void focus() {
    if (!edit.requestFocus()) return;
    InputMethodManager imm =
      (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(edit, 0);
  }

  /** Hides the keyboard and hands focus back to the host or the modal holding the input. */
  void blur() {
    if (!edit.isFocused()) return;
    InputMethodManager imm =
      (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    mounter.releaseFocusOf(edit);
  }

  void select(int start, int end) {
    int length = edit.length();
    edit.setSelection(Math.max(0, Math.min(start, length)), Math.max(0, Math.min(end, length)));
  }

  /** Scrolls the text to y dp from its top, within what it can scroll. */
  void scrollTextTo(float y) {
    Layout layout = edit.getLayout();
    int shown = edit.getHeight() - edit.getTotalPaddingTop() - edit.getTotalPaddingBottom();
    int most = layout == null ? 0 : Math.max(0, layout.getHeight() - shown);
    edit.scrollTo(edit.getScrollX(), Math.max(0, Math.min(most, Math.round(y * mounter.density))));
  }

  /**
   * Shows the floating edit menu over a rect of the input (dp). actions bits: 1 cut, 2 copy,
   * 4 paste, 8 select all.
   */
  void openEditMenu(float x, float y, float width, float height, int actions) {
    closeEditMenu();
    float d = mounter.density;
    Rect area = new Rect(Math.round(x * d), Math.round(y * d), Math.round((x + width) * d), Math.round((y + height) * d));
    int[] items = {android.R.id.cut, android.R.id.copy, android.R.id.paste, android.R.id.selectAll};
    int[] labels = {android.R.string.cut, android.R.string.copy, android.R.string.paste, android.R.string.selectAll};
    menu = edit.startActionMode(new ActionMode.Callback2() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu entries) {
        for (int i = 0; i < items.length; i++)
          if ((actions & 1 << i) != 0) entries.add(Menu.NONE, items[i], i, labels[i]);
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu entries) {
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        edit.onTextContextMenuItem(item.getItemId());
        mode.finish();
        return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
        if (menu == mode) menu = null;
      }

      @Override
      public void onGetContentRect(ActionMode mode, View view, Rect out) {
        out.set(area);
      }
    }, ActionMode.TYPE_FLOATING);
  }

  void closeEditMenu() {
    if (menu != null) menu.finish();
    menu = null;
  }

  /**
   * Reports the clipboard's content: kind "text" with each item's text as UTF-8 and extension
   * "txt", or "files" with the bytes and extensions of the items that name content.
   */
  private void pasted() {
    ClipboardManager clipboard =
      (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = clipboard.getPrimaryClip();
    if (clip == null) return;
    ContentResolver resolver = getContext().getContentResolver();
    ArrayList<byte[]> bytes = new ArrayList<>();
    ArrayList<String> extensions = new ArrayList<>();
    boolean files = false;
    for (int i = 0; i < clip.getItemCount(); i++) {
      ClipData.Item item = clip.getItemAt(i);
      if (item.getUri() != null && item.getText() == null) {
        try (InputStream in = resolver.openInputStream(item.getUri())) {
          if (in == null) continue;
          bytes.add(NshView.readAll(in));
          extensions.add(MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(item.getUri())));
          files = true;
        } catch (IOException | SecurityException e) {
          // An item the app may not read is left out.
        }
      } else {
        bytes.add(String.valueOf(item.coerceToText(getContext())).getBytes(StandardCharsets.UTF_8));
        extensions.add("txt");
      }
    }
    mounter.paste(id, files ? "files" : "text", bytes.toArray(new byte[0][]), extensions.toArray(new String[0]));
  }

  // The content rect becomes the text's padding inside the full-size editor.
  private void padText() {
    if (!hasContent) return;
    int w = getWidth(), h = getHeight();
    edit.setPadding(content.left, content.top, Math.max(0, w - content.right), Math.max(0, h - content.bottom));
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    padText();
    edit.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
    edit.layout(0, 0, r - l, b - t);
  }
}
