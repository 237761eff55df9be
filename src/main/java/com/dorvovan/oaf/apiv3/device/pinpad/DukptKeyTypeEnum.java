package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * DUKPT initial key type: the base derivation key or an initial PIN encryption key.
 */
public enum DukptKeyTypeEnum {
    BDK,
    IPEK
}
