package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * What the clear key does: clear all digits or delete the last one.
 */
public enum PinKeyboardClearModeEnum {
    CLEAR,
    BACKSPACE
}
