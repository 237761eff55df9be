package com.dorvovan.oaf.apiv3.device.reader;

/**
 * What a type A card answered on activation: UID, SAK, ATQA and ATS (the ATS only for ISO 14443-4
 * cards). The reader fills the fields directly.
 */
public class TypeAInfoEntity {
    byte[] uid;
    byte sak;
    byte[] atqa;
    byte[] ats;

    public byte[] getUid() {
        return uid;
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
}
