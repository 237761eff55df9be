package com.dorvovan.oaf.apiv3.emv;

/**
 * How the card is read; the ordinal is the kernel's channel (0 contact, 1 contactless).
 */
public enum EmvEntryModeEnum {
    EMV_ENTRY_MODE_CONTACT,
    EMV_ENTRY_MODE_CONTACTLESS
}
