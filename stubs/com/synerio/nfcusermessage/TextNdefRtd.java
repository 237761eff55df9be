/*
 * Stand-in for the NDEF message library (see NfcUserMessage): a text record (encode 0 UTF-8, 1 UTF-16).
 */
package com.synerio.nfcusermessage;

public class TextNdefRtd {
    public int encode;
    public String text;
    public String languageCode;
}
