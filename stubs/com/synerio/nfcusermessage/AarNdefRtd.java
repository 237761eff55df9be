/*
 * Stand-in for the NDEF message library (see NfcUserMessage): an Android application record.
 */
package com.synerio.nfcusermessage;

public class AarNdefRtd {
    public String packageName;
}
