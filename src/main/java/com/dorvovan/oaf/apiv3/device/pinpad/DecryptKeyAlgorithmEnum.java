package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Algorithm used to decrypt a key sent under a KEK.
 */
public enum DecryptKeyAlgorithmEnum {
    DES,
    SM4,
    AES
}
