/*
 * Stand-in for the terminal driver's type B card information (a device structure), filled by
 * ddi_rf_ioctl_picc_info: the card's ATQB and its answer to ATTRIB.
 */
package com.obmelio.ddiinterface.struct;

public class StrPiccBInfo {
    private byte[] atqb = new byte[16];
    private int atqb_len;
    private byte[] attr_rsp = new byte[64];
    private int attr_rsp_len;

    public byte[] getAtqb() {
        return atqb;
    }

    public int getAtqb_len() {
        return atqb_len;
    }

    public byte[] getAttr_rsp() {
        return attr_rsp;
    }

    public int getAttr_rsp_len() {
        return attr_rsp_len;
    }

    /** Filled by the driver. */
    public void set(byte[] atqb, byte[] attrResp) {
        this.atqb = atqb.clone();
        this.atqb_len = atqb.length;
        this.attr_rsp = attrResp == null ? new byte[0] : attrResp.clone();
        this.attr_rsp_len = this.attr_rsp.length;
    }
}
