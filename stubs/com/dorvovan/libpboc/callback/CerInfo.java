/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see com.dorvovan.libpboc.EmvCore):
 * the card holder's certificate to check (onCertVerify).
 */
package com.dorvovan.libpboc.callback;


public class CerInfo {
    private final String cerName;
    private final String cerNo;

    public CerInfo(String cerName, String cerNo) {
        this.cerName = cerName;
        this.cerNo = cerNo;
    }

    public String getCerName() {
        return cerName;
    }

    public String getCerNo() {
        return cerNo;
    }
}
