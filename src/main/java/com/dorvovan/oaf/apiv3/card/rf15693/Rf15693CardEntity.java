/*
 * A plain holder for an ISO 15693 tag's system information, which Rf15693CardHandler.getCardInfo
 * returns and the caller reads. The two sizes give the tag's memory: for example, 28 blocks of 4
 * bytes make 112 bytes.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

/**
 * An ISO 15693 tag's system information: info flags, UID (8 bytes), DSFID, AFI, the number of
 * blocks, the block size in bytes and the IC reference.
 */
public class Rf15693CardEntity {
    private byte infoFlag;
    /**
     * The setter stores the caller's array itself, so later changes to that array show here.
     */
    private byte[] cardUid;
    private byte dsfid;
    private byte afi;
    /**
     * Count and size are ints, so values above 127 fit, which a signed byte could not hold.
     */
    private int totalBlockNum;
    private int singleBlockSize;
    private byte icReference;

    public byte getInfoFlag() {
        return infoFlag;
    }

    public void setInfoFlag(byte infoFlag) {
        this.infoFlag = infoFlag;
    }

    public byte[] getCardUid() {
        return cardUid;
    }

    public void setCardUid(byte[] cardUid) {
        this.cardUid = cardUid;
    }

    public byte getDsfid() {
        return dsfid;
    }

    public void setDsfid(byte dsfid) {
        this.dsfid = dsfid;
    }

    public byte getAfi() {
        return afi;
    }

    public void setAfi(byte afi) {
        this.afi = afi;
    }

    public int getTotalBlockNum() {
        return totalBlockNum;
    }

    public void setTotalBlockNum(int totalBlockNum) {
        this.totalBlockNum = totalBlockNum;
    }

    public int getSingleBlockSize() {
        return singleBlockSize;
    }

    public void setSingleBlockSize(int singleBlockSize) {
        this.singleBlockSize = singleBlockSize;
    }

    public void setIcReference(byte icReference) {
        this.icReference = icReference;
    }
}
