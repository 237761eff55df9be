package com.dorvovan.oaf.apiv3.device.reader;

/**
 * What a type B card answered: its ATQB and its answer to ATTRIB. The reader fills the fields
 * directly.
 */
public class TypeBInfoEntity {
    byte[] atqb;
    byte[] attrResp;

    public byte[] getAtqb() {
        return atqb;
    }

    public byte[] getAttrResp() {
        return attrResp;
    }
}
