package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * Which card field is typed on the pad in P2PE manual entry.
 */
public enum P2PEManualEntryTypeEnum {
    CARD_NUMBER,
    EXPIRE_DATE,
    CVV
}
