package com.dorvovan.oaf.apiv3.emv;

/**
 * What onFinish reports with an approval after the online step: the issuer script results.
 */
public class EmvProcessResultEntity {
    byte[] scriptResult;

    public byte[] getScriptResult() {
        return scriptResult;
    }
}
