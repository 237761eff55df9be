package com.dorvovan.oaf.apiv3;

/**
 * Result of an app install or uninstall: 0 success, a negative code otherwise.
 */
public interface OnAppOperatListener {
    void onOperatResult(int result);
}
