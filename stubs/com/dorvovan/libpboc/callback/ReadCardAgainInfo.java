/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see com.dorvovan.libpboc.EmvCore):
 * a request to tap the card again (onReadCardAgain).
 */
package com.dorvovan.libpboc.callback;


public class ReadCardAgainInfo {
    private final byte mode;

    public ReadCardAgainInfo(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }
}
