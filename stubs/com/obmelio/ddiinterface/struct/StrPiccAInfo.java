/*
 * Stand-in for the terminal driver's type A card information (a device structure), filled by
 * ddi_rf_ioctl_picc_info: UID, SAK, ATQA (as sent, low byte first) and the ATS of an ISO 14443-4
 * card.
 */
package com.obmelio.ddiinterface.struct;

public class StrPiccAInfo {
    private byte[] uid = new byte[10];
    private int uid_len;
    private byte sak;
    private byte[] atqa = new byte[2];
    private byte[] ats = new byte[64];
    private int ats_len;

    public byte[] getUid() {
        return uid;
    }

    public int getUid_len() {
        return uid_len;
    }

    public byte getSak() {
        return sak;
    }

    public byte[] getAtqa() {
        return atqa;
    }

    public byte[] getAts() {
        return ats;
    }

    public int getAts_len() {
        return ats_len;
    }

    /** Filled by the driver. */
    public void set(byte[] uid, byte sak, byte[] atqa, byte[] ats) {
        this.uid = uid.clone();
        this.uid_len = uid.length;
        this.sak = sak;
        this.atqa = atqa.clone();
        this.ats = ats == null ? new byte[0] : ats.clone();
        this.ats_len = this.ats.length;
    }
}
