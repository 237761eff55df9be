/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see com.dorvovan.libpboc.EmvCore):
 * one application found on the card: AID, issuer code table index, language preference,
 * priority, preferred name, label and reserved bytes.
 */
package com.dorvovan.libpboc.callback;


public class CandidateAppInfo {
    private final byte[] aid;
    private final byte icti;
    private final String langPrefer;
    private final byte priority;
    private final String preferName;
    private final String appLabel;
    private final byte[] rfu;

    public CandidateAppInfo(byte[] aid, byte icti, String langPrefer, byte priority, String preferName, String appLabel, byte[] rfu) {
        this.aid = aid;
        this.icti = icti;
        this.langPrefer = langPrefer;
        this.priority = priority;
        this.preferName = preferName;
        this.appLabel = appLabel;
        this.rfu = rfu;
    }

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
