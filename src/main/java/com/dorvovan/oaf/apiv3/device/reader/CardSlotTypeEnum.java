package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Card slots of the terminal.
 */
public enum CardSlotTypeEnum {
    ICC1,
    ICC2,
    ICC3,
    PSAM1,
    PSAM2,
    PSAM3,
    PSAM4,
    SWIPE,
    RF
}
