package com.dorvovan.oaf.apiv3.hsm;

/**
 * SM3 group mode: the whole data in one call, or the first, middle and last groups of a hash
 * computed over several calls. The ordinal is sent to the device, so the order must stay.
 */
public enum Sm3GroupModeEnum {
    SM3_TOTAL,
    SM3_FIRST,
    SM3_MID,
    SM3_LAST
}
