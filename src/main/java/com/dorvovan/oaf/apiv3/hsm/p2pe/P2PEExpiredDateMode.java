package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * Whether the expiry date is given in clear or encrypted; the ordinal is sent to the device.
 */
public enum P2PEExpiredDateMode {
    PLAINTEXT_MODE,
    CIPHERTEXT_MODE
}
