package com.dorvovan.oaf.apiv3.emv;

/**
 * RuPay transaction types, each with the transaction type byte (tag 9C) the kernel takes.
 */
public enum RupayTransType {
    PURCHASE((byte) 0x00),
    CASH((byte) 0x01),
    REFUND((byte) 0x20);

    private final byte tranType;

    RupayTransType(byte tranType) {
        this.tranType = tranType;
    }

    public byte getTranType() {
        return tranType;
    }
}
