package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Kind of key-block protection key a TR-31 block is wrapped under.
 */
public enum KBPKTypeEnum {
    TMK,
    KBPK,
    IPEK
}
