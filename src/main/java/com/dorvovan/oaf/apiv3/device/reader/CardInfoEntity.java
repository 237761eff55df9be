package com.dorvovan.oaf.apiv3.device.reader;

/**
 * A card found by the reader or typed on the pad: slot, tracks, card number, expiry date, service
 * code, track errors and the P2PE flags. The field names are read and written by name (the reader
 * package sets them directly, the EMV handler by reflection): keep them as they are.
 */
public class CardInfoEntity {
    CardSlotTypeEnum cardExistslot;
    boolean isICC;
    String tk1;
    String tk2;
    String tk3;
    String cardNo;
    String expiredDate;
    String serviceCode;
    TrackErrorEnum tk1ErrInfo;
    TrackErrorEnum tk2ErrInfo;
    TrackErrorEnum tk3ErrInfo;
    boolean isInCardBin;
    boolean isAppInSredWhiteList;
    String maskCardNo;
    String csn;

    public CardSlotTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    public void setCardExistslot(CardSlotTypeEnum cardExistslot) {
        this.cardExistslot = cardExistslot;
    }

    public boolean isICC() {
        return isICC;
    }

    public void setICC(boolean isICC) {
        this.isICC = isICC;
    }

    public String getTk1() {
        return tk1;
    }

    public void setTk1(String tk1) {
        this.tk1 = tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public void setTk2(String tk2) {
        this.tk2 = tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public void setTk3(String tk3) {
        this.tk3 = tk3;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public TrackErrorEnum getTk1ErrInfo() {
        return tk1ErrInfo;
    }

    public TrackErrorEnum getTk2ErrInfo() {
        return tk2ErrInfo;
    }

    public TrackErrorEnum getTk3ErrInfo() {
        return tk3ErrInfo;
    }

    public void setInCardBin(boolean isInCardBin) {
        this.isInCardBin = isInCardBin;
    }

    public boolean isAppInSredWhiteList() {
        return isAppInSredWhiteList;
    }

    public void setAppInSredWhiteList(boolean isAppInSredWhiteList) {
        this.isAppInSredWhiteList = isAppInSredWhiteList;
    }

    public void setMaskCardNo(String maskCardNo) {
        this.maskCardNo = maskCardNo;
    }

    public String getCsn() {
        return csn;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }
}
