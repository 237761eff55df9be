package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * Result of an emulation started by openNfc: an error code from the driver, -1 for an exception
 * or -3 for a timeout, with a message.
 */
public interface OnCardEmulationListener {
    void onProcessResult(int ret, String msg);
}
