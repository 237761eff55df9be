package com.dorvovan.oaf.apiv3.hsm.p2pe;

/**
 * DUKPT key usage of P2PE data encryption; for DES DUKPT the ordinal is sent as the request mode.
 */
public enum P2PEDukptModeEnum {
    AES_USAGE_DATA_ENC_MODE,
    AES_USAGE_DATA_BOTH_MODE
}
