/*
 * Holds the fields of a key transfer between a source key slot and a destination key slot: key
 * architecture, algorithm, purpose, an 8-byte reserved field, and a KSN of up to 256 bytes with a
 * separate length byte. Every setter stores its argument and returns 0.
 */
package com.obmelio.ddiinterface;

public class EtPinpadTr31Cipher {
    private int srcRegionid;
    private int srcKeyid;
    private int destRegionid;
    private int destKeyid;
    private byte algId;
    private byte keyArch;
    private byte purpose;
    private byte[] reserved = new byte[8];
    private byte ksnLen;
    private byte[] ksn = new byte[256];

    public int getSrcRegionid() {
        return this.srcRegionid;
    }

    public int setSrcRegionid(int regionid) {
        this.srcRegionid = regionid;
        return 0;
    }

    public int getSrcKeyid() {
        return this.srcKeyid;
    }

    public int setSrcKeyid(int keyid) {
        this.srcKeyid = keyid;
        return 0;
    }

    public int getDestRegionid() {
        return this.destRegionid;
    }

    public int setDestRegionid(int regionid) {
        this.destRegionid = regionid;
        return 0;
    }

    public int getDestKeyid() {
        return this.destKeyid;
    }

    public int setDestKeyid(int keyid) {
        this.destKeyid = keyid;
        return 0;
    }

    public byte getKeyarch() {
        return this.keyArch;
    }

    public int setKeyarch(byte keyarch) {
        this.keyArch = keyarch;
        return 0;
    }

    public byte getAlgid() {
        return this.algId;
    }

    public int setAlgid(byte algid) {
        this.algId = algid;
        return 0;
    }

    public byte getPurpose() {
        return this.purpose;
    }

    public int setPurpose(byte purposeData) {
        this.purpose = purposeData;
        return 0;
    }

    /**
     * Returns the internal array itself, so writes by the caller change this object.
     */
    public byte[] getReserved() {
        return this.reserved;
    }

    /**
     * Copies min(8, reservedData.length) bytes and leaves the remaining bytes as they were; a null
     * argument throws NullPointerException.
     */
    public int setReserved(byte[] reservedData) {
        for(int i = 0; i < this.reserved.length && i < reservedData.length; ++i) {
            this.reserved[i] = reservedData[i];
        }

        return 0;
    }

    public byte getKsnlen() {
        return this.ksnLen;
    }

    public int setKsnlen(byte ksnlen) {
        this.ksnLen = ksnlen;
        return 0;
    }

    public byte[] getKsn() {
        return this.ksn;
    }

    /**
     * Copies at most 256 bytes and keeps any bytes past ksnData.length from earlier calls. The KSN
     * length byte is not updated here, so setKsnlen must be called separately.
     */
    public int setKsn(byte[] ksnData) {
        for(int i = 0; i < this.ksn.length && i < ksnData.length; ++i) {
            this.ksn[i] = ksnData[i];
        }

        return 0;
    }
}
