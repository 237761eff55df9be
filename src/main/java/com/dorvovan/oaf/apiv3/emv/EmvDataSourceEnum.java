package com.dorvovan.oaf.apiv3.emv;

/**
 * Where getTlv reads a tag: the kernel's data or the card itself.
 */
public enum EmvDataSourceEnum {
    FROM_KERNEL,
    FROM_CARD
}
