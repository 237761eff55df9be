package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Which part of a double-length DES key to use: left half, right half or the whole key.
 */
public enum DesKeyModeEnum {
    KEY_FIRST,
    KEY_LAST,
    KEY_ALL
}
