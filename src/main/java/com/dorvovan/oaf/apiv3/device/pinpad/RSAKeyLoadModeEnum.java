package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * How an RSA key slot is filled.
 */
public enum RSAKeyLoadModeEnum {
    RSA_LOAD_BY_DATA,
    RSA_AUTO_GENERATE
}
