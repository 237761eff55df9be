package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * P2PE data key algorithm; the ordinal is sent to the device.
 */
public enum P2PEAlgTypeEnum {
    TYPE_AES128,
    TYPE_AES192,
    TYPE_AES256,
    TYPE_2TDEA
}
