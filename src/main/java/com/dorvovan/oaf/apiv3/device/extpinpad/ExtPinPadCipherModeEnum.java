package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Block cipher mode of an operation on the external PIN pad.
 */
public enum ExtPinPadCipherModeEnum {
    ECB, CBC
}
