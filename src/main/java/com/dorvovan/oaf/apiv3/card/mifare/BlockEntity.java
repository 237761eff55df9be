package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * One MIFARE Classic block operation: the block number, the destination block of a backup, the
 * operation, and the block's data (16 bytes) or value.
 */
public class BlockEntity {
    int blkNo;
    int desBlkNo;
    M1CardOperTypeEnum operType;
    private byte[] blkData;
    private int blkValue;

    public BlockEntity(int blkNo) {
        this.blkNo = blkNo;
    }

    public void setDesBlkNo(int desBlkNo) {
        this.desBlkNo = desBlkNo;
    }

    public void setOperType(M1CardOperTypeEnum operType) {
        this.operType = operType;
    }

    public byte[] getBlkData() {
        return blkData;
    }

    public void setBlkData(byte[] blkData) {
        this.blkData = blkData;
    }

    public int getBlkValue() {
        return blkValue;
    }

    public void setBlkValue(int blkValue) {
        this.blkValue = blkValue;
    }
}
