package com.dorvovan.oaf.apiv3.emv;

/**
 * The form of the tapped card.
 */
public enum EmvContactlessCardTypeEnum {
    CARD_TYPE_PHYSICALCARD,
    CARD_TYPE_MOBILE,
    CARD_TYPE_NA
}
