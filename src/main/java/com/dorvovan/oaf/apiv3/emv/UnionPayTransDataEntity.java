/*
 * A getter-only holder with no setters, so a new instance reports all four flags false and a null
 * contactlessQpsLimit.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * UnionPay settings of a transaction.
 */
public class UnionPayTransDataEntity {
    private boolean isForceOnline;
    private boolean isSupportCDCVM;
    private boolean isQpbocForGlobal;
    private boolean isSupportContactlessQps;
    /**
     * Kept as a string rather than a number, so its format is not checked here.
     */
    private String contactlessQpsLimit;

    public boolean isForceOnline() {
        return isForceOnline;
    }

    public boolean isSupportCDCVM() {
        return isSupportCDCVM;
    }

    public boolean isQpbocForGlobal() {
        return isQpbocForGlobal;
    }

    public boolean isSupportContactlessQps() {
        return isSupportContactlessQps;
    }

    public String getContactlessQpsLimit() {
        return contactlessQpsLimit;
    }
}
