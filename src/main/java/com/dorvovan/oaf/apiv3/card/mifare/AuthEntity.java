package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * What MIFARE Classic authority needs: key type, the card UID (hex, as readUid gives it), the
 * block number and the 6-byte key.
 */
public class AuthEntity {
    M1KeyTypeEnum keyType;
    String uid;
    int blkNo;
    byte[] pwd;

    public AuthEntity() {
    }

    public AuthEntity(M1KeyTypeEnum keyType, String uid, int blkNo, byte[] pwd) {
        this.keyType = keyType;
        this.uid = uid;
        this.blkNo = blkNo;
        this.pwd = pwd;
    }

    public M1KeyTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(M1KeyTypeEnum keyType) {
        this.keyType = keyType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getBlkNo() {
        return blkNo;
    }

    public void setBlkNo(int blkNo) {
        this.blkNo = blkNo;
    }

    public byte[] getPwd() {
        return pwd;
    }

    public void setPwd(byte[] pwd) {
        this.pwd = pwd;
    }
}
