package com.dorvovan.oaf.apiv3.emv;

/**
 * Card brands of the contactless kernels; the ordinal goes to the kernel.
 */
public enum EmvCardBrandEnum {
    VISA,
    MASTERCARD,
    AMEX,
    JCB,
    DISCOVER,
    UNIONPAY,
    RUPAY,
    PURE,
    BANCOMAT
}
