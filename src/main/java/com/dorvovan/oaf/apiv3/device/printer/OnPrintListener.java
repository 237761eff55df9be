/*
 * Gets one startPrint outcome on a worker thread: 0, -30001 or -30003.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public interface OnPrintListener {

    void onPrintResult(int resultCode);
}
