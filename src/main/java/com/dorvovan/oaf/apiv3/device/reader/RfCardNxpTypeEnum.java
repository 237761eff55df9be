package com.dorvovan.oaf.apiv3.device.reader;

/**
 * NXP card families of a type A card, told apart by ATQA, SAK and ATS (see
 * {@link CardUtils#getNxpCardType}).
 */
public enum RfCardNxpTypeEnum {
    MIFARE_ULTRALIGHT,
    MIFARE_MINI,
    MIFARE_CLASSIC_1K,
    MIFARE_CLASSIC_4K,
    MIFARE_PLUS_2K_SL2,
    MIFARE_PLUS_4K_SL2,
    MIFARE_DESFIRE,
    ISO14443_4
}
