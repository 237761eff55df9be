package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Result of an electronic signature: the code and the image.
 */
public interface OnSignatureListener {
    void onSignatureResult(int retCode, byte[] image);
}
