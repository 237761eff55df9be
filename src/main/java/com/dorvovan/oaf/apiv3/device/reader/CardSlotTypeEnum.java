package com.dorvovan.oaf.apiv3.device.reader;

/**
 * The terminal's card slots: three contact (ICC) slots, four PSAM slots, the magnetic stripe
 * reader and the contactless (RF) field.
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
