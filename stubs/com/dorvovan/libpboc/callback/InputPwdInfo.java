/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see com.dorvovan.libpboc.EmvCore):
 * a PIN request (onCardHolderInputPin): encrypt way 0 online PIN, 1 offline; PIN tries left.
 */
package com.dorvovan.libpboc.callback;


public class InputPwdInfo {
    private final int iccEncryptWay;
    private final int pinTryCount;

    public InputPwdInfo(int iccEncryptWay, int pinTryCount) {
        this.iccEncryptWay = iccEncryptWay;
        this.pinTryCount = pinTryCount;
    }

    public int getIccEncryptWay() {
        return iccEncryptWay;
    }

    public int getPinTryCount() {
        return pinTryCount;
    }
}
