package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Working key type derived in AES DUKPT. Sent to the device both by ordinal and by
 * {@link #getValue()}, so the two are equal (0 to 4).
 */
public enum DukptAESGenerateKeyTypeEnum {
    DUKPT_MODE_KEY_TYPE_2TDEA(0),
    DUKPT_MODE_KEY_TYPE_3TDEA(1),
    DUKPT_MODE_KEY_TYPE_AES128(2),
    DUKPT_MODE_KEY_TYPE_AES192(3),
    DUKPT_MODE_KEY_TYPE_AES256(4);

    private final int value;

    DukptAESGenerateKeyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
