package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Result of waiting for a key on the external PIN pad, the code and the key pressed.
 */
public interface OnExtPinPadKeyEchoListener {
    void onKeyEchoResult(int retCode, byte keyCode);
}
