package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * NFC card emulation: the terminal plays a Type 2 or Type 4 tag holding NDEF data for a reader
 * (a phone) held to it, or hands each of the reader's commands to the application.
 */
public interface CardEmulationHandler {

    /** NDEF data: the amount as a text record, the activity to start and its package (AAR). */
    byte[] getNfcDataWithAmt(NfcTagTypeEnum tagType, String amt, String languageCodeAmt, String activityFullName, String activityData, String packageName);

    /** NDEF data with one text record. */
    byte[] getNfcDataWithText(NfcTagTypeEnum tagType, String languageCode, String text);

    /** NDEF data with one URI record; uriProtocols is the URI identifier code (0..0x24). */
    byte[] getNfcDataWithUri(NfcTagTypeEnum tagType, int uriProtocols, String uri);

    /** NDEF data with the text, URI, AAR and custom records given. */
    byte[] getNfcDataWithUserMessage(NfcTagTypeEnum tagType, NdefUserMessageRecord ndefUserMessageRecord);

    /**
     * Emulates the tag holding nfcData for timeout seconds; returns 0 when started, -2 for bad
     * parameters. Errors and the timeout (-3) reach the listener.
     */
    int openNfc(NfcTagTypeEnum tagType, byte[] nfcData, int timeout, OnCardEmulationListener listener);

    /** Emulates a Type 4 tag whose commands the listener answers; 0 when started, -2 bad parameters. */
    int openNfcExchangeCmd(int timeout, OnCardEmulationCmdListener listener);

    /** Ends the emulation. */
    void closeNfc();

    /** Sets the 4-byte UID the emulated tag of this type shows; 0, or -2 bad parameters. */
    int setUid(NfcTagTypeEnum tagType, byte[] uid);

    /** true: the driver serves the data itself; false: each READ is answered here. */
    void setDataHandleMode(boolean isUseFastMode);
}
