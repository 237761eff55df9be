package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * MAC algorithms.
 */
public enum MacAlgorithmModeEnum {
    X919,
    CBC,
    ECB,
    MAC9606,
    AES_CMAC
}
