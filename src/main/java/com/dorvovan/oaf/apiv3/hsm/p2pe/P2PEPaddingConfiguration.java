package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * How one P2PE field is framed before encryption: data appended on the left and right, and the
 * padding mode and character.
 */
public class P2PEPaddingConfiguration {
    private int leftAppendDataLen;
    private byte[] leftAppendData;
    private int rightAppendDataLen;
    private byte[] rightAppendData;
    private P2PEEncryptPaddingModeEnum encryptPaddingModeEnum;
    private byte encryptPaddingCharacter;

    public int getLeftAppendDataLen() {
        return leftAppendDataLen;
    }

    public byte[] getLeftAppendData() {
        return leftAppendData;
    }

    public int getRightAppendDataLen() {
        return rightAppendDataLen;
    }

    public byte[] getRightAppendData() {
        return rightAppendData;
    }

    public P2PEEncryptPaddingModeEnum getEncryptPaddingModeEnum() {
        return encryptPaddingModeEnum;
    }

    public byte getEncryptPaddingCharacter() {
        return encryptPaddingCharacter;
    }
}
