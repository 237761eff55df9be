package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Result of an amount entry on the external PIN pad.
 */
public interface OnExtPinPadInputAmountListener {
    void onInputAmountResult(int retCode, String amount);
}
