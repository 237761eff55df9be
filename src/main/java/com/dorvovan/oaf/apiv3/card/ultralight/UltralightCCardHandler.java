package com.dorvovan.oaf.apiv3.card.ultralight;

/**
 * A MIFARE Ultralight C card through the driver. Results: 0 success, -2 bad parameter,
 * -4 (driver -7), -1 failure; byte arrays are null on failure.
 */
public interface UltralightCCardHandler {

    /** 3DES authentication with the 16-byte key. */
    int authority(byte[] pwdData);

    /** 16 bytes: four pages from address. */
    byte[] readBlock(byte address);

    /** Writes 4 bytes to page address. */
    int writeBlock(byte address, byte[] writeData);

    byte[] exchangeCmd(byte[] cmd);
}
