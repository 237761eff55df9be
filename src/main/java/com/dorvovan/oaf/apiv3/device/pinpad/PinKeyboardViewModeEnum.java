package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Look of the PIN keyboard; the ordinal is sent to the keyboard.
 */
public enum PinKeyboardViewModeEnum {
    DEFAULT,
    FULL_SCREEN
}
