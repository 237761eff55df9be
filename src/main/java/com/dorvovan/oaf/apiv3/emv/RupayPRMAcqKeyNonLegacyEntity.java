package com.dorvovan.oaf.apiv3.emv;

/**
 * A RuPay non-legacy acquirer PRM key with its check value.
 */
public class RupayPRMAcqKeyNonLegacyEntity {
    private byte keyIndex;
    private byte[] PRMacqKey;
    private byte[] PRMacqKCV;

    public byte getKeyIndex() {
        return keyIndex;
    }

    public byte[] getPRMacqKey() {
        return PRMacqKey;
    }

    public byte[] getPRMacqKCV() {
        return PRMacqKCV;
    }
}
