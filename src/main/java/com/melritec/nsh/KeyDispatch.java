/*
 * Routes Android key events for one view tree to the native layer, and lets Android handle
 * whatever the native side leaves. When a focused child view gets a key down that native code did
 * not consume, that view is recorded per key code. If native code later claims the key, the view
 * gets a synthetic canceled up, so it never sees a half press. Unconsumed Tab presses move focus
 * through the mounter. State is kept per key code and cleared on focus loss.
 */
package com.melritec.nsh;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

final class KeyDispatch {
    private final Mounter mounter;
    private final View root;
    private final int nativeId;
    /**
     * Key code to the focused view that got a down the native side did not consume, so it can be
     * sent a canceled up later.
     */
    private final SparseArray<View> nativeDown = new SparseArray<>();
    /**
     * Key code to a view already canceled during the down phase; its real up is swallowed.
     */
    private final SparseArray<View> nativeCancelled = new SparseArray<>();
    /**
     * Set when a Tab down moved focus, so the matching Tab up is reported as handled.
     */
    private boolean tabMoved;

    KeyDispatch(Mounter mounter, View root, int nativeId) {
        this.mounter = mounter;
        this.root = root;
        this.nativeId = nativeId;
    }

    boolean dispatchKeyEvent(KeyEvent event) {
        // A zero handle means no native side is attached, so every event is left to Android.
        if (mounter.handle() == 0) {
            return false;
        }
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            // Only a fresh press clears the entries left by an earlier press of the same key;
            // repeats keep the view recorded on the first down.
            if (event.getRepeatCount() == 0) {
                nativeDown.remove(event.getKeyCode());
                nativeCancelled.remove(event.getKeyCode());
            }
            // Native code took the down, so a child that already saw an earlier down of this key
            // is canceled.
            if (keyEvent(event)) {
                cancelNative(event);
                return true;
            }
            // Shift+Tab moves focus backward and plain Tab moves it forward.
            if (isTab(event) && mounter.moveFocus(root, focus(), !event.isShiftPressed())) {
                tabMoved = true;
                return true;
            }
            // The down goes to Android. If a non-root view is focused and keyNode is above 1, that
            // view is recorded unless one is already held, so repeats keep the first view.
            tabMoved = false;
            nativeCancelled.remove(event.getKeyCode());
            View focused = focus();
            if (focused != null && focused != root
                    && mounter.keyNode(focused, nativeId) > 1
                    && nativeDown.get(event.getKeyCode()) == null) {
                nativeDown.put(event.getKeyCode(), focused);
            }
            return false;
        }
        if (action == KeyEvent.ACTION_UP) {
            // The up always reaches native code first, even when the result below is fixed by the
            // cancel path.
            boolean consumed = keyEvent(event);
            // The view was already canceled on a down, so the up is consumed here and Android
            // never delivers the real one.
            View cancelled = nativeCancelled.get(event.getKeyCode());
            if (cancelled != null) {
                nativeCancelled.remove(event.getKeyCode());
                cancelNative(cancelled, event);
                return true;
            }
            // The Tab up pairs with a Tab down that moved focus.
            boolean movedFocus = tabMoved && event.getKeyCode() == KeyEvent.KEYCODE_TAB;
            if (movedFocus) {
                tabMoved = false;
            }
            boolean owner = consumed || movedFocus;
            View down = nativeDown.get(event.getKeyCode());
            if (down != null) {
                nativeDown.remove(event.getKeyCode());
                // The recorded view is canceled if native code owns this up, or if focus has moved
                // away from it; otherwise Android delivers the real up to it.
                if (owner || down != focus()) {
                    cancelNative(down, event);
                }
            }
            // True stops Android from delivering the up.
            return owner;
        }
        return false;
    }

    boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Only shortcut downs are forwarded, and only while a handle exists.
        if (mounter.handle() == 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        View focused = focus();
        int node = mounter.keyNode(focused, nativeId);
        return Native.keyShortcut(mounter.handle(),
                event.getKeyCode(),
                event.getUnicodeChar(0),
                event.getMetaState(),
                nativeId,
                mounter.control(node),
                event.getRepeatCount() > 0,
                node == 0);
    }

    /**
     * Drops all per-key state, so an up arriving after focus moves cannot cancel views or claim
     * Tab from the old focus.
     */
    void focusLost() {
        tabMoved = false;
        nativeDown.clear();
        nativeCancelled.clear();
    }

    private View focus() {
        return root.findFocus();
    }

    private boolean keyEvent(KeyEvent event) {
        View focused = focus();
        int node = mounter.keyNode(focused, nativeId);
        boolean none = node == 0;
        int keyCode = event.getKeyCode();
        int metaState = event.getMetaState();
        int unicodeChar = event.getUnicodeChar(0);
        int sourceText = sourceText(event);
        int scanCode = event.getScanCode();
        // An up that Android marked canceled is sent to native code only as a cancel, with none of
        // the capture checks.
        if (event.getAction() == KeyEvent.ACTION_UP && event.isCanceled()) {
            return Native.keyCancel(mounter.handle(), keyCode);
        }
        // Capture is checked only for a listening node with a positive id; capturesAll is false
        // whenever keyListens is false.
        boolean keyListens = node > 0 && mounter.keyListens(node, nativeId);
        boolean capturesAll = keyListens && mounter.keyCaptured(node, nativeId, event);
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return Native.keyUp(mounter.handle(),
                    keyCode,
                    unicodeChar,
                    sourceText,
                    metaState,
                    scanCode,
                    node,
                    capturesAll,
                    keyListens);
        }
        return Native.keyDown(mounter.handle(),
                keyCode,
                unicodeChar,
                sourceText,
                metaState,
                scanCode,
                event.getRepeatCount() > 0,
                none,
                node,
                nativeId,
                mounter.control(node),
                capturesAll,
                keyListens);
    }

    private static boolean isTab(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_TAB
                && !event.isCtrlPressed()
                && !event.isAltPressed()
                && !event.isMetaPressed();
    }

    // Falls back to fewer meta bits until the key yields a printable character.
    private static int sourceText(KeyEvent event) {
        // Example: with Ctrl and Shift held (0x1001), the second try uses 0x0001, so only Shift
        // remains.
        int metaState = event.getMetaState();
        int text = event.getUnicodeChar(metaState);
        if (text == 0 || Character.isISOControl(text)) {
            text = event.getUnicodeChar(metaState & ~(KeyCaptures.META_CTRL_ON | KeyCaptures.META_META_ON));
        }
        // The third try keeps only Shift and Caps Lock.
        if (text == 0 || Character.isISOControl(text)) {
            text = event.getUnicodeChar(metaState & (KeyCaptures.META_SHIFT_ON | KeyEvent.META_CAPS_LOCK_ON));
        }
        // A nonzero control character from the third try is still returned; only 0 falls back to
        // the character with no meta state.
        return text != 0 ? text : event.getUnicodeChar(0);
    }

    /**
     * On a down, the view is also moved to nativeCancelled, so the later real up is swallowed
     * rather than delivered.
     */
    private void cancelNative(KeyEvent event) {
        View view = nativeDown.get(event.getKeyCode());
        if (view == null) {
            return;
        }
        nativeDown.remove(event.getKeyCode());
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            nativeCancelled.put(event.getKeyCode(), view);
        }
        cancelNative(view, event);
    }

    private static void cancelNative(View view, KeyEvent event) {
        // A view no longer attached to a window gets no synthetic event.
        if (view.getWindowToken() == null) {
            return;
        }
        // The up reuses the original down time, key code, meta and scan code with repeat 0, and
        // adds FLAG_CANCELED, so the view sees the end of the press it began.
        view.dispatchKeyEvent(new KeyEvent(event.getDownTime(),
                event.getEventTime(),
                KeyEvent.ACTION_UP,
                event.getKeyCode(),
                0,
                event.getMetaState(),
                event.getDeviceId(),
                event.getScanCode(),
                event.getFlags() | KeyEvent.FLAG_CANCELED,
                event.getSource()));
    }
}
