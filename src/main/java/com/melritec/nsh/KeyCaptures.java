/*
 * Translates Android key events into a compact key and modifier numbering, and tests them against
 * a node's capture list. Printable keys become lowercase ASCII codes, special keys become small
 * negative constants, and F1 to F12 become -101 to -112. Android meta bits fold into CTRL, ALT,
 * SHIFT and CMD flags. A capture array either captures every key or lists exact key and modifier
 * pairs, and matches and capturesAnything read it in the layout noted above matches.
 */
package com.melritec.nsh;

import android.view.KeyEvent;

final class KeyCaptures {
    private KeyCaptures() {
    }

    /**
     * Capture modes, read from element 0 of a capture array.
     */
    static final int NONE = 0;
    static final int ALL = 1;
    static final int KEYS = 2;

    /**
     * Modifier flags are distinct bits, so they combine by OR; Ctrl+Shift is 5.
     */
    static final int CTRL = 1;
    static final int ALT = 2;
    static final int SHIFT = 4;
    static final int CMD = 8;

    /**
     * Special keys take negative numbers so they can never collide with the ASCII codes that
     * eventKey returns for printable keys.
     */
    static final int ENTER = -1;
    static final int ESCAPE = -2;
    static final int TAB = -3;
    static final int BACKSPACE = -4;
    static final int DELETE = -5;
    static final int INSERT = -6;
    static final int UP = -7;
    static final int DOWN = -8;
    static final int LEFT = -9;
    static final int RIGHT = -10;
    static final int HOME = -11;
    static final int END = -12;
    static final int PAGE_UP = -13;
    static final int PAGE_DOWN = -14;
    /**
     * Function key n maps to FUNCTION_BASE - n, so F1 is -101 and F12 is -112, below every named
     * special key.
     */
    static final int FUNCTION_BASE = -100;

    /**
     * These values mirror the Android KeyEvent meta bits, so a getMetaState() result can be masked
     * with them directly.
     */
    static final int META_SHIFT_ON = 0x00000001;
    static final int META_ALT_ON = 0x00000002;
    static final int META_CTRL_ON = 0x00001000;
    static final int META_META_ON = 0x00010000;

    /**
     * True for ALL, or for KEYS with a positive count in element 1; it does not check that the
     * pairs are really present.
     */
    static boolean capturesAnything(int[] captures) {
        return captures != null && captures.length != 0
                && (captures[0] == ALL
                || (captures[0] == KEYS && captures.length > 1 && captures[1] > 0));
    }

    // Layout: [mode, count, key0, modifiers0, key1, modifiers1, ...]
    static boolean matches(int[] captures, int key, int modifiers) {
        // A null or empty array captures nothing.
        if (captures == null || captures.length == 0) {
            return false;
        }
        if (captures[0] == ALL) {
            return true;
        }
        if (captures[0] != KEYS || captures.length < 2) {
            return false;
        }
        // The count comes from element 1, and pairs start at index 2, so pair i sits at 2+2i and
        // 3+2i. If the array is shorter than the count claims, the result is false. Modifiers must
        // match exactly: with [KEYS, 1, 'c', CTRL], key 99 with modifiers 1 matches, but
        // Ctrl+Shift (5) does not.
        for (int i = 0, count = captures[1]; i < count; i++) {
            int keyIndex = 2 + i * 2;
            int modifiersIndex = keyIndex + 1;
            if (modifiersIndex >= captures.length) {
                return false;
            }
            if (captures[keyIndex] == key && captures[modifiersIndex] == modifiers) {
                return true;
            }
        }
        return false;
    }

    /**
     * An ordered call never counts as captured, whatever the array holds.
     */
    static boolean captured(int[] captures, int key, int modifiers, boolean ordered) {
        return !ordered && matches(captures, key, modifiers);
    }

    /**
     * Example: meta 0x1001 (Ctrl and Shift bits) gives CTRL|SHIFT = 5.
     */
    static int modifiers(int meta) {
        int modifiers = 0;
        if ((meta & META_CTRL_ON) != 0) {
            modifiers |= CTRL;
        }
        if ((meta & META_ALT_ON) != 0) {
            modifiers |= ALT;
        }
        if ((meta & META_SHIFT_ON) != 0) {
            modifiers |= SHIFT;
        }
        if ((meta & META_META_ON) != 0) {
            modifiers |= CMD;
        }
        return modifiers;
    }

    /**
     * The key is chosen from keyCode through usKey, and Integer.MIN_VALUE marks a code with no
     * mapping.
     */
    static int eventKey(int keyCode, int unicode) {
        int key = usKey(keyCode);
        if (key == Integer.MIN_VALUE) {
            return key;
        }
        // Special keys and space keep their mapped value, whatever character the layout produced.
        if (key < 0 || key == ' ') {
            return key;
        }
        // A printable ASCII unicode from 33 to 126 replaces the positional key, with capitals
        // folded down by 32. unicode 'Q' (81) gives 'q' (113). A unicode of 0 or one outside that
        // range keeps the key, so KEYCODE_A still yields 'a'.
        return unicode > 32 && unicode < 127
                ? (unicode >= 'A' && unicode <= 'Z' ? unicode + 32 : unicode)
                : key;
    }

    /**
     * Maps a key code by US-layout key position; the letter and digit ranges rely on Android
     * keeping those key codes contiguous.
     */
    private static int usKey(int key) {
        if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
            return '0' + key - KeyEvent.KEYCODE_0;
        }
        if (key >= KeyEvent.KEYCODE_A && key <= KeyEvent.KEYCODE_Z) {
            return 'a' + key - KeyEvent.KEYCODE_A;
        }
        // Numpad digits map to the same codes as the top-row digits, so a capture on '1' sees
        // both.
        if (key >= KeyEvent.KEYCODE_NUMPAD_0 && key <= KeyEvent.KEYCODE_NUMPAD_9) {
            return '0' + key - KeyEvent.KEYCODE_NUMPAD_0;
        }

        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return RIGHT;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return HOME;
            case KeyEvent.KEYCODE_MOVE_END:
                return END;
            case KeyEvent.KEYCODE_PAGE_UP:
                return PAGE_UP;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return PAGE_DOWN;
            case KeyEvent.KEYCODE_ESCAPE:
                return ESCAPE;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return DELETE;
            case KeyEvent.KEYCODE_INSERT:
                return INSERT;
            case KeyEvent.KEYCODE_TAB:
                return TAB;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return ENTER;
            case KeyEvent.KEYCODE_DEL:
                return BACKSPACE;
            case KeyEvent.KEYCODE_COMMA:
                return ',';
            case KeyEvent.KEYCODE_PERIOD:
                return '.';
            case KeyEvent.KEYCODE_MINUS:
                return '-';
            case KeyEvent.KEYCODE_EQUALS:
                return '=';
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return '[';
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return ']';
            case KeyEvent.KEYCODE_BACKSLASH:
                return '\\';
            case KeyEvent.KEYCODE_SEMICOLON:
                return ';';
            case KeyEvent.KEYCODE_APOSTROPHE:
                return '\'';
            case KeyEvent.KEYCODE_SLASH:
                return '/';
            case KeyEvent.KEYCODE_SPACE:
                return ' ';
            case KeyEvent.KEYCODE_GRAVE:
                return '`';
            // Each function key is offset from FUNCTION_BASE by its number.
            case KeyEvent.KEYCODE_F1:
                return FUNCTION_BASE - 1;
            case KeyEvent.KEYCODE_F2:
                return FUNCTION_BASE - 2;
            case KeyEvent.KEYCODE_F3:
                return FUNCTION_BASE - 3;
            case KeyEvent.KEYCODE_F4:
                return FUNCTION_BASE - 4;
            case KeyEvent.KEYCODE_F5:
                return FUNCTION_BASE - 5;
            case KeyEvent.KEYCODE_F6:
                return FUNCTION_BASE - 6;
            case KeyEvent.KEYCODE_F7:
                return FUNCTION_BASE - 7;
            case KeyEvent.KEYCODE_F8:
                return FUNCTION_BASE - 8;
            case KeyEvent.KEYCODE_F9:
                return FUNCTION_BASE - 9;
            case KeyEvent.KEYCODE_F10:
                return FUNCTION_BASE - 10;
            case KeyEvent.KEYCODE_F11:
                return FUNCTION_BASE - 11;
            case KeyEvent.KEYCODE_F12:
                return FUNCTION_BASE - 12;
            // Unmapped keys return Integer.MIN_VALUE, which eventKey passes straight through.
            default:
                return Integer.MIN_VALUE;
        }
    }
}
