package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Transport key algorithm; the ordinal is sent to the device.
 */
public enum TransportKeyTypeEnum {
    TDES_128,
    TDES_192,
    AES_128,
    AES_192,
    AES_256
}
