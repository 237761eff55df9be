package com.dorvovan.oaf.apiv3.emv;

/**
 * The contactless path the kernel took.
 */
public enum EmvModeEnum {
    UNDEF,
    EMV,
    MSD,
    LEGACY
}
