package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * Whether the CVV is given in clear or encrypted.
 */
public enum P2PECvvMode {
    PLAINTEXT_MODE,
    CIPHERTEXT_MODE
}
