package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * What inputText accepts: digits shown as typed, or a password shown masked.
 */
public enum InputModeEnum {
    NORMAL,
    PASSWORD
}
