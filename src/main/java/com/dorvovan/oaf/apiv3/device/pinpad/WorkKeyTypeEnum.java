package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Work key types under a master key (PIN, MAC, track data, encryption).
 */
public enum WorkKeyTypeEnum {
    PINKEY,
    MACKEY,
    TDKEY,
    ENCRYPTIONKEY
}
