/*
 * Stand-in for the NDEF message library (see NfcUserMessage): a record given whole.
 */
package com.synerio.nfcusermessage;

public class CustomNdefRecord {
    public byte[] id;
    public byte[] type;
    public short tnf;
    public byte[] payLoad;
}
