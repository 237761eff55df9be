package com.dorvovan.oaf.apiv3.emv;

/**
 * The RuPay legacy acquirer PRM key with its permanent and temporary check values.
 */
public class RupayPRMAcqKeyLegacyEntity {
    private byte[] PRMacqKey;
    private byte[] PRMacqKCVPermanent;
    private byte[] PRMacqKCVTemporary;

    public byte[] getPRMacqKey() {
        return PRMacqKey;
    }

    public void setPRMacqKey(byte[] PRMacqKey) {
        this.PRMacqKey = PRMacqKey;
    }

    public byte[] getPRMacqKCVPermanent() {
        return PRMacqKCVPermanent;
    }

    public void setPRMacqKCVPermanent(byte[] PRMacqKCVPermanent) {
        this.PRMacqKCVPermanent = PRMacqKCVPermanent;
    }

    public byte[] getPRMacqKCVTemporary() {
        return PRMacqKCVTemporary;
    }

    public void setPRMacqKCVTemporary(byte[] PRMacqKCVTemporary) {
        this.PRMacqKCVTemporary = PRMacqKCVTemporary;
    }
}
