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

    public byte[] getPRMacqKCVPermanent() {
        return PRMacqKCVPermanent;
    }

    public byte[] getPRMacqKCVTemporary() {
        return PRMacqKCVTemporary;
    }
}
