package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * A text record: encode 0 UTF-8, 1 UTF-16; the text and its language code (e.g. "en").
 */
public class NdefTextRtd {
    private int encode;
    private String text;
    private String languageCode;

    public NdefTextRtd(int encode, String text, String languageCode) {
        this.encode = encode;
        this.text = text;
        this.languageCode = languageCode;
    }

    public int getEncode() {
        return encode;
    }

    public String getText() {
        return text;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
