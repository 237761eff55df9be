/*
 * Part of the stand-in for the terminal's driver (a device): the secure keyboard's PIN entry.
 * The host presses keys (queued); a session opened by ddi_pin_input takes them one at a time as
 * the keyboard's events, keeps the digits inside the driver (the SDK only ever sees '*'), ends
 * with enter, cancel or its timeout, and hands the digits to the PIN block calls. Outside a
 * session the physical key reader takes the same keys. State lives in memory.
 */
package com.obmelio.ddiinterface.sim;

import java.util.ArrayDeque;

public final class SimPinEntry {
    /** Keys the host can press. */
    public static final char KEY_ENTER = 'E';
    public static final char KEY_CLEAR = 'C';
    public static final char KEY_CANCEL = 'X';
    /** Followed by a key: the finger rests over that key (blind PIN pad). */
    public static final char KEY_HOVER = 'H';

    /** Keyboard events, as the secure keyboard reports them. */
    public static final int EVT_NONE = 0;
    public static final int EVT_CANCEL = 1;
    public static final int EVT_ENTER = 2;
    public static final int EVT_DIGIT = 4;
    public static final int EVT_CLEAR = 5;
    public static final int EVT_TIMEOUT = 6;
    public static final int EVT_HOVER = 7;

    private static final ArrayDeque<Character> KEYS = new ArrayDeque<>();
    private static boolean sActive;
    private static int sMaxLen;
    private static long sDeadline;
    private static boolean sBackspace;
    private static boolean sHex;
    private static char sHoverKey;
    private static final StringBuilder PIN = new StringBuilder();

    private SimPinEntry() {
    }

    /**
     * Host: presses keys: digits, {@link #KEY_ENTER}, {@link #KEY_CLEAR}, {@link #KEY_CANCEL};
     * 'a'..'f' are the hex keys of key component entry; {@link #KEY_HOVER} and a key put the
     * finger over that key without pressing it.
     */
    public static synchronized void press(String keys) {
        for (char c : keys.toCharArray()) {
            KEYS.add(c);
        }
    }

    /**
     * Opens a session: earlier keys are dropped; timeoutMs 0 or less waits for ever; hex lets the
     * keys 'a'..'f' in as digits (key components).
     */
    public static synchronized void start(int minLen, int maxLen, int timeoutMs, boolean hex) {
        KEYS.clear();
        sHex = hex;
        PIN.setLength(0);
        sMaxLen = maxLen;
        sDeadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : 0;
        sActive = true;
    }

    /** Ends the session; the digits are wiped. */
    public static synchronized void stop() {
        sActive = false;
        PIN.setLength(0);
        KEYS.clear();
    }

    public static synchronized boolean isActive() {
        return sActive;
    }

    /** 0: the clear key clears every digit; 1: it deletes the last one. */
    public static synchronized void setClearMode(int mode) {
        sBackspace = mode != 0;
    }

    /**
     * Takes the next key of the session as a keyboard event. Digits beyond the maximum length are
     * dropped. After the timeout the session reports {@link #EVT_TIMEOUT} once and stops taking
     * keys.
     */
    public static synchronized int nextEvent() {
        if (!sActive) {
            return EVT_NONE;
        }
        if (sDeadline > 0 && System.currentTimeMillis() > sDeadline) {
            sDeadline = 0;
            sActive = false;
            return EVT_TIMEOUT;
        }
        while (!KEYS.isEmpty()) {
            char c = KEYS.poll();
            if ((c >= '0' && c <= '9') || (sHex && c >= 'a' && c <= 'f')) {
                if (PIN.length() >= sMaxLen) {
                    continue;
                }
                PIN.append(c);
                return EVT_DIGIT;
            }
            switch (c) {
                case KEY_ENTER:
                    return EVT_ENTER;
                case KEY_CANCEL:
                    return EVT_CANCEL;
                case KEY_HOVER:
                    if (KEYS.isEmpty()) {
                        break;
                    }
                    sHoverKey = KEYS.poll();
                    return EVT_HOVER;
                case KEY_CLEAR:
                    if (sBackspace) {
                        if (PIN.length() > 0) {
                            PIN.setLength(PIN.length() - 1);
                        }
                    } else {
                        PIN.setLength(0);
                    }
                    return EVT_CLEAR;
                default:
                    break;
            }
        }
        return EVT_NONE;
    }

    /** The key the last {@link #EVT_HOVER} was over. */
    public static synchronized char hoverKey() {
        return sHoverKey;
    }

    /** The next key pressed, for the physical key reader; 0 when none waits. */
    public static synchronized char nextKey() {
        Character c = KEYS.poll();
        return c == null ? 0 : c;
    }

    /** Drops the keys pressed so far. */
    public static synchronized void clearKeys() {
        KEYS.clear();
    }

    /** The digits entered in the session, or null when no session holds a PIN. */
    public static synchronized String pin() {
        return PIN.length() == 0 ? null : PIN.toString().toUpperCase();
    }
}
