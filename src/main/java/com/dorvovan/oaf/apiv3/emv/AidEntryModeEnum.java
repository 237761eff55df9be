package com.dorvovan.oaf.apiv3.emv;

/**
 * Interfaces an AID is used on; stored as its ordinal in tag DF23 (1 contact, 2 contactless).
 */
public enum AidEntryModeEnum {
    AID_ENTRY_CONTACT_CONTACTLESS,
    AID_ENTRY_CONTACT,
    AID_ENTRY_CONTACTLESS
}
