/*
 * A getter-only holder, so a new instance has the flag false and a null limit string.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Mastercard settings of a transaction.
 */
public class MasterCardTransDataEntity {
    private boolean isSupportContactQPS;
    private String contactNoCvmLimit;

    public boolean isSupportContactQPS() {
        return isSupportContactQPS;
    }

    public String getContactNoCvmLimit() {
        return contactNoCvmLimit;
    }
}
