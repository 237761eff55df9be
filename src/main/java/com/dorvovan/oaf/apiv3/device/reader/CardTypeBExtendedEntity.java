package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Which extended (non ISO 14443-4) type B cards the contactless reader also polls for.
 */
public class CardTypeBExtendedEntity {
    private boolean supportTypeBCardSRT512;
    private boolean supportTypeBCardCTS512;

    public boolean isSupportTypeBCardSRT512() {
        return supportTypeBCardSRT512;
    }

    public void setSupportTypeBCardSRT512(boolean support) {
        supportTypeBCardSRT512 = support;
    }

    public boolean isSupportTypeBCardCTS512() {
        return supportTypeBCardCTS512;
    }

    public void setSupportTypeBCardCTS512(boolean support) {
        supportTypeBCardCTS512 = support;
    }
}
