package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Result of a PIN or text entry: the code and the PIN block or text, and each key as pressed.
 */
public interface OnPinPadInputListener {
    void onInputResult(int retCode, byte[] data);
    void onSendKey(byte keyCode);
}
