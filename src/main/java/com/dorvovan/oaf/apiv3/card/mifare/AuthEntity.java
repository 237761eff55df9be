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

    public AuthEntity(M1KeyTypeEnum keyType, String uid, int blkNo, byte[] pwd) {
        this.keyType = keyType;
        this.uid = uid;
        this.blkNo = blkNo;
        this.pwd = pwd;
    }
}
