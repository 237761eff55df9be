/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): a rule for a
 * customised SRED cipher text.
 */
package com.dorvovan.libpboc;

public class EmvP2PECustomConfiguration {
    private byte encryptPaddingMode;
    private byte encryptPaddingCharacter;
    private byte[] dataEncryptionRules;

    public byte getEncryptPaddingMode() {
        return encryptPaddingMode;
    }

    public void setEncryptPaddingMode(byte encryptPaddingMode) {
        this.encryptPaddingMode = encryptPaddingMode;
    }

    public byte getEncryptPaddingCharacter() {
        return encryptPaddingCharacter;
    }

    public void setEncryptPaddingCharacter(byte encryptPaddingCharacter) {
        this.encryptPaddingCharacter = encryptPaddingCharacter;
    }

    public byte[] getDataEncryptionRules() {
        return dataEncryptionRules;
    }

    public void setDataEncryptionRules(byte[] dataEncryptionRules) {
        this.dataEncryptionRules = dataEncryptionRules;
    }
}
