package com.dorvovan.oaf.apiv3.card.ultralight;

/**
 * A MIFARE Ultralight card (plain, C or EV1) through the card library. Results: 0 success,
 * -1 failure, -2 bad parameter; byte arrays are null on failure.
 */
public interface UltralightCardHandler {

    byte[] getCardVersion();

    /** 3DES authentication of an Ultralight C with its 16-byte key. */
    int authorityForUltralightC(byte[] key);

    /** Password authentication of an EV1 (4-byte password); returns the 2-byte PACK. */
    byte[] authorityForUltralightEV1(byte[] key);

    /** 16 bytes: four pages from address. */
    byte[] read(byte address);

    /** Pages startAddress up to endAddress. */
    byte[] fastRead(byte startAddress, byte endAddress);

    int write(byte address, byte[] blkData);

    int writeWithCompatibility(byte address, byte[] blkData);

    /** The 3-byte counter. */
    byte[] readCNT(byte address);

    int increaseCNT(byte address, int increment);

    /** The 32-byte originality signature. */
    byte[] readSIG();

    byte[] checkTearingEvent(byte address);

    byte[] commandVCSL(byte[] iid, byte[] pcsdCaps);

    /** Raw command to the card; its answer. */
    byte[] exchangeCmd(byte[] cmd);
}
