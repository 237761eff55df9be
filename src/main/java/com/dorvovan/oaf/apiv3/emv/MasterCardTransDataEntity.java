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

    public void setSupportContactQPS(boolean isSupportContactQPS) {
        this.isSupportContactQPS = isSupportContactQPS;
    }

    public String getContactNoCvmLimit() {
        return contactNoCvmLimit;
    }

    public void setContactNoCvmLimit(String contactNoCvmLimit) {
        this.contactNoCvmLimit = contactNoCvmLimit;
    }
}
