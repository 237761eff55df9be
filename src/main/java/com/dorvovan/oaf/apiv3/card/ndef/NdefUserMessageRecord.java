package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * The records of an NDEF message, in this order: text, URI, Android application (AAR) and
 * custom records. A null or empty array adds none.
 */
public class NdefUserMessageRecord {
    private NdefTextRtd[] textArray;
    private NdefUriRtd[] uriArray;
    private NdefAarRtd[] aarArray;
    private NdefCustomRecord[] customArray;

    public NdefTextRtd[] getTextArray() {
        return textArray;
    }

    public void setTextArray(NdefTextRtd[] textArray) {
        this.textArray = textArray;
    }

    public NdefUriRtd[] getUriArray() {
        return uriArray;
    }

    public void setUriArray(NdefUriRtd[] uriArray) {
        this.uriArray = uriArray;
    }

    public NdefAarRtd[] getAarArray() {
        return aarArray;
    }

    public void setAarArray(NdefAarRtd[] aarArray) {
        this.aarArray = aarArray;
    }

    public NdefCustomRecord[] getCustomArray() {
        return customArray;
    }

    public void setCustomArray(NdefCustomRecord[] customArray) {
        this.customArray = customArray;
    }
}
