package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * A record given whole: its TNF (type name format), type, id and payload.
 */
public class NdefCustomRecord {
    private byte[] id;
    private byte[] type;
    private short tnf;
    private byte[] payLoad;

    public NdefCustomRecord(short tnf, byte[] type, byte[] id, byte[] payLoad) {
        this.tnf = tnf;
        this.type = type;
        this.id = id;
        this.payLoad = payLoad;
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getType() {
        return type;
    }

    public short getTnf() {
        return tnf;
    }

    public byte[] getPayLoad() {
        return payLoad;
    }
}
