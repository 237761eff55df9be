package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * RSA modulus length.
 */
public enum RSAKeyLenEnum {
    RSA_LEN_1024,
    RSA_LEN_2048,
    RSA_LEN_4096
}
