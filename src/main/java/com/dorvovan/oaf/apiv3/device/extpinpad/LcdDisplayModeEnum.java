package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Display mode of a line on the external PIN pad's LCD, normal or inverted.
 */
public enum LcdDisplayModeEnum {
    POSITIVE, INVERSE
}
