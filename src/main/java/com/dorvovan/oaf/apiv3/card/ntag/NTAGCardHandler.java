package com.dorvovan.oaf.apiv3.card.ntag;

/**
 * An NTAG (NTAG21x) card. Results: 0 success, -1 failure; byte arrays are null on failure.
 */
public interface NTAGCardHandler {

    byte[] getCardVersion();

    /** Password authentication with the 4-byte password. */
    int authority(byte[] passwd);

    /** 16 bytes: four pages from wordAddr. */
    byte[] read(byte wordAddr);

    /** Pages startAddr to endAddr. */
    byte[] fastRead(byte startAddr, byte endAddr);

    int write(byte wordAddr, byte[] sendData, boolean isCompatibility);

    /** The 3-byte NFC counter (type 2). */
    byte[] readCNT(byte type);

    byte[] readSIG();

    byte[] exchangeCmd(byte[] sendData);
}
