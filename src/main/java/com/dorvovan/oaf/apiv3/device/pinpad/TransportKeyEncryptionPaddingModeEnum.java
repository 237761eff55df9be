package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * RSA padding of the exported transport key; the ordinal is sent to the device.
 */
public enum TransportKeyEncryptionPaddingModeEnum {
    PKCS1_V1_5,
    OAEP
}
