package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Result of a PIN entry on the external PIN pad, the code and the PIN block.
 */
public interface OnExtPinPadInputPinListener {
    void onInputPinResult(int retCode, byte[] pinBlock);
}
