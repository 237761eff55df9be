/*
 * A getter-only holder, so a new instance has all three flags false and a null contactNoCvmLimit.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Visa settings of a transaction.
 */
public class VisaTransDataEntity {
    private boolean isSupportContactQPS;
    /**
     * Kept as a string, like the field of the same name in MasterCardTransDataEntity.
     */
    private String contactNoCvmLimit;
    private boolean isPaywaveCashPassProcessRestrict;
    private boolean isPaywaveCashBackPassProcessRestrict;

    public boolean isSupportContactQPS() {
        return isSupportContactQPS;
    }

    public String getContactNoCvmLimit() {
        return contactNoCvmLimit;
    }

    public boolean isPaywaveCashPassProcessRestrict() {
        return isPaywaveCashPassProcessRestrict;
    }

    public boolean isPaywaveCashBackPassProcessRestrict() {
        return isPaywaveCashBackPassProcessRestrict;
    }
}
