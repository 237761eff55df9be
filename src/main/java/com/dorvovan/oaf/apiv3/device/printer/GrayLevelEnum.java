/*
 * Print darkness; PrinterImpl sends the ordinal, 0 to 3, as head density.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum GrayLevelEnum {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3
}
