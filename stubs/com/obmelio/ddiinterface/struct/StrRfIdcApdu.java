/*
 * Stand-in for the terminal's driver (a device): an APDU for the identity-card ioctl, its length
 * and bytes (the command going in, the answer coming back).
 */
package com.obmelio.ddiinterface.struct;

public class StrRfIdcApdu {
    private int len;
    private byte[] apdu;

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getApdu() {
        return apdu;
    }

    public void setApdu(byte[] apdu) {
        this.apdu = apdu;
    }
}
