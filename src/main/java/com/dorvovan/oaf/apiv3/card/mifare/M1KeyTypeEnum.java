package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * MIFARE Classic key used for authority.
 */
public enum M1KeyTypeEnum {
    KEYTYPE_A,
    KEYTYPE_B
}
