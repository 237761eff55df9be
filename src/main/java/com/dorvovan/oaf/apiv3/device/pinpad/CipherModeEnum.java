package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Block chaining; the ordinal is sent to the device (ECB=0, CBC=1).
 */
public enum CipherModeEnum {
    ECB,
    CBC,
    OWF2
}
