package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Transport key algorithm; the ordinal is sent to the device.
 */
public enum TransportKeyTypeEnum {
    TDES_128
}
