package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * The built-in pad or one on a serial line.
 */
public enum PinPadTypeEnum {
    INTERNAL,
    EXTERNAL
}
