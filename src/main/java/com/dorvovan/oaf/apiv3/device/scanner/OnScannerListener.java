/*
 * Callbacks through which the scanner reports its setup outcome and scan results, both from a
 * worker thread.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public interface OnScannerListener {

    /**
     * Gets 0 when initScanner accepts the settings, or -30101 for missing settings or a negative
     * interval.
     */
    void onInitResult(int resultCode);

    /**
     * Gets 0 with the decoded text, or -30103 with null data when the scan times out.
     */
    void onScannerResult(int resultCode, String data);
}
