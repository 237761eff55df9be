package com.dorvovan.oaf.apiv3.emv;

/**
 * Who decides the first GENERATE AC on a contact card; the ordinal goes to the kernel.
 */
public enum EmvTerminalDecisionForFirstGAC {
    DECISION_KERNEL
}
