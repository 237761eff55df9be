package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * What the emulated Type 2 tag answers to anticollision: its UID (NFCID1, set by setUid),
 * SENS_RES (ATQA) and SEL_RES (SAK 00: no ISO-DEP). It has no ATS; the historical bytes stay empty.
 */
public class T2T {
    static byte[] NFCID1 = {0x04, 0x52, 0x54, 0x32};
    byte[] SENS_RES = {0x44, 0x00};
    byte SEL_RES = 0x00;
    byte[] ATS_HistoricalByte = {};
}
