/*
 * Stand-in for the terminal's secure PIN keyboard (a device): the on-screen pad the driver draws
 * and reads. Its keys come from the simulated keypad of the driver's PIN entry (the digits stay
 * in the driver; the SDK is told only that a digit was pressed).
 *
 * Host-facing members (play the world outside): press(String keys): digits '0'..'9', 'E' enter,
 * 'C' clear, 'X' cancel ('a'..'f' for hex digits in key component entry; 'H' and a key: the
 * finger over that key on the blind pad), taken in order by the running PIN entry (or, outside one, by the
 * driver's physical key reader); asterisks() and viewMode(): the asterisks the pad shows and the
 * look (pin mode) it was shown in.
 */
package com.obmelio.pincontrol;

import com.obmelio.ddiinterface.sim.SimPinEntry;

public class PinControl {
    private boolean mOpen;
    private int mMinCount;
    private int mMaxCount;
    private boolean mShown;
    // The screen is one: what it shows outlives each PinControl object.
    private static int sPinMode;
    private static int sAsterisks;

    public int open_pincontrol() {
        mOpen = true;
        return 0;
    }

    public int close_pincontrol() {
        mOpen = false;
        mShown = false;
        return 0;
    }

    public int set_asterisk_count(int min, int max) {
        mMinCount = min;
        mMaxCount = max;
        return 0;
    }

    public int set_pinmode(int mode) {
        sPinMode = mode;
        return 0;
    }

    public int show_new_pad() {
        if (!mOpen) {
            return -1;
        }
        mShown = true;
        sAsterisks = 0;
        return 0;
    }

    /** Host: presses keys on the keypad. */
    public static void press(String keys) {
        SimPinEntry.press(keys);
    }

    /**
     * The next keyboard event without waiting: 1 with eventId 4 digit, 5 clear, 1 cancel, 2
     * enter, 6 timeout; 0 when none is waiting.
     */
    public int get_next_event(int[] eventId, int[] bufLen, byte[] eventBuf) {
        int evt = SimPinEntry.nextEvent();
        if (evt == SimPinEntry.EVT_NONE || evt == SimPinEntry.EVT_HOVER) {
            return 0;
        }
        eventId[0] = evt;
        if (bufLen != null && bufLen.length > 0) {
            bufLen[0] = 0;
        }
        return 1;
    }

    public int display_asterisk(int count) {
        sAsterisks = count;
        return 0;
    }

    /** Host: the number of asterisks the pad shows. */
    public static int asterisks() {
        return sAsterisks;
    }

    /** Host: the pin mode (look) the pad was last shown in. */
    public static int viewMode() {
        return sPinMode;
    }

    public int exit_check() {
        return 0;
    }

    public int hide_surface() {
        mShown = false;
        return 0;
    }
}
