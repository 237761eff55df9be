package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Result of a manual card data entry (P2PE).
 */
public interface OnPinPadManualInputListener {
    void onInputResult(int retCode, com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity info);
    void onSendKey(byte keyCode);
}
