package com.dorvovan.oaf.apiv3.card.ndef;

/**
 * An Android application record: the package to start.
 */
public class NdefAarRtd {
    private String packageName;

    public NdefAarRtd(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
