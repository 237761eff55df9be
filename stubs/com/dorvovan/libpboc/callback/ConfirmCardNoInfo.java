/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see com.dorvovan.libpboc.EmvCore):
 * the card number to confirm (onConfirmCardNo).
 */
package com.dorvovan.libpboc.callback;


public class ConfirmCardNoInfo {
    private final String cardNo;

    public ConfirmCardNoInfo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNo() {
        return cardNo;
    }
}
