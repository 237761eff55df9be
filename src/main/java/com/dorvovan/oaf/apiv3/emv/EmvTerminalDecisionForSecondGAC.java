package com.dorvovan.oaf.apiv3.emv;

/**
 * Who decides the second GENERATE AC; the ordinal goes to the kernel.
 */
public enum EmvTerminalDecisionForSecondGAC {
    DECISION_KERNEL
}
