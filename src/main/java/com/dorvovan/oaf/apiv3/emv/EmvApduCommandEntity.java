/*
 * Both arrays are stored by reference, with no copying or length checks. Either one is null until
 * it is set.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * The last command sent to the card and its answer.
 */
public class EmvApduCommandEntity {
    private byte[] apduCommandSend;
    private byte[] apduCommandRecv;

    public byte[] getApduCommandSend() {
        return apduCommandSend;
    }

    public void setApduCommandSend(byte[] apduCommandSend) {
        this.apduCommandSend = apduCommandSend;
    }

    public byte[] getApduCommandRecv() {
        return apduCommandRecv;
    }

    public void setApduCommandRecv(byte[] apduCommandRecv) {
        this.apduCommandRecv = apduCommandRecv;
    }
}
