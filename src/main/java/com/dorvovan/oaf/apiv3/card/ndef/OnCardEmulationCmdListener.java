package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * Receives each command the reader sends during openNfcExchangeCmd (ret 0, the command in
 * data) and returns the answer to send back (null sends none). A negative ret with null data
 * reports an error or the timeout (-3).
 */
public interface OnCardEmulationCmdListener {
    byte[] onExchangeCmd(int ret, String msg, byte[] data);
}
