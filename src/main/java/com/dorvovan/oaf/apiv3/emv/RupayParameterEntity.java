/*
 * A getter-only holder of two bytes, both zero on a new instance. It is passed to
 * setRupayParameter.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * RuPay kernel parameters.
 */
public class RupayParameterEntity {
    private byte cardUnlockFlag;
    private byte forCertification;

    public byte getCardUnlockFlag() {
        return cardUnlockFlag;
    }

    public byte getForCertification() {
        return forCertification;
    }
}
