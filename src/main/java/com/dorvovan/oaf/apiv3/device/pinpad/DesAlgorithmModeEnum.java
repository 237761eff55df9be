package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Block chaining of DUKPT data operations.
 */
public enum DesAlgorithmModeEnum {
    ECB,
    CBC
}
