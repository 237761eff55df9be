package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * How sensitive data is padded to the block size before encryption; the ordinal is sent to the
 * device. (The tree names no constants: chosen here.)
 */
public enum P2PEEncryptPaddingModeEnum {
    NO_PADDING,
    PADDING_LEFT,
    PADDING_RIGHT
}
