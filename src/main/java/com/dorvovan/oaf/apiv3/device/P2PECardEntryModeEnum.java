package com.dorvovan.oaf.apiv3.device;

/**
 * How P2PE card data entered the terminal: swiped, or typed on the pad.
 */
public enum P2PECardEntryModeEnum {
    MODE_MSR,
    MODE_MANUAL
}
