package com.dorvovan.oaf.apiv3.emv;

/**
 * CPACE settings of a transaction.
 */
public class CpaceTransDataEntity {
    private boolean isKernelTriggerPinEnter;

    public boolean isKernelTriggerPinEnter() {
        return isKernelTriggerPinEnter;
    }
}
