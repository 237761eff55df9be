package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * DUKPT algorithm; the ordinal is sent to an external pad (DES=0, AES=1).
 */
public enum DukptAlgorithmModeEnum {
    DES,
    AES
}
