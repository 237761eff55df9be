package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Card data typed on the pad (P2PE manual entry): card number (or its cipher text), masked number,
 * expiry date, CVV and the P2PE flags.
 */
public class ManualInputInfoEntity {
    private String cardNo;
    private String maskCardNo;
    private String expiredDate;
    private String cvv;
    private boolean isInCardBin;
    private boolean isAppInSredWhiteList;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setInCardBin(boolean isInCardBin) {
        this.isInCardBin = isInCardBin;
    }

    public void setAppInSredWhiteList(boolean isAppInSredWhiteList) {
        this.isAppInSredWhiteList = isAppInSredWhiteList;
    }
}
