/*
 * A mutable holder that a caller fills with a command, passes to CPUCardHandler.exchangeAPDUCmd,
 * and then reads the answer from; on a 0 result that method puts the status word and the response
 * data into the same object. The class keeps no link between its fields, so the caller keeps them
 * in step.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

/**
 * One command APDU (CLA INS P1 P2 [Lc data] [Le]) and, after the exchange, its answer: the data
 * out and the status word SW1 (swa) SW2 (swb). Le -1 means no Le byte.
 */
public class APDUEntity {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    /**
     * Nothing sets lc from dataIn, so a caller that sets five data bytes also sets lc to 5.
     */
    private int lc;
    /**
     * Starts at -1, so an entity whose Le is never set carries no Le byte.
     */
    private int le = -1;
    private byte[] dataIn;
    private byte[] dataOut;
    /**
     * Held apart from dataOut; nothing ties it to that array's length.
     */
    private int dataOutLen;
    /**
     * The status bytes are signed, so 0x90 reads back as -112; mask with 0xFF before comparing it
     * with 0x90.
     */
    private byte swa;
    private byte swb;

    public byte getCla() {
        return cla;
    }

    public void setCla(byte cla) {
        this.cla = cla;
    }

    public byte getIns() {
        return ins;
    }

    public void setIns(byte ins) {
        this.ins = ins;
    }

    public byte getP1() {
        return p1;
    }

    public void setP1(byte p1) {
        this.p1 = p1;
    }

    public byte getP2() {
        return p2;
    }

    public void setP2(byte p2) {
        this.p2 = p2;
    }

    public int getLc() {
        return lc;
    }

    public void setLc(int lc) {
        this.lc = lc;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public int getDataOutLen() {
        return dataOutLen;
    }

    public void setDataOutLen(int dataOutLen) {
        this.dataOutLen = dataOutLen;
    }

    public byte getSwa() {
        return swa;
    }

    public void setSwa(byte swa) {
        this.swa = swa;
    }

    public byte getSwb() {
        return swb;
    }

    public void setSwb(byte swb) {
        this.swb = swb;
    }
}
