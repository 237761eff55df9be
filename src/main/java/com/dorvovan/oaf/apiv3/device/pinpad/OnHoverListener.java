package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * The key under the finger on the blind PIN pad.
 */
public interface OnHoverListener {
    void onHoverKey(int keyCode);
}
