/*
 * Text layouts for the engine and for selection. The engine cannot lay text out itself: it asks
 * Java (through NshView) to build a Layout for a styled string at a width, reads its measured size
 * to place the node, and later hands the same Layout back inside a mount batch's strings, where the
 * TEXT op gives it to a TextBox. Hit tests turn points into character offsets for links and
 * selection.
 */
package com.melritec.nsh;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/** Builds and hit-tests the Layouts that TextBoxes draw. */
final class TextLayouts {
  // Run flags.
  static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4, STRIKE = 8;
  /** Ints per run in build's runs: start, end, ARGB color, flags, font size in dp as float bits. */
  static final int RUN = 5;

  private TextLayouts() {}

  /**
   * Lays text out in runs of style, wrapped at maxWidth dp (0 or less for no limit). align is 0
   * start, 1 center, 2 end; maxLines 0 for no limit, otherwise the last line is ellipsized;
   * lineHeight in dp, 0 for the font's own. The first run's size and color are the base paint's.
   * A wrapped text narrower than maxWidth is laid out again at its widest line, so its alignment
   * holds inside the measured width.
   */
  static Layout build(String text, int[] runs, float maxWidth, int align, int maxLines, float lineHeight, float density) {
    TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    paint.density = density;
    paint.setTextSize((runs.length >= RUN ? Float.intBitsToFloat(runs[4]) : 14) * density);
    if (runs.length >= RUN) paint.setColor(runs[2]);
    SpannableString styled = new SpannableString(text);
    for (int i = 0; i + RUN <= runs.length; i += RUN) {
      int start = runs[i], end = runs[i + 1], flags = runs[i + 3];
      // Text in the base color takes the paint's, so a TextBox can recolor it.
      if (runs[i + 2] != runs[2])
        styled.setSpan(new ForegroundColorSpan(runs[i + 2]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      styled.setSpan(new AbsoluteSizeSpan(Math.round(Float.intBitsToFloat(runs[i + 4]) * density)),
        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      int style = (flags & BOLD) != 0 ? Typeface.BOLD : 0;
      if ((flags & ITALIC) != 0) style |= Typeface.ITALIC;
      if (style != 0) styled.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((flags & UNDERLINE) != 0) styled.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((flags & STRIKE) != 0) styled.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    int natural = (int) Math.ceil(Layout.getDesiredWidth(styled, paint));
    int width = maxWidth > 0 ? Math.min(natural, (int) Math.ceil(maxWidth * density)) : natural;
    Layout layout = layout(styled, paint, width, align, maxLines, lineHeight * density);
    int widest = (int) Math.ceil(widest(layout));
    return widest < width ? layout(styled, paint, widest, align, maxLines, lineHeight * density) : layout;
  }

  private static Layout layout(CharSequence text, TextPaint paint, int width, int align, int maxLines, float lineHeight) {
    StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(0, width))
      .setAlignment(align == 1 ? Layout.Alignment.ALIGN_CENTER
        : align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL)
      .setIncludePad(false);
    if (maxLines > 0) builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
    // A fixed line height adds its difference from the base font's spacing to every line.
    if (lineHeight > 0) builder.setLineSpacing(lineHeight - paint.getFontSpacing(), 1);
    return builder.build();
  }

  private static float widest(Layout layout) {
    float widest = 0;
    for (int i = 0; i < layout.getLineCount(); i++) widest = Math.max(widest, layout.getLineWidth(i));
    return widest;
  }

  /** The text between two offsets as shown: clamped to the text, without object placeholders. */
  static String shown(CharSequence text, int start, int end) {
    int from = Math.max(0, Math.min(start, text.length())), to = Math.max(from, Math.min(end, text.length()));
    return text.subSequence(from, to).toString().replace("\uFFFC", "");
  }

  /** The line and offset at a point in the layout's pixels times scale, packed for hitOffset. */
  static long hitTest(Layout layout, float x, float y, float scale) {
    int line = layout.getLineForVertical(Math.round(y * scale));
    return (long) line << 32 | layout.getOffsetForHorizontal(line, x * scale);
  }

  static int hitOffset(long hit) {
    return (int) hit;
  }
}
