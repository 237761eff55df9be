package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * A record given whole: its TNF (type name format), type, id and payload.
 */
public class NdefCustomRecord {
    private byte[] id;
    private byte[] type;
    private short tnf;
    private byte[] payLoad;

    public NdefCustomRecord() {
    }

    public NdefCustomRecord(short tnf, byte[] type, byte[] id, byte[] payLoad) {
        this.tnf = tnf;
        this.type = type;
        this.id = id;
        this.payLoad = payLoad;
    }

    public byte[] getId() {
        return id;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public byte[] getType() {
        return type;
    }

    public void setType(byte[] type) {
        this.type = type;
    }

    public short getTnf() {
        return tnf;
    }

    public void setTnf(short tnf) {
        this.tnf = tnf;
    }

    public byte[] getPayLoad() {
        return payLoad;
    }

    public void setPayLoad(byte[] payLoad) {
        this.payLoad = payLoad;
    }
}
