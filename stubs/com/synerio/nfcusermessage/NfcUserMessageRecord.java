/*
 * Stand-in for the NDEF message library (see NfcUserMessage): the records of one message.
 */
package com.synerio.nfcusermessage;

public class NfcUserMessageRecord {
    public TextNdefRtd[] textArray;
    public UriNdefRtd[] uriArray;
    public AarNdefRtd[] AarArray;
    public CustomNdefRecord[] customArray;
}
