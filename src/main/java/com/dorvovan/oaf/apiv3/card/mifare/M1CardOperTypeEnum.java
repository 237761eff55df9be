package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * Value block operations of operateBlock.
 */
public enum M1CardOperTypeEnum {
    INCREMENT,
    DECREMENT,
    BACKUP
}
