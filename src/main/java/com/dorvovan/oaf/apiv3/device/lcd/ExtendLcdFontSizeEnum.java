package com.dorvovan.oaf.apiv3.device.lcd;

/**
 * Fonts of the extended LCD. The driver's font codes run from 2 in the order of the constants:
 * ExtendLcdImpl maps a code back by position (values()[code - 2]), so keep this order.
 */
public enum ExtendLcdFontSizeEnum {
    FONT_ASC16X32(2),
    FONT_ASC12X24(3),
    FONT_ASC8X16(4);

    private final int fontSize;

    ExtendLcdFontSizeEnum(int fontSize) {
        this.fontSize = fontSize;
    }

    /** @return the driver's font code */
    public int getFontSize() {
        return fontSize;
    }
}
