package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Result of a card number entry on the pad.
 */
public interface OnPinPadCardNumberInputListener {
    void onInputResult(int retCode, com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity cardInfo);
    void onSendKey(byte keyCode);
}
