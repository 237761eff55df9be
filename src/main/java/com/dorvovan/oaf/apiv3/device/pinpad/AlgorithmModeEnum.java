package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Key algorithm the pad works with, chosen by setAlgorithmMode.
 */
public enum AlgorithmModeEnum {
    DES,
    SM4,
    AES,
    DUKPT
}
