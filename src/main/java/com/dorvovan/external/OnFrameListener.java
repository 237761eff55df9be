package com.dorvovan.external;

/**
 * Result of an asynchronous frame exchange: retCode 0 with the reply's data bytes, or a negative
 * code (-3 timeout, -6 cancelled, -1 link or device error) with null.
 */
public interface OnFrameListener {
    void onCommResult(int retCode, byte[] data);
}
