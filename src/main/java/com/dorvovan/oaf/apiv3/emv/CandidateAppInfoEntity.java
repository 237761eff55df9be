package com.dorvovan.oaf.apiv3.emv;

/**
 * One application offered for selection, as the kernel found it on the card (the handler fills
 * the fields).
 */
public class CandidateAppInfoEntity {
    byte[] aid;
    byte icti;
    String langPrefer;
    byte priority;
    String preferName;
    String appLabel;
    byte[] rfu;

    public byte[] getAid() {
        return aid;
    }

    public byte getIcti() {
        return icti;
    }

    public String getLangPrefer() {
        return langPrefer;
    }

    public byte getPriority() {
        return priority;
    }

    public String getPreferName() {
        return preferName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public byte[] getRfu() {
        return rfu;
    }
}
