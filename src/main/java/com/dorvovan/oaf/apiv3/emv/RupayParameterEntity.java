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

    public void setCardUnlockFlag(byte cardUnlockFlag) {
        this.cardUnlockFlag = cardUnlockFlag;
    }

    public byte getForCertification() {
        return forCertification;
    }

    public void setForCertification(byte forCertification) {
        this.forCertification = forCertification;
    }
}
