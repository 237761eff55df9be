package com.dorvovan.oaf.apiv3.device.pinpad.db.bean;

/**
 * One master key record of the pad's key database: the caller's master key index, the slot the
 * device keeps it in, whether it came from TMS, and the device slots of its work keys (MAC, PIN,
 * track data, encryption). A work key slot of -1 means that work key is not loaded.
 */
public class KeyBean {
    private int mKeyIndex;
    private int mKeyRealIndex;
    private int isTmsKey;
    private int takRealIndex = -1;
    private int tpkRealIndex = -1;
    private int tdkRealIndex = -1;
    private int tekRealIndex = -1;

    public KeyBean(int mKeyIndex, int mKeyRealIndex, int isTmsKey) {
        this.mKeyIndex = mKeyIndex;
        this.mKeyRealIndex = mKeyRealIndex;
        this.isTmsKey = isTmsKey;
    }

    public int getmKeyIndex() {
        return mKeyIndex;
    }

    public void setmKeyIndex(int mKeyIndex) {
        this.mKeyIndex = mKeyIndex;
    }

    public int getmKeyRealIndex() {
        return mKeyRealIndex;
    }

    public void setmKeyRealIndex(int mKeyRealIndex) {
        this.mKeyRealIndex = mKeyRealIndex;
    }

    public int getIsTmsKey() {
        return isTmsKey;
    }

    public int getTakRealIndex() {
        return takRealIndex;
    }

    public void setTakRealIndex(int takRealIndex) {
        this.takRealIndex = takRealIndex;
    }

    public int getTpkRealIndex() {
        return tpkRealIndex;
    }

    public void setTpkRealIndex(int tpkRealIndex) {
        this.tpkRealIndex = tpkRealIndex;
    }

    public int getTdkRealIndex() {
        return tdkRealIndex;
    }

    public void setTdkRealIndex(int tdkRealIndex) {
        this.tdkRealIndex = tdkRealIndex;
    }

    public int getTekRealIndex() {
        return tekRealIndex;
    }

    public void setTekRealIndex(int tekRealIndex) {
        this.tekRealIndex = tekRealIndex;
    }
}
