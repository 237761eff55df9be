/*
 * Stand-in for the terminal driver's serial port settings (a device structure): baud rate,
 * parity (0 none, 1 odd, 2 even), data bits and stop bits.
 */
package com.obmelio.ddiinterface.struct;

public class StrComAttr {
    private int baud;
    private int parity;
    private int databits;
    private int stopbits;

    public void setBaud(int baud) {
        this.baud = baud;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getParity() {
        return parity;
    }

    public void setDatabits(int databits) {
        this.databits = databits;
    }

    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }
}
