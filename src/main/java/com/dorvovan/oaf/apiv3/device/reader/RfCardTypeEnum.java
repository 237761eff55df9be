package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Contactless card types. The CPU, Felica and extended type B types come from the driver's status;
 * the others are told apart by the SAK byte (see {@link CardUtils#getRfCardType(byte)}).
 */
public enum RfCardTypeEnum {
    TYPE_A_CPU,
    TYPE_B_CPU,
    S50,
    S70,
    S50_PRO,
    S70_PRO,
    ULTRALIGHT,
    FELICA,
    CARD_TYPE_B_SRT512,
    CARD_TYPE_B_CTS512
}
