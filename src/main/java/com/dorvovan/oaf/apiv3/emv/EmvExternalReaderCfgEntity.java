package com.dorvovan.oaf.apiv3.emv;

/**
 * Settings of a transaction on the external reader.
 */
public class EmvExternalReaderCfgEntity {
    private boolean isEmvBeepByApp;

    public boolean isEmvBeepByApp() {
        return isEmvBeepByApp;
    }
}
