package com.dorvovan.oaf.apiv3.emv;

/**
 * The contactless kernel's verification results: TVR (5 bytes) and TSI (2 bytes).
 */
public class PayWaveResultEntity {
    byte[] tvr;
    byte[] tsi;

    public byte[] getTvr() {
        return tvr;
    }
}
