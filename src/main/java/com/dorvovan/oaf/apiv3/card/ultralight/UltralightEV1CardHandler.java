package com.dorvovan.oaf.apiv3.card.ultralight;

/**
 * A MIFARE Ultralight EV1 card. Results: 0 success, -1 failure; byte arrays are null on failure.
 */
public interface UltralightEV1CardHandler {

    byte[] getCardVersion();

    /** Password authentication with the 4-byte password. */
    int authority(byte[] password);

    /** 16 bytes: four pages from address. */
    byte[] read(byte address);

    /** Pages startAddress to endAddress. */
    byte[] fastRead(byte startAddress, byte endAddress);

    int write(byte address, byte[] data, boolean isCompatibleWriteEnabled);

    /** The 3-byte counter counterNum. */
    byte[] readCNT(byte counterNum);

    /** Adds the 3-byte little-endian value to counter counterNum. */
    int increaseCNT(byte counterNum, byte[] value);

    byte[] readSIG();

    /** Counter counterNum's tearing flag, 0xBD when its last increment was not torn; -1 on failure. */
    int checkTearingEvent(byte counterNum);

    byte[] exchangeCmd(byte[] sendData);
}
