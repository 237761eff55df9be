/*
 * Stand-in for the terminal's secure PIN keyboard (a device): the on-screen pad the driver draws
 * and reads. Members only for now: the pad opens, shows and hides, but no keypad is wired to it
 * yet, so get_next_event reports no key (-1).
 */
package com.obmelio.pincontrol;

public class PinControl {
    private boolean mOpen;
    private int mMinCount;
    private int mMaxCount;
    private int mPinMode;
    private boolean mShown;
    private int mAsterisks;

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
        mPinMode = mode;
        return 0;
    }

    public int show_new_pad() {
        if (!mOpen) {
            return -1;
        }
        mShown = true;
        mAsterisks = 0;
        return 0;
    }

    /** Waits for the next keyboard event; no keypad is attached yet, so there is none. */
    public int get_next_event(int[] eventId, int[] bufLen, byte[] eventBuf) {
        return -1;
    }

    public int display_asterisk(int count) {
        mAsterisks = count;
        return 0;
    }

    public int exit_check() {
        return 0;
    }

    public int hide_surface() {
        mShown = false;
        return 0;
    }
}
