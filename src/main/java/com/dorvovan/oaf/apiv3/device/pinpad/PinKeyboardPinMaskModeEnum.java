package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Whether the PIN keyboard shows the mask characters.
 */
public enum PinKeyboardPinMaskModeEnum {
    VISIBLE,
    INVISIBLE
}
