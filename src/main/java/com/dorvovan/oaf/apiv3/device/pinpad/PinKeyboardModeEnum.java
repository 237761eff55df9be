package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Key layout of the PIN keyboard.
 */
public enum PinKeyboardModeEnum {
    FIXED,
    RANDOM,
    ACCESSIBILITY
}
