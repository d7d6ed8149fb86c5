/*
 * Turns the root view's MotionEvents into press feedback and pointer reports for the mounter.
 * onTouch is the entry point. It first runs observeFeedback, which forwards events to a Pressable
 * for each feedback node under the first pointer. It then hit-tests each new pointer into a
 * Tracked record, refreshes all samples with update and sends the whole tracked set through report
 * on down, move, up and cancel. A pan gate picked on a gesture's first tracked down is checked by
 * decideGate on each move, blocks once through the mounter, and is released by endGate when the
 * last tracked pointer lifts or on cancel. All state sits in the tracked and feedback lists and
 * the gate fields, so events must arrive in order.
 */
package com.melritec.nsh;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Routes touch events to the nodes that want them.  Pointers that land on a
 * node with touch listeners are tracked and reported to the mounter, and
 * nodes with press feedback get the event forwarded to a Pressable.  A node
 * with pan activation offsets acts as a gate: once the first pointer moves
 * past its offsets the gate blocks, until all pointers lift.
 */
final class TouchTracker {

    /**
     * Static, so ids keep rising across every TouchTracker; each newly tracked pointer takes the
     * next value and it is never reset.
     */
    private static int nextId;

    private final Mounter mounter;
    private final View root;
    /**
     * Pointers currently down on a listener node, in landing order; report uses this order for
     * entry k of every array it builds.
     */
    private final ArrayList<Tracked> tracked = new ArrayList<Tracked>();

    /** Views currently forwarding a touch to their Pressable. */
    private final ArrayList<Feedback> feedback = new ArrayList<Feedback>();
    /**
     * Scratch matrix and point reused by every toView call instead of allocating per event.
     */
    private final Matrix toView = new Matrix();
    private final float[] point = new float[2];

    TouchTracker(Mounter mounter, View root) {
        this.mounter = mounter;
        this.root = root;
    }

    /**
     * @return true when a new pointer landed on a node with touch listeners;
     *         otherwise, on a press, whether press feedback is engaged.
     */
    boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Feedback runs before pointer tracking, so a Pressable sees the down even when no
        // listener node is hit; its result is what onTouch returns when no pointer is newly
        // tracked.
        boolean pressed = observeFeedback(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (action == MotionEvent.ACTION_DOWN) {
                    /* A new gesture starts; drop any pointers left from the last one. */
                        tracked.clear();
                        // touchDown gets raw screen coordinates, while hit below works in root
                        // view coordinates from getX.
                        mounter.touchDown(event.getRawX(), event.getRawY());
                }
                // With no touch listeners on the mounter, nothing is hit-tested or tracked.
                if (mounter.touchListeners == 0) {
                    return pressed;
                }
                int index = event.getActionIndex();
                // The action index picks the pointer that caused this down, which for
                // ACTION_POINTER_DOWN need not be index 0.
                Tracked started = hit(event.getX(index), event.getY(index));
                if (started == null) {
                    return pressed;
                }
                started.pointer = event.getPointerId(index);
                started.id = nextId++;
                tracked.add(started);
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only a gesture's first pointer can choose a gate; later pointers join
                    // without changing it.
                    findGate(started, event.getX(index), event.getY(index));
                }
                // update refreshes every tracked pointer, so the report carries current samples
                // for all of them, while only the new id is marked and only its path is sent.
                update(event);
                report(0, new int[] { started.id }, true, -1);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                int lifted = event.getPointerId(event.getActionIndex());
                for (int i = 0; i < tracked.size(); i++) {
                    Tracked t = tracked.get(i);
                    if (t.pointer == lifted) {
                        // Samples are refreshed before the report so the up carries the final
                        // position, and the record is removed only afterwards so it still appears
                        // in the report arrays.
                        update(event);
                        report(2, new int[] { t.id }, false, -1);
                        tracked.remove(i);
                        break;
                    }
                }
                if (tracked.isEmpty()) {
                    endGate();
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (tracked.isEmpty()) {
                    return false;
                }
                /* Skip the report when no tracked pointer moved. */
                if (!update(event)) {
                    return false;
                }
                // Every tracked pointer is marked on a move, not only those that moved.
                int[] ids = new int[tracked.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = tracked.get(i).id;
                }
                // decideGate runs only after a real move and returns the gate id just once, on the
                // move that starts panning; later moves pass -1.
                report(1, ids, false,
                        decideGate(event));
                return false;

            case MotionEvent.ACTION_CANCEL:
                cancelAll();
                return false;

            default:
                return false;
        }
    }

    /**
     * Forwards the event to the Pressable of every node with press feedback
     * under the pointer, so it presses and releases along with the touch.
     */
    private boolean observeFeedback(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            /* Drop feedback left from an earlier gesture. */
            cancelFeedback();
            // Hit-test at the first pointer, then climb to root, so feedback entries are added
            // leaf-first and nothing above a stopping node gets feedback.
            View view = deepest(root, event.getX(), event.getY());
            while (view != null) {
                if (view instanceof Node) {
                    int node = ((Node) view).nodeId();
                    /* Stop at a node that handles the press itself or at a
                     * link under the pointer. */
                    if (mounter.handlesPress(node) || onLink(view, event)) {
                        break;
                    }
                    // A Box with pointerEvents 2 gets no feedback itself, but its ancestors still
                    // can.
                    if (mounter.hasPressFeedback(node)
                            && (!(view instanceof Box) || ((Box) view).pointerEvents != 2)) {
                        Feedback entry = new Feedback();
                        entry.view = view;
                        entry.press = new Pressable(view, mounter, node, true);
                        feedback.add(entry);
                    }
                }
                if (view == root) {
                    break;
                }
                ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
            /* A second pointer or a cancel ends press feedback. */
            cancelFeedback();
            // Returning false makes a second pointer's down report feedback as not engaged.
            return false;
        }
        // any is taken before forwarding, so an event whose views have all detached still reports
        // feedback as engaged this once.
        boolean any = !feedback.isEmpty();
        // Walking backwards lets entries be removed inside the loop; each gets its own copy
        // because toView shifts the copy's location.
        for (int i = feedback.size() - 1; i >= 0; i--) {
            Feedback entry = feedback.get(i);
            MotionEvent local = MotionEvent.obtain(event);
            // A view no longer under root, or with a transform that can't be inverted, gets a
            // cancel and its entry is dropped.
            if (toView(entry.view, local)) {
                entry.press.onTouchEvent(local);
            } else {
                local.setAction(MotionEvent.ACTION_CANCEL);
                entry.press.onTouchEvent(local);
                feedback.remove(i);
            }
            local.recycle();
        }
        if (action == MotionEvent.ACTION_UP) {
            // The Pressables already received the up, so the entries are dropped without a cancel.
            feedback.clear();
        }
        return any;
    }

    /** {@code true} when the pointer is actually over a link. */
    private boolean onLink(View view, MotionEvent event) {
        // Only a TextBox with links can stop the feedback walk; a negative linkAt result means no
        // link at that point.
        if (!(view instanceof TextBox) || !((TextBox) view).hasLinks()) {
            return false;
        }
        MotionEvent local = MotionEvent.obtain(event);
        boolean over = toView(view, local)
                && ((TextBox) view).linkAt(local.getX(), local.getY()) >= 0;
        local.recycle();
        return over;
    }

    /** Maps the event into the view's content coordinates; false if detached. */
    private boolean toView(View view, MotionEvent event) {
        // Reset first because toRoot builds by pre-multiplying; the root-to-view map is the
        // inverse of view-to-root, and a failed invert, as with a view scaled to zero, counts as
        // detached.
        toView.reset();
        if (toRoot(view, toView) && toView.invert(toView)) {
            point[0] = event.getX();
            point[1] = event.getY();
            toView.mapPoints(point);
            // offsetLocation shifts every pointer by the same difference: root point (150, 80)
            // mapped to (30, 20) gives an offset of (-120, -60).
            event.offsetLocation(point[0] - event.getX(), point[1] - event.getY());
            return true;
        }
        return false;
    }

    /** Builds the transform from the view's coordinates to root coordinates; false if not under root. */
    private boolean toRoot(View view, Matrix matrix) {
        if (view == root) {
            return true;
        }
        ViewParent parent = view.getParent();
        // The recursion reaches root first, so the ancestors' transform is already in the matrix
        // before this view's step is prepended.
        if (!(parent instanceof View) || !toRoot((View) parent, matrix)) {
            return false;
        }
        View p = (View) parent;
        // Pre-multiplying applies this view's step before its ancestors' steps: its own matrix
        // first, then its left/top less the parent's scroll. For example, left 40, top 300 and
        // parent scrollY 100 give an offset of (40, 200).
        matrix.preTranslate(view.getLeft() - p.getScrollX(), view.getTop() - p.getScrollY());
        if (!view.getMatrix().isIdentity()) {
            matrix.preConcat(view.getMatrix());
        }
        return true;
    }

    /** Cancels every engaged Pressable view. */
    void cancelFeedback() {
        if (feedback.isEmpty()) {
            return;
        }
        // One synthetic cancel at (0, 0) with the current uptime is shared by all Pressables,
        // since a cancel needs no per-view position.
        MotionEvent cancel = MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        for (Feedback entry : feedback) {
            entry.press.onTouchEvent(cancel);
        }
        cancel.recycle();
        feedback.clear();
    }

    /** Cancels press feedback and all tracked pointers. */
    void cancelAll() {
        cancelFeedback();
        if (tracked.isEmpty()) {
            return;
        }
        int[] ids = new int[tracked.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracked.get(i).id;
        }
        // Every tracked pointer is reported with code 3 and marked, before the list is cleared so
        // the arrays still hold them.
        report(3, ids, false, -1);
        tracked.clear();
        endGate();
    }

    /**
     * Gate fields set by findGate: the node's view and id, its offsets, the pointer that owns the
     * gate and where it landed in root coordinates.
     */
    private View gate;
    private int gateId;
    private float[] gateOffsets;
    private int gatePointer;
    private float gateX;
    private float gateY;
    /** 0 watching, 1 panning, 2 idle or not a pan gesture. */
    private int gateState = 2;

    private void findGate(Tracked t, float x, float y) {
        // Any earlier gate is ended first, releasing its block if one was active; the nearest node
        // with offsets on the climb from the target wins.
        endGate();
        View view = t.view;
        while (view != null) {
            if (view instanceof Node) {
                float[] offsets = mounter.panActivation(((Node) view).nodeId());
                if (offsets != null) {
                    gate = view;
                    gateId = ((Node) view).nodeId();
                    gateOffsets = offsets;
                    gatePointer = t.pointer;
                    gateX = x;
                    gateY = y;
                    gateState = 0;
                    return;
                }
            }
            if (view == root) {
                break;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
    }

    private int decideGate(MotionEvent event) {
        if (gateState != 0) {
            return -1;
        }
        // Only the owning pointer counts; once it leaves the event, no decision is made.
        int index = event.findPointerIndex(gatePointer);
        if (index < 0) {
            return -1;
        }
        float density = mounter.density;
        // Pixel distances are divided by density so they compare with the offsets and
        // MIN_PAN_DISTANCE in the same unit.
        float dx = Math.abs(event.getX(index) - gateX) / density;
        float dy = Math.abs(event.getY(index) - gateY) / density;

        float[] activation = gateOffsets;
        // Entries 2 and 3 are limits: passing either ends watching for the gesture without
        // blocking. For example, limits (20, 20) with movement (25, 3) set state 2.
        if (dx > activation[2] || dy > activation[3]) {
            gateState = 2;
            return -1;
        }

        boolean panning;
        // When both thresholds are NaN, the straight-line distance decides: dx 6, dy 8 gives 10,
        // not past 10, so watching goes on. Otherwise a NaN threshold never triggers, because
        // every comparison with NaN is false.
        if (Float.isNaN(activation[0]) && Float.isNaN(activation[1])) {
            panning = Math.hypot(dx, dy) > MIN_PAN_DISTANCE;
        } else {
            panning = dx > activation[0] || dy > activation[1];
        }
        if (!panning) {
            return -1;
        }

        // State 1 stops further checks and makes endGate call gateRelease later.
        gateState = 1;
        mounter.gateBlock(gate);
        return gateId;
    }

    private static final float MIN_PAN_DISTANCE = 10f;

    private void endGate() {
        // Only a gate that actually blocked is released.
        if (gateState == 1) {
            mounter.gateRelease();
        }
        gate = null;
        gateOffsets = null;
        gateState = 2;
    }

    /** State of one tracked pointer: its target, event path and latest sample. */
    private static final class Tracked {
        /**
         * view is the deepest Node hit and target its id; path holds the interested node ids
         * leaf-first; x and y are the latest sample in root coordinates.
         */
        View view;
        int id;
        int target;
        int pointer;
        int[] path;
        float x;
        float y;
        float pressure = 0.5f;
        float tiltX;
        float tiltY;
        float kind;
    }

    private static void pointer(Tracked t, MotionEvent event, int index) {
        int type = event.getToolType(index);
        boolean pen = type == MotionEvent.TOOL_TYPE_STYLUS || type == MotionEvent.TOOL_TYPE_ERASER;
        // Kind 1 is a stylus or eraser, 2 a mouse, 0 anything else.
        t.kind = pen ? 1f : (type == MotionEvent.TOOL_TYPE_MOUSE ? 2f : 0f);
        t.pressure = Math.max(0f, Math.min(1f, event.getPressure(index)));
        if (pen) {
            // Tan of the tilt angle is split by orientation into x and y slopes, and atan turns
            // each back into degrees: tilt 45° (tan 1) with orientation 0 gives tiltX 0 and tiltY
            // -45.
            double tilt = Math.tan(event.getAxisValue(MotionEvent.AXIS_TILT, index));
            double orientation = event.getAxisValue(MotionEvent.AXIS_ORIENTATION, index);
            t.tiltX = (float) Math.toDegrees(Math.atan(Math.sin(orientation) * tilt));
            t.tiltY = (float) Math.toDegrees(Math.atan(-Math.cos(orientation) * tilt));
        } else {
            t.tiltX = 0f;
            t.tiltY = 0f;
        }
    }

    /** {@code true} when any pointer actually moved. */
    private boolean update(MotionEvent event) {
        boolean moved = false;
        for (Tracked t : tracked) {
            // A tracked pointer missing from this event keeps its last sample.
            int index = event.findPointerIndex(t.pointer);
            if (index < 0) {
                continue;
            }
            float x = event.getX(index);
            float y = event.getY(index);
            // Only position counts as movement; a change in pressure or tilt alone leaves moved
            // false, though the new values are still stored.
            moved |= x != t.x || y != t.y;
            t.x = x;
            t.y = y;
            pointer(t, event, index);
        }
        return moved;
    }

    /**
     * Reports the state of all tracked pointers to the mounter.  Entry k of
     * every array describes pointer k; {@code ids} marks the pointers the
     * action applies to, {@code withPaths} appends their event paths, and
     * {@code blocked} is the gate node id or -1.  Each pointer has eight
     * floats: root position, position in its target view, pressure, tilt x,
     * tilt y and kind.
     */
    private void report(int action, int[] ids, boolean withPaths, int blocked) {
        int n = tracked.size();
        int[] trackedIds = new int[n];
        int[] targetBuf = new int[n];
        int[] pathLengths = new int[n];
        boolean[] marked = new boolean[n];
        float[] samples = new float[n * 8];
        float density = mounter.density;
        int[] offset = new int[2];
        int[] viewPos = new int[2];
        root.getLocationInWindow(offset);
        int total = 0;
        for (int k = 0; k < n; k++) {
            Tracked t = tracked.get(k);
            trackedIds[k] = t.id;
            targetBuf[k] = t.target;
            // marked[k] is true when pointer k's id appears in ids.
            for (int id : ids) {
                marked[k] |= id == t.id;
            }
            // Only marked pointers send paths, and only when withPaths is set; the others keep
            // length 0 and add nothing to pathBuf.
            if (withPaths && marked[k]) {
                pathLengths[k] = t.path.length;
                total += t.path.length;
            }
            /* Position within the target view, derived through window coordinates. */
            t.view.getLocationInWindow(viewPos);
            int at = k * 8;
            samples[at] = t.x / density;
            samples[at + 1] = t.y / density;
            // Root coordinates plus root's window offset, minus the target's window position: root
            // at y 100, t.y 250 and view at y 300 give 50 px, then divided by density.
            samples[at + 2] = (t.x + offset[0] - viewPos[0]) / density;
            samples[at + 3] = (t.y + offset[1] - viewPos[1]) / density;
            samples[at + 4] = t.pressure;
            samples[at + 5] = t.tiltX;
            samples[at + 6] = t.tiltY;
            samples[at + 7] = t.kind;
        }
        // pathBuf joins the sent paths in tracked order; pathLengths tells where each one ends.
        int[] pathBuf = new int[total];
        int cursor = 0;
        for (int k = 0; k < n; k++) {
            if (pathLengths[k] != 0) {
                System.arraycopy(tracked.get(k).path, 0, pathBuf, cursor, pathLengths[k]);
                cursor += pathLengths[k];
            }
        }
        // The timestamp is uptime at report time, not the event's own time.
        mounter.touches(action, trackedIds, targetBuf, pathLengths, pathBuf,
                samples, marked, SystemClock.uptimeMillis(), blocked);
    }

    /**
     * Finds the deepest event target, then gathers every interested Node id along
     * its ancestor chain (leaf-first).
     */
    private Tracked hit(float x, float y) {
        // x and y are root coordinates, which deepest treats as root's own view coordinates.
        View view = deepest(root, x, y);
        if (view == null) {
            return null;
        }
        ArrayList<Integer> path = new ArrayList<Integer>();
        View target = null;
        while (view != null) {
            if (view instanceof Node) {
                int id = ((Node) view).nodeId();
                if (target == null) {
                    // The target is the first Node met even if it is not interested, while the
                    // path keeps only ids for which mounter.wants(id, 39) is true.
                    target = view;
                }
                if (mounter.wants(id, 39)) {
                    path.add(id);
                }
            }
            if (view == root) {
                break;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        // With no Node, or no interested node up to root, the pointer is not tracked.
        if (target == null || path.isEmpty()) {
            return null;
        }
        Tracked result = new Tracked();
        result.view = target;
        result.target = ((Node) target).nodeId();
        result.path = new int[path.size()];
        for (int i = 0; i < result.path.length; i++) {
            result.path[i] = path.get(i);
        }
        return result;
    }

    /**
     * Deepest visible Node under a point in this view's coordinates.  A
     * pointerEvents of 1 skips the view, 3 skips its children and 2 skips the
     * view itself but not its children.
     */
    private static View deepest(View view, float x, float y) {
        // Only Box and InputBox carry pointerEvents; any other view uses 0, which skips nothing.
        int pointerEvents = view instanceof Box ? ((Box) view).pointerEvents
                : view instanceof InputBox ? ((InputBox) view).pointerEvents : 0;
        if (pointerEvents == 1 || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup && pointerEvents != 3) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried last to first, so the one drawn on top wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // The point is moved into child coordinates by adding the group's scroll,
                // subtracting the child's position, then undoing the child's transform; if that
                // transform can't be inverted, the untransformed point is used.
                float cx = x + group.getScrollX() - child.getLeft();
                float cy = y + group.getScrollY() - child.getTop();
                float[] mapped = new float[] { cx, cy };
                Matrix matrix = child.getMatrix();
                if (!matrix.isIdentity()) {
                    Matrix inverse = new Matrix();
                    if (matrix.invert(inverse)) {
                        inverse.mapPoints(mapped);
                    }
                }
                boolean inside = mapped[0] >= 0 && mapped[1] >= 0
                        && mapped[0] < child.getWidth() && mapped[1] < child.getHeight();
                if (!inside) {
                    /* A Box whose overflow is not clipped can still be hit
                     * outside its own bounds. */
                    if (!(child instanceof Box) || ((Box) child).overflow == null || ((Box) child).clip
                            || !((Box) child).overflow.contains(mapped[0], mapped[1])) {
                        continue;
                    }
                }
                // A child that is entered but yields nothing lets lower siblings try, then the
                // view itself.
                View hit = deepest(child, mapped[0], mapped[1]);
                if (hit != null) {
                    return hit;
                }
            }
        }
        if (pointerEvents == 2) {
            return null;
        }
        // The view itself is a hit only when it is a Node and the point is inside its own bounds,
        // which may fail when it was entered through unclipped overflow.
        boolean within = !(x < 0) && !(y < 0) && !(x >= view.getWidth()) && !(y >= view.getHeight());
        return within && view instanceof Node ? view : null;
    }

    /**
     * Pairs a view with the Pressable that receives events mapped into that view's coordinates.
     */
    private static final class Feedback {
        View view;
        Pressable press;
    }
}
