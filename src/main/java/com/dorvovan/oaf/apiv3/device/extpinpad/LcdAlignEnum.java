package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Alignment of a line on the external PIN pad's LCD.
 */
public enum LcdAlignEnum {
    LEFT, CENTER, RIGHT
}
