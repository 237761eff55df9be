/*
 * Stand-in for the NDEF message library (see NfcUserMessage): a URI record (identifier code, URI).
 */
package com.synerio.nfcusermessage;

public class UriNdefRtd {
    public int uiProtocol;
    public String uri;
}
