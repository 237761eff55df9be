package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Direction of a cipher operation.
 */
public enum CalcModeEnum {
    ENCRYPT,
    DECRYPT
}
