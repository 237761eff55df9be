package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * RSA key half. {@link #getValue()} is ORed into the device mode word beside the length
 * (0x0004/0x0008), direction (0x0004), padding (0x0008) and generate (0x80000000) bits.
 */
public enum RSAKeyTypeEnum {
    RSA_PUBLIC(0x0001),
    RSA_PRIVATE(0x0002);

    private final int value;

    RSAKeyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
