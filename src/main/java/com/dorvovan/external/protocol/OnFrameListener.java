package com.dorvovan.external.protocol;

/**
 * Result of an asynchronous exchange with an external device: retCode 0 with the reply's data, or
 * a negative code (-1 error, -3 timeout, -6 cancelled) with null.
 */
public interface OnFrameListener {
    void onCommResult(int retCode, byte[] data);
}
