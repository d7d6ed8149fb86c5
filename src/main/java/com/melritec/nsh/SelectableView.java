/*
 * Runs one text selection across a view subtree. A long press on a TextBox (onTextTouch) collects
 * every non-excluded TextBox with a layout under view and puts them in reading order through
 * native code. Their strings, ids and DIP frames go to a native selection object addressed by
 * handle. Touch drags, handle drags and toolbar actions become gesture calls, and each change
 * flows through update, which paints each box's range, reports the text to the mounter and places
 * the two SelectionHandles. The mounter's selectedArea and selectedText are shared so only one
 * selection exists at a time. handle is nonzero exactly while a selection is live: begin must run
 * before any gesture, and clear releases handle and everything built on it.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One text selection per view subtree, started by a long press on a text.
 * Java gathers each {@link TextBox}'s {@link Layout} and position in the subtree,
 * and asks native code which part of that document is selected.
 */
final class SelectableView implements SelectionHandle.Owner {

    // Selection gestures passed to native code.
    private static final int SELECT_WORD = 0;
    private static final int DRAG = 1;
    private static final int MOVE_START = 2;
    private static final int MOVE_END = 3;
    private static final int SELECT_ALL = 4;

    // Menu item ids at or above this value are the shell's own items.
    private static final int APP_ITEM = 65536;

    /**
     * The subtree's root: area coordinates are measured from its top-left on screen and divided by
     * mounter.density.
     */
    final View view;

    /**
     * Identifies this area in the mounter's wants and eventMap calls for event 40.
     */
    private final int id;
    private final Mounter mounter;

    /**
     * Native selection object, or 0 when no selection is live. begin creates it, clear destroys
     * it, and most methods return early while it is 0.
     */
    private long handle;
    /**
     * True from a successful long press until the finger lifts; while set, ACTION_MOVE extends the
     * selection with DRAG gestures.
     */
    private boolean extending;
    /**
     * Keeps textChanged from posting recollect more than once before it runs.
     */
    private boolean recollectPosted;
    /**
     * Set after the handles crossed mid-drag, so the start handle follows the end boundary and
     * vice versa; handleUp and clear reset it.
     */
    private boolean swapped;
    /**
     * Set by remove so that clear resets reported without sending an event for a view that is
     * gone.
     */
    private boolean removed;
    private SelectionHandle startHandle, endHandle;
    private ViewTreeObserver observer;

    // The last reported selection text, so only real changes are sent.
    private String reported = "";

    // The view subtree's text, in reading order. texts[i] is the view of text i, and
    // origins holds its content origin in pixels relative to the area.
    private final ArrayList<TextBox> texts = new ArrayList<>();
    /**
     * Two floats per text, rebuilt by every frames call; offsetAt checks its length, so an index
     * past it gives offset 0.
     */
    private float[] origins = new float[0];
    /**
     * The boxes currently painting a range, so update and clear reset exactly those to (-1, -1).
     */
    private final ArrayList<TextBox> highlighted = new ArrayList<>();

    /** The shell's items for the selection toolbar. */
    MenuEntry[] menu = new MenuEntry[0];

    /** One item of the selection toolbar: an id and the shell's label for it. */
    static final class MenuEntry {
        final int id; // -1: a separator.
        final boolean enabled;
        final String label;

        MenuEntry(int id, boolean enabled, String label) {
            this.id = id;
            this.enabled = enabled;
            this.label = label;
        }
    }

    /**
     * Scratch arrays reused on every frame: at holds the area's location and at2 a text's
     * location.
     */
    private final int[] at = new int[2];
    private final int[] at2 = new int[2];
    /**
     * Reused by onGetContentRect to measure each text's selection path.
     */
    private final Path path = new Path();
    /**
     * The TextBox of the last ACTION_DOWN; a long press gives it haptic feedback and asks its
     * parent not to intercept.
     */
    private TextBox touched;
    /**
     * Raw screen point of the last down, used for the touch-slop check and as the word-selection
     * point.
     */
    private float downX, downY;

    // Child rects packed for the reading-order query, grown as needed.
    private float[] runs = new float[64];
    /**
     * Floats used in runs; reset to 0 at the start of every collect.
     */
    private int runsLength;

    /**
     * The floating toolbar while shown, otherwise null; onDestroyActionMode compares against it to
     * ignore stale modes.
     */
    private ActionMode mode;

    /**
     * Posted on ACTION_DOWN with the long-press timeout; removed by movement past slop, up, cancel
     * or clear.
     */
    private final Runnable longPress = this::selectWordAtDown;
    private final Runnable recollect = this::recollect;
    /**
     * Registered by begin and removed by clear; returning true lets the frame draw.
     */
    private final ViewTreeObserver.OnPreDrawListener follow = () -> {
        // The view (or an ancestor, e.g. a scroll) may have moved since the last frame.
        placeHandles();
        return true;
    };

    SelectableView(Mounter mounter, View view, int id) {
        this.mounter = mounter;
        this.view = view;
        this.id = id;
    }

    /**
     * Set before clear so the closing clear sends no empty-text event.
     */
    void remove() {
        removed = true;
        clear();
    }

    // --- the selection area's reported state -----------------------------------------

    /** Sends the selected text to the shell when it changed and the shell listens for it. */
    private void report(String text) {
        // Selecting the same text twice sends one event. When the mounter doesn't want event 40,
        // reported stays as it was, so a later listener still gets the next differing text.
        if (text.equals(reported) || !mounter.wants(id, 40)) return;
        reported = text;
        mounter.eventMap(id, 40, new String[] { "text" }, new Object[] { text });
    }

    // --- gesture handling -------------------------------------------------------------

    boolean selecting() {
        // True only during the long-press drag; after the lift the selection stays but this
        // returns false.
        return extending;
    }

    /**
     * Consumes every touch on a TextBox. A down drops any earlier selection of this area and arms
     * the long press, moves then extend the selection once it fired, and the lift ends the drag
     * and opens the toolbar.
     */
    boolean onTextTouch(TextBox box, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = box;
                downX = event.getRawX();
                downY = event.getRawY();
                // clear also removes a pending longPress, so each press starts from no selection
                // before the new one is posted.
                clear();
                view.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (extending) {
                    // Converted to area DIPs, the same space as the frames native code holds.
                    float[] point = toArea(event.getRawX(), event.getRawY());
                    gesture(DRAG, point[0], point[1]);
                } else if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY)
                        > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    view.removeCallbacks(longPress); // scrolling or dragging an item wins.
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A lift before the timeout cancels the long press, so a tap never selects.
                view.removeCallbacks(longPress);
                if (extending) {
                    // Keep the selection; open the toolbar now the drag is over.
                    extending = false;
                    showToolbar();
                }
                break;
        }
        return true;
    }

    /**
     * Runs after the long-press timeout. A detached view or a subtree without text does nothing. A
     * word gesture that leaves no bounds is undone, so pressing empty space leaves no native
     * object behind.
     */
    private void selectWordAtDown() {
        if (!view.isAttachedToWindow() || !begin()) return;
        float[] point = toArea(downX, downY);
        gesture(SELECT_WORD, point[0], point[1]);
        if (empty()) {
            clear();
            return;
        }
        if (touched != null) {
            touched.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Keep the screen's scroll container from taking the sequence over.
            ViewParent parent = touched.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }
        extending = true;
    }

    /** Collects the view subtree's text and registers the selection's plumbing. */
    private boolean begin() {
        // Order matters: texts must be filled before native gets strings, keys, continuation flags
        // and frames built from them. An existing handle is reused. Returns false when the subtree
        // has no text.
        collect();
        if (texts.isEmpty()) return false;
        if (handle == 0) handle = nativeCreate();
        nativeSetTexts(handle, this, contents(), keys(), continues(), frames());

        // One selection at a time: a long press anywhere replaces any other selection.
        if (mounter.selectedText != null) mounter.selectedText.clearSelection();
        // Clearing another area destroys its native object; this area is skipped so its fresh
        // handle survives.
        if (mounter.selectedArea != null && mounter.selectedArea != this) mounter.selectedArea.clear();
        mounter.selectedArea = this;

        // Kept because clear must remove follow from this same observer, and only while it is
        // still alive.
        observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(follow);
        return true;
    }

    /** Drops the selection, its toolbar, its handles and its cached document. */
    void clear() {
        // Can be called repeatedly: the callback removal and extending reset always run, but with
        // handle 0 the teardown below is skipped.
        view.removeCallbacks(longPress);
        extending = false;
        if (handle == 0) return;
        // handle is zeroed before teardown, so anything called back during it returns early; the
        // native object is destroyed last, once nothing uses it.
        long dead = handle;
        handle = 0;

        // Resets only the boxes that paint a range, then drops the document.
        for (TextBox box : highlighted) box.setAreaSelection(-1, -1);
        highlighted.clear();
        texts.clear();
        swapped = false;

        // placeHandles creates both handles together, so checking one covers both.
        if (startHandle != null) {
            startHandle.dismiss();
            endHandle.dismiss();
        }
        if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(follow);
        observer = null;
        if (mounter.selectedArea == this) mounter.selectedArea = null;
        // Sends an empty id list to Native.keepRendered, replacing what update last passed from
        // nativeKept.
        Native.keepRendered(mounter.handle(), new int[0]);

        // mode is nulled before finish, so onDestroyActionMode sees a different mode and doesn't
        // call clear again.
        ActionMode action = mode;
        mode = null;
        if (action != null) action.finish();
        nativeDestroy(dead);
        if (removed) reported = ""; // the view is gone; nothing to report.
        else report("");
    }

    /** Whether the point is on one of the selection handles. */
    boolean selectionContains(float x, float y) {
        // Both handles exist together, so a non-null start handle implies an end handle.
        return startHandle != null && (startHandle.contains(x, y) || endHandle.contains(x, y));
    }

    /** A descendant's text changed: the document is collected again on the next loop. */
    void textChanged(TextBox box) {
        // Ignored with no live selection or with a recollect already queued.
        if (handle == 0 || recollectPosted) return;
        // A box not yet in texts still counts when it sits under view, such as a newly laid-out
        // text.
        if (!texts.contains(box) && !inside(box)) return;
        recollectPosted = true;
        view.post(recollect);
    }

    private boolean inside(View box) {
        // Walks up from box through View parents; true when view is box itself or an ancestor,
        // stopping at the first parent that isn't a View.
        for (Object node = box; node instanceof View; node = ((View) node).getParent())
            if (node == view) return true;
        return false;
    }

    // --- the document ----------------------------------------------------------------

    private void recollect() {
        // Cleared first so a text change during this pass can queue another. A detached view or a
        // subtree left without text ends the selection; otherwise native gets the new document and
        // update repaints.
        recollectPosted = false;
        if (handle == 0) return;
        if (!view.isAttachedToWindow()) {
            clear();
            return;
        }
        collect();
        if (texts.isEmpty()) {
            clear();
            return;
        }
        nativeSetTexts(handle, this, contents(), keys(), continues(), frames());
        update();
        // A selection that became empty is dropped, unless the finger is still dragging and may
        // extend it again.
        if (empty() && !extending) clear();
    }

    /** Gathers the subtree's text in reading order, skipping excluded and text-less views. */
    private void collect() {
        // Fills texts in depth-first tree order while collect(View) packs child rects into runs;
        // with two or more texts, native code reorders them.
        texts.clear();
        runsLength = 0;
        collect(view);
        if (texts.size() < 2) return;
        int[] order = nativeReadingOrder(texts.size(), Arrays.copyOf(runs, runsLength));
        // A missing or mismatched permutation keeps tree order.
        if (order == null || order.length != texts.size()) return;
        // Copied because order indexes the tree-order list, which is overwritten in place.
        // Example: order {2,0,1} over [a,b,c] gives [c,a,b].
        ArrayList<TextBox> original = new ArrayList<>(texts);
        for (int i = 0; i < order.length; i++) texts.set(i, original.get(order[i]));
    }

    private void collect(View node) {
        // A TextBox is added before its own children, so its text precedes any text nested inside
        // it.
        if (node instanceof TextBox) {
            TextBox box = (TextBox) node;
            if (!box.excluded && box.layout() != null) texts.add(box);
        }
        if (!(node instanceof ViewGroup)) return;

        ViewGroup group = (ViewGroup) node;
        int count = group.getChildCount();
        // Six floats per child: left, top, width and height in the group's pixels, then the
        // half-open range [from, to) of the texts the child added. Example: a first child with two
        // texts, when texts was empty, gets from 0 and to 2.
        float[] bounds = new float[count * 6];
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            int from = texts.size();
            collect(child);
            bounds[i * 6] = child.getLeft();
            bounds[i * 6 + 1] = child.getTop();
            bounds[i * 6 + 2] = child.getWidth();
            bounds[i * 6 + 3] = child.getHeight();
            bounds[i * 6 + 4] = from;
            bounds[i * 6 + 5] = texts.size();
        }
        // A group with one child adds no record, as there is nothing to order among siblings. Each
        // record is the child count and then its bounds, written after the children's own records,
        // so nested groups come first.
        if (count > 1) {
            appendRun(count);
            for (float value : bounds) appendRun(value);
        }
    }

    private void appendRun(float value) {
        // Doubles capacity when full; runs starts at 64 floats and keeps its grown size across
        // collects.
        if (runsLength == runs.length) runs = Arrays.copyOf(runs, runs.length * 2);
        runs[runsLength++] = value;
    }

    /**
     * Parallel to texts: element i belongs to texts[i], as in contents, continues and frames.
     */
    private int[] keys() {
        int[] result = new int[texts.size()];
        for (int i = 0; i < result.length; i++) result[i] = texts.get(i).id;
        return result;
    }

    private boolean[] continues() {
        boolean[] result = new boolean[texts.size()];
        for (int i = 0; i < result.length; i++) result[i] = texts.get(i).continuesText;
        return result;
    }

    private String[] contents() {
        String[] result = new String[texts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = texts.get(i).layout().getText().toString();
        }
        return result;
    }

    /** Each text's content rect relative to the area, in DIPs; also refreshes origins. */
    private float[] frames() {
        // Positions are taken on screen relative to view, plus the box's content offset, so
        // scrolled ancestors are included. Example: area at x 100, box at 140, contentX 8 and
        // density 2 give origin 48 px and a frame left of 24 DIPs.
        int count = texts.size();
        // Reallocated only when the text count changes; every call overwrites it, so it always
        // holds the latest layout.
        if (origins.length != count * 2) origins = new float[count * 2];
        float[] result = new float[count * 4];
        float scale = mounter.density;
        view.getLocationOnScreen(at);
        for (int i = 0; i < count; i++) {
            TextBox box = texts.get(i);
            box.getLocationOnScreen(at2);
            float left = at2[0] - at[0] + box.contentX();
            float top = at2[1] - at[1] + box.contentY();
            origins[i * 2] = left;
            origins[i * 2 + 1] = top;
            result[i * 4] = left / scale;
            result[i * 4 + 1] = top / scale;
            result[i * 4 + 2] = box.contentWidth() / scale;
            result[i * 4 + 3] = box.contentHeight() / scale;
        }
        return result;
    }

    // --- gestures and ranges ---------------------------------------------------------

    /** A raw screen touch point as a point in the area, in DIPs. */
    private float[] toArea(float rawX, float rawY) {
        // Example: raw (300, 500), area at (100, 200) and density 2 give (100, 150).
        view.getLocationOnScreen(at);
        float scale = mounter.density;
        return new float[] { (rawX - at[0]) / scale, (rawY - at[1]) / scale };
    }

    /** The shown text of text {@code index} between two offsets. */
    String copiedText(int index, int start, int end) {
        // An index outside texts or a box without a layout gives an empty string; the offsets go
        // to TextLayouts.shown unchanged.
        if (index < 0 || index >= texts.size()) return "";
        Layout layout = texts.get(index).layout();
        return layout == null ? "" : TextLayouts.shown(layout.getText(), start, end);
    }

    /** The offset in text {@code index} that an area point (DIPs) hits. */
    int offsetAt(int index, float localX, float localY) {
        // The point is turned back into pixels relative to the text's origin from the last frames
        // call. Example: x 30 DIPs, density 2 and origin 48 give a hit-test x of 12 px. A bad
        // index or a missing layout gives 0.
        if (index < 0 || index >= texts.size() || index * 2 + 1 >= origins.length) return 0;
        Layout layout = texts.get(index).layout();
        if (layout == null) return 0;
        float scale = mounter.density;
        return TextLayouts.hitOffset(TextLayouts.hitTest(layout, localX * scale - origins[index * 2],
                localY * scale - origins[index * 2 + 1], 1.0f));
    }

    private boolean gesture(int kind, float x, float y) {
        // Frames are recomputed on every gesture, so native sees the texts where they are now;
        // update runs only when native reports a change.
        if (handle == 0) return false;
        boolean changed = nativeGesture(handle, this, frames(), kind, x, y);
        if (changed) update();
        return changed;
    }

    /** {start index, start offset, end index, end offset} as a flat array, or null. */
    private int[] bounds() {
        // A result of any length but four counts as no selection.
        if (handle == 0) return null;
        int[] result = nativeBounds(handle);
        return result == null || result.length != 4 ? null : result;
    }

    private boolean empty() {
        return bounds() == null;
    }

    /** The selection changed: rebuild ranges, retained roots, handles and the toolbar. */
    private void update() {
        if (handle == 0) return;

        // Rebuilds in order: kept ids for Native.keepRendered, the reported text, each box's
        // highlight range, handle placement and the toolbar's anchor rect.
        int[] retained = nativeKept(handle);
        if (retained != null) Native.keepRendered(mounter.handle(), retained);

        // Only read the text when the shell listens for this area's selection.
        if (mounter.wants(id, 40)) {
            // A null text from native is reported as empty.
            String text = empty() ? "" : nativeText(handle, this);
            report(text != null ? text : "");
        }

        // Repaint the document's selection: exactly the touched texts, never the subtree.
        int[] flat = nativeRanges(handle, this);
        ArrayList<TextBox> now = new ArrayList<>();
        if (flat != null) {
            // Reads (text index, start, end) triples, skipping a trailing partial triple and bad
            // indexes. Example: {0,5,12,1,0,3} paints 5 to 12 of text 0 and 0 to 3 of text 1.
            for (int i = 0; i + 2 < flat.length; i += 3) {
                if (flat[i] < 0 || flat[i] >= texts.size()) continue;
                TextBox box = texts.get(flat[i]);
                box.setAreaSelection(flat[i + 1], flat[i + 2]);
                now.add(box);
            }
        }
        // Boxes that lost their range are reset; boxes still in range were already repainted
        // above.
        for (TextBox box : highlighted) if (!now.contains(box)) box.setAreaSelection(-1, -1);
        highlighted.clear();
        highlighted.addAll(now);

        placeHandles();
        if (mode != null) mode.invalidateContentRect();
    }

    private void placeHandles() {
        // Runs from update and from follow before every frame. The handles are hidden when there
        // is no selection, the area isn't shown, or a bound points past texts.
        if (handle == 0 || !view.isAttachedToWindow()) return;
        int[] area = bounds();
        if (area == null || !view.isShown() || area[0] >= texts.size() || area[2] >= texts.size()) {
            if (startHandle != null) {
                startHandle.dismiss();
                endHandle.dismiss();
            }
            return;
        }
        TextBox first = texts.get(area[0]);
        TextBox last = texts.get(area[2]);

        // Made once per area, coloured from the first text's selection color at that moment, and
        // reused after being dismissed.
        if (startHandle == null) {
            Integer color = first.selectionColor();
            startHandle = new SelectionHandle(view, true, color, this);
            endHandle = new SelectionHandle(view, false, color, this);
        }
        // Once the handles have passed each other during a drag, each keeps following
        // the boundary it now sits on.
        SelectionHandle atStart = swapped ? endHandle : startHandle;
        SelectionHandle atEnd = swapped ? startHandle : endHandle;

        // Only the end handle passes link true, so an end at a line start is drawn at the end of
        // the line before it.
        placeHandle(atStart, first, area[1], false);
        placeHandle(atEnd, last, area[3], true);
    }

    /** One handle under a selection boundary, or dismissed when its text isn't shown. */
    private void placeHandle(SelectionHandle handle, TextBox box, int offset, boolean link) {
        // The offset is clamped to the text length, and the handle is placed in window coordinates
        // at the boundary's x and its line's bottom.
        Layout layout = box.layout();
        if (layout == null || !box.isShown()) {
            handle.dismiss();
            return;
        }
        offset = Math.min(offset, layout.getText().length());
        float x;
        int line = layout.getLineForOffset(offset);
        // An end at a line start sits at the end of the line above the break.
        if (link && line > 0 && offset == layout.getLineStart(line)) {
            line--;
            x = layout.getLineRight(line);
        } else {
            x = layout.getPrimaryHorizontal(offset);
        }
        // Window coordinates, unlike the screen coordinates in frames; these are what
        // SelectionHandle.place receives.
        box.getLocationInWindow(at);
        handle.place(at[0] + box.contentX() + x, at[1] + box.contentY() + layout.getLineBottom(line));
    }

    // --- the handles' owner callbacks -------------------------------------------------

    @Override
    public void handleDown() {
        // Hides the toolbar for the system's default duration while a handle is pressed.
        if (mode != null) mode.hide(ViewConfiguration.getDefaultActionModeHideDuration());
    }

    @Override
    public void handleMoved(boolean start, float screenX, float screenY) {
        // before is kept to detect a crossing. start is the handle's own role; comparing it with
        // swapped gives the boundary it drags now.
        int[] before = bounds();
        if (before == null) return;

        // Which boundary this handle drags, taking handles that passed each other into account.
        boolean dragsStart = start != swapped;
        float scale = mounter.density;
        view.getLocationInWindow(at);
        gesture(dragsStart ? MOVE_START : MOVE_END, (screenX - at[0]) / scale,
                // Pull the point 2 DIPs up so a finger never covers its own selection.
                (screenY - at[1]) / scale - 2);
        int[] after = bounds();
        if (after == null) return;

        // The dragged boundary landed on the other one's old place while the other moved:
        // the handles passed each other. Follow physically for the rest of the drag.
        boolean moved = dragsStart
                ? after[0] == before[2] && after[1] == before[3]
                        && (after[2] != before[2] || after[3] != before[3])
                : after[2] == before[0] && after[3] == before[1]
                        && (after[0] != before[0] || after[1] != before[1]);
        // Example of a start-handle drag: before {0,4,0,9}, the start is dragged past offset 9 and
        // native gives {0,9,0,12}. The new start equals the old end and the end moved, so the
        // handles swap.
        if (moved) {
            swapped = !swapped;
            placeHandles();
        }
    }

    @Override
    public void handleUp() {
        // On lift, each handle goes back to its own boundary.
        if (swapped) {
            swapped = false;
            placeHandles();
        }
        // A collapsed selection leaves nothing to act on, so let go of it.
        if (empty()) clear();
        else showToolbar();
    }

    // --- the context menu -------------------------------------------------------------

    /** Whether the bounds cover the whole document. */
    private boolean selectsAll(int[] flat) {
        // True when the bounds start at offset 0 of text 0 and end at or past the last text's
        // length. Example: three texts whose last has 40 chars, {0,0,2,40} selects all.
        int last = texts.size() - 1;
        if (flat == null || last < 0) return false;
        Layout layout = texts.get(last).layout();
        return flat[0] == 0 && flat[1] == 0 && flat[2] == last
                && layout != null && flat[3] >= layout.getText().length();
    }

    /** The shell's menu items, in its own order: a separator starts a new group. */
    private void addAppItems(Menu menu) {
        int group = 1; // Android's built-ins own group 0.
        // Ids encode the entry index as APP_ITEM + i; order i + 200 puts these items after the
        // built-ins (0 to 2) and the text actions (100 up).
        for (int i = 0; i < this.menu.length; i++) {
            MenuEntry entry = this.menu[i];
            if (entry.id == -1) group++;
            else menu.add(group, APP_ITEM + i, i + 200, entry.label)
                    .setEnabled(entry.enabled);
        }
    }

    private void showToolbar() {
        // With a toolbar open, only its anchor is refreshed and it is shown again through hide(0);
        // otherwise a floating mode starts whose callbacks read the live selection.
        if (handle == 0 || empty()) return;
        if (mode != null) {
            mode.invalidateContentRect();
            mode.hide(0);
            return;
        }

        mode = view.startActionMode(new ActionMode.Callback2() {

            @Override
            public boolean onCreateActionMode(ActionMode action, Menu menu) {
                // Built-ins take orders 0 to 2; share is added only when the system string
                // resource is found by name.
                menu.add(Menu.NONE, android.R.id.copy, 0, android.R.string.copy)
                        .setAlphabeticShortcut('c');
                menu.add(Menu.NONE, android.R.id.selectAll, 1, android.R.string.selectAll)
                        .setAlphabeticShortcut('a');
                Resources system = Resources.getSystem();
                int share = system.getIdentifier("share", "string", "android");
                if (share != 0) {
                    menu.add(Menu.NONE, android.R.id.shareText, 2, system.getString(share));
                }
                // Other apps' text actions, then the shell's own items.
                addTextActions(menu);
                addAppItems(menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode action, Menu menu) {
                // Select all hides itself when the selection already covers everything; the
                // select-all click invalidates the mode so this check runs again.
                menu.findItem(android.R.id.selectAll).setVisible(!selectsAll(bounds()));
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode action, MenuItem item) {
                // Every action needs the native selection, so none runs after clear.
                if (handle == 0) return false;
                int itemId = item.getItemId();
                // A shell item comes back by its index in the menu.
                if (itemId >= APP_ITEM && itemId - APP_ITEM < menu.length) {
                    // owner & 0xFFFFFFFFL reads the int as unsigned before it is sent as a double,
                    // so a negative id other than -1 arrives as a large value; -2 becomes
                    // 4294967294.
                    int owner = menu[itemId - APP_ITEM].id;
                    // Ids 0 and -1 send no event.
                    if (owner > 0 || owner < -1)
                        mounter.eventMap(1, 50, new String[] { "id" },
                                new Object[] { (double) (owner & 0xFFFFFFFFL) });
                    // Any shell item ends the selection, even when no event is sent.
                    clear();
                    return true;
                }
                if (itemId == android.R.id.copy) {
                    // The clipboard is set only for nonempty text; the selection is cleared either
                    // way.
                    String text = nativeText(handle, SelectableView.this);
                    if (text != null && !text.isEmpty())
                        SystemUi.setClipboard(view.getContext(), text);
                    clear();
                    return true;
                } else if (itemId == android.R.id.selectAll) {
                    gesture(SELECT_ALL, 0, 0);
                    action.invalidate(); // Select all may have hidden itself.
                    return true;
                } else if (itemId == android.R.id.shareText) {
                    // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start the chooser; a
                    // missing activity is ignored and the selection still ends.
                    Context context = view.getContext();
                    Intent send = Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, nativeText(handle, SelectableView.this)), null);
                    if (!(context instanceof Activity)) send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { context.startActivity(send); } catch (ActivityNotFoundException ignored) {}
                    clear();
                    return true;
                } else {
                    // Items from addTextActions carry their PROCESS_TEXT intent; a copy gets the
                    // selected text marked read-only, and any RuntimeException from the launch is
                    // ignored.
                    Intent process = item.getIntent();
                    if (process != null && Intent.ACTION_PROCESS_TEXT.equals(process.getAction())) {
                        Context context = view.getContext();
                        Intent send = new Intent(process)
                                .putExtra(Intent.EXTRA_PROCESS_TEXT, nativeText(handle, SelectableView.this))
                                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
                        if (!(context instanceof Activity)) send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { context.startActivity(send); } catch (RuntimeException ignored) {}
                        clear();
                        return true;
                    }
                }
                // Unmatched items return false so the framework can handle them.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode action) {
                // A stale mode is ignored. The current one being destroyed, other than through
                // clear (which nulls mode first), ends the selection.
                if (mode == action) {
                    mode = null;
                    clear();
                }
            }

            @Override
            public void onGetContentRect(ActionMode action, View v, Rect outRect) {
                // Unions the selection-path bounds of every shown highlighted text, in pixels
                // relative to the area's window position; with no such text, the whole area is the
                // anchor.
                RectF bounds = new RectF();
                view.getLocationInWindow(at);
                int surfaceLeft = at[0], surfaceTop = at[1];
                RectF total = null;
                if (handle != 0) {
                    int[] flat = nativeRanges(handle, SelectableView.this);
                    for (int i = 0; flat != null && i + 2 < flat.length; i += 3) {
                        if (flat[i] < 0 || flat[i] >= texts.size()) continue;
                        TextBox box = texts.get(flat[i]);
                        Layout layout = box.layout();
                        if (layout == null || !box.isShown()) continue;
                        int length = layout.getText().length();
                        // Native offsets are clamped to the text length before the layout builds a
                        // path.
                        layout.getSelectionPath(Math.min(flat[i + 1], length),
                                Math.min(flat[i + 2], length), path);
                        path.computeBounds(bounds, true);
                        box.getLocationInWindow(at2);
                        bounds.offset(at2[0] - surfaceLeft + box.contentX(),
                                at2[1] - surfaceTop + box.contentY());
                        if (total == null) total = new RectF(bounds);
                        else total.union(bounds);
                    }
                }
                if (total == null) {
                    outRect.set(0, 0, view.getWidth(), view.getHeight());
                } else {
                    outRect.set(Math.round(total.left), Math.round(total.top),
                            Math.round(total.right), Math.round(total.bottom));
                }
            }
        }, ActionMode.TYPE_FLOATING);
    }

    /** Other apps' exported PROCESS_TEXT actions. */
    private void addTextActions(Menu menu) {
        // Lists activities for PROCESS_TEXT on plain text, skipping unexported ones and this app's
        // own. Each becomes an item, ordered from 100, that launches that exact component. A
        // failing query adds nothing.
        Context context = view.getContext();
        PackageManager pm = context.getPackageManager();
        Intent query = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        List<ResolveInfo> actions;
        try {
            actions = pm.queryIntentActivities(query, 0);
        } catch (RuntimeException e) {
            // No text actions when the query fails.
            return;
        }

        int order = 100;
        for (ResolveInfo info : actions) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null || !activityInfo.exported
                    || activityInfo.packageName.equals(context.getPackageName())) continue;
            Intent launcher = new Intent(query).setClassName(
                    activityInfo.packageName, activityInfo.name);
            menu.add(Menu.NONE, Menu.NONE, order++, info.loadLabel(pm))
                    .setIntent(launcher)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    // --- native surface ---------------------------------------------------------------

    private static native long nativeCreate();
    private static native void nativeDestroy(long handle);
    /**
     * contents, keys and continues are parallel to texts; frames holds four DIP floats per text.
     */
    private static native boolean nativeSetTexts(long handle, SelectableView area, String[] contents,
                                                 int[] keys, boolean[] continues, float[] frames);
    /**
     * Returns whether the selection changed; frames are laid out as for nativeSetTexts.
     */
    private static native boolean nativeGesture(long handle, SelectableView area, float[] frames,
                                                int gesture, float x, float y);
    private static native int[] nativeBounds(long handle);
    /**
     * Triples of text index, start offset and end offset, read by update and onGetContentRect.
     */
    private static native int[] nativeRanges(long handle, SelectableView area);
    private static native String nativeText(long handle, SelectableView area);
    private static native int[] nativeKept(long handle);
    /**
     * Takes the text count and the runs packed by collect; any result that isn't one index per
     * text keeps tree order.
     */
    private static native int[] nativeReadingOrder(int count, float[] runs);
}
