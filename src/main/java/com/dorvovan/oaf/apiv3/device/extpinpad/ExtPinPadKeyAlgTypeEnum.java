package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Key algorithm of a key on the external PIN pad.
 */
public enum ExtPinPadKeyAlgTypeEnum {
    DES, SM4, AES
}
