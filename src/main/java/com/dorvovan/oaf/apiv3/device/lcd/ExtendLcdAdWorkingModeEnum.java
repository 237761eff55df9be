package com.dorvovan.oaf.apiv3.device.lcd;

/**
 * Whether the extended LCD plays its advert list.
 */
public enum ExtendLcdAdWorkingModeEnum {
    DISABLE(0),
    ENABLE(1);

    private final int value;

    ExtendLcdAdWorkingModeEnum(int value) {
        this.value = value;
    }

    /** @return the driver's working-mode code */
    public int getValue() {
        return value;
    }
}
