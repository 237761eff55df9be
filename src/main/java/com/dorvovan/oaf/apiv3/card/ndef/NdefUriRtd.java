package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * A URI record: the URI identifier code (0..0x24, e.g. 4 for "https://") and the rest of the URI.
 */
public class NdefUriRtd {
    private int uiProtocol;
    private String uri;

    public NdefUriRtd(int uiProtocol, String uri) {
        this.uiProtocol = uiProtocol;
        this.uri = uri;
    }

    public int getUiProtocol() {
        return uiProtocol;
    }

    public String getUri() {
        return uri;
    }
}
