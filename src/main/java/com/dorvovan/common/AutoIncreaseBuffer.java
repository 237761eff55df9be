package com.dorvovan.common;

import java.util.Arrays;

/**
 * A byte buffer that grows as bytes are written; used to collect keys typed on the PIN pad.
 */
public class AutoIncreaseBuffer {

    private byte[] mData;
    private int mCount;

    public AutoIncreaseBuffer() {
        mData = new byte[32];
    }

    /** Appends one byte. */
    public synchronized void write(byte b) {
        if (mCount == mData.length) {
            mData = Arrays.copyOf(mData, mData.length * 2);
        }
        mData[mCount++] = b;
    }

    /** Removes the last byte written; does nothing when empty. */
    public synchronized void backspace() {
        if (mCount > 0) {
            mData[--mCount] = 0;
        }
    }

    /** Empties the buffer and wipes what it held. */
    public synchronized void reset() {
        Arrays.fill(mData, (byte) 0);
        mCount = 0;
    }

    /** @return a copy of the bytes written so far */
    public synchronized byte[] toByteArray() {
        return Arrays.copyOf(mData, mCount);
    }
}
