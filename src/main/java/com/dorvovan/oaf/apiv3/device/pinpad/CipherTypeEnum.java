package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Cipher mode of a key sent under the transport key; the ordinal is sent to the device.
 */
public enum CipherTypeEnum {
    ECB,
    CBC
}
