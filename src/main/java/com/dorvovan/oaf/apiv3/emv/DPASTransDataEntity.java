package com.dorvovan.oaf.apiv3.emv;

/**
 * Discover D-PAS settings of a transaction.
 */
public class DPASTransDataEntity {
    private DPASVersionEnum dpasVersion;

    public DPASVersionEnum getDpasVersion() {
        return dpasVersion;
    }
}
