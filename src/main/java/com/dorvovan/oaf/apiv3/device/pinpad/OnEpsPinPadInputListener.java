package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Result of an EPS PIN entry.
 */
public interface OnEpsPinPadInputListener {
    void onInputResult(int retCode, int[] status);
    void onSendKey(byte keyCode);
}
