package com.dorvovan.oaf.apiv3.device.lcd;

/**
 * What the extended LCD shows: the application's own screen or the advert list.
 */
public enum ExtendLcdDisplayModeEnum {
    APP(0),
    AD(1);

    private final int value;

    ExtendLcdDisplayModeEnum(int value) {
        this.value = value;
    }

    /** @return the driver's mode code */
    public int getValue() {
        return value;
    }
}
