package com.dorvovan.oaf.apiv3.emv;

/**
 * Visa settings of a transaction.
 */
public class VisaTransDataEntity {
    private boolean isSupportContactQPS;
    private String contactNoCvmLimit;
    private boolean isPaywaveCashPassProcessRestrict;
    private boolean isPaywaveCashBackPassProcessRestrict;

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

    public boolean isPaywaveCashPassProcessRestrict() {
        return isPaywaveCashPassProcessRestrict;
    }

    public void setPaywaveCashPassProcessRestrict(boolean isPaywaveCashPassProcessRestrict) {
        this.isPaywaveCashPassProcessRestrict = isPaywaveCashPassProcessRestrict;
    }

    public boolean isPaywaveCashBackPassProcessRestrict() {
        return isPaywaveCashBackPassProcessRestrict;
    }

    public void setPaywaveCashBackPassProcessRestrict(boolean isPaywaveCashBackPassProcessRestrict) {
        this.isPaywaveCashBackPassProcessRestrict = isPaywaveCashBackPassProcessRestrict;
    }
}
