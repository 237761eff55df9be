package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * P2PE key scheme; the ordinal is sent to the device.
 */
public enum P2PEKeySchemeModeEnum {
    DUKPT
}
