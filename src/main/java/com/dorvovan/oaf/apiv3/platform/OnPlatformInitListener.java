package com.dorvovan.oaf.apiv3.platform;

/**
 * Result of {@link Platform#initPlatform}: 0 when the system service is bound, a negative code
 * when the bind failed.
 */
public interface OnPlatformInitListener {
    void onPlatformInitResult(int result);
}
