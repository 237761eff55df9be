package com.dorvovan.oaf.apiv3;

/**
 * Data the system service reports for a general command run with a callback.
 */
public interface PlatformGeneralCallback {
    void onCallbackMethod(byte[] data);
}
