/*
 * Holds one P2PE encryption request built on the caller's own rule bytes, together with the
 * padding mode and character applied to the data before encryption.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * A P2PE cipher text request with the caller's own rules: the rule bytes and the padding.
 */
public class P2PECustomizedEncryptionEntity {
    /**
     * Stored and returned as the same array, not a copy.
     */
    private byte[] dataEncryptionRules;
    private P2PEEncryptPaddingModeEnum encryptPaddingModeEnum;
    /**
     * A raw byte, 0 by default, used as the fill when the padding mode pads.
     */
    private byte encryptPaddingCharacter;

    public byte[] getDataEncryptionRules() {
        return dataEncryptionRules;
    }

    public void setDataEncryptionRules(byte[] dataEncryptionRules) {
        this.dataEncryptionRules = dataEncryptionRules;
    }

    public P2PEEncryptPaddingModeEnum getEncryptPaddingModeEnum() {
        return encryptPaddingModeEnum;
    }

    public void setEncryptPaddingModeEnum(P2PEEncryptPaddingModeEnum encryptPaddingModeEnum) {
        this.encryptPaddingModeEnum = encryptPaddingModeEnum;
    }

    public byte getEncryptPaddingCharacter() {
        return encryptPaddingCharacter;
    }

    public void setEncryptPaddingCharacter(byte encryptPaddingCharacter) {
        this.encryptPaddingCharacter = encryptPaddingCharacter;
    }
}
