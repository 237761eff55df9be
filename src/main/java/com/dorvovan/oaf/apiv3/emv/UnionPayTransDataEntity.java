package com.dorvovan.oaf.apiv3.emv;

/**
 * UnionPay settings of a transaction.
 */
public class UnionPayTransDataEntity {
    private boolean isForceOnline;
    private boolean isSupportCDCVM;
    private boolean isQpbocForGlobal;
    private boolean isSupportContactlessQps;
    private String contactlessQpsLimit;

    public boolean isForceOnline() {
        return isForceOnline;
    }

    public void setForceOnline(boolean isForceOnline) {
        this.isForceOnline = isForceOnline;
    }

    public boolean isSupportCDCVM() {
        return isSupportCDCVM;
    }

    public void setSupportCDCVM(boolean isSupportCDCVM) {
        this.isSupportCDCVM = isSupportCDCVM;
    }

    public boolean isQpbocForGlobal() {
        return isQpbocForGlobal;
    }

    public void setQpbocForGlobal(boolean isQpbocForGlobal) {
        this.isQpbocForGlobal = isQpbocForGlobal;
    }

    public boolean isSupportContactlessQps() {
        return isSupportContactlessQps;
    }

    public void setSupportContactlessQps(boolean isSupportContactlessQps) {
        this.isSupportContactlessQps = isSupportContactlessQps;
    }

    public String getContactlessQpsLimit() {
        return contactlessQpsLimit;
    }

    public void setContactlessQpsLimit(String contactlessQpsLimit) {
        this.contactlessQpsLimit = contactlessQpsLimit;
    }
}
