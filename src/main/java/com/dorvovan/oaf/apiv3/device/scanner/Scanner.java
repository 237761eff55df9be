package com.dorvovan.oaf.apiv3.device.scanner;

/**
 * The terminal's code scanner (camera). Results arrive through {@link OnScannerListener}.
 */
public interface Scanner {

    void initScanner(ScannerCfgEntity cfg, OnScannerListener listener);

    int startScan(int timeoutSeconds, OnScannerListener listener);

    void stopScan();
}
