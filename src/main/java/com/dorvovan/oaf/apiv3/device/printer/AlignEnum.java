/*
 * Horizontal placement of printed text; CENTER pads half the spare columns.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum AlignEnum {
    LEFT, CENTER, RIGHT
}
