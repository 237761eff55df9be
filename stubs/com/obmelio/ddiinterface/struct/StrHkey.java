/*
 * Stand-in for the terminal driver's half-key request (a device structure): data in, which half
 * of a double-length key (0 left, 1 right), key area and slot; the driver fills the output.
 */
package com.obmelio.ddiinterface.struct;

public class StrHkey {
    private byte[] indata;
    private int len;
    private int half;
    private int area;
    private int index;
    private byte[] outdata;

    public void setIndata(byte[] indata) {
        this.indata = indata;
    }

    public byte[] getIndata() {
        return indata;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getLen() {
        return len;
    }

    public void setHalf(int half) {
        this.half = half;
    }

    public int getHalf() {
        return half;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getArea() {
        return area;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getOutdata() {
        return outdata;
    }

    public void setOutdata(byte[] outdata) {
        this.outdata = outdata;
    }
}
