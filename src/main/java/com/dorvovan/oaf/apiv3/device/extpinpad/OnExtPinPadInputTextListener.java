package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Result of a text entry on the external PIN pad.
 */
public interface OnExtPinPadInputTextListener {
    void onInputTextResult(int retCode, String text);
}
