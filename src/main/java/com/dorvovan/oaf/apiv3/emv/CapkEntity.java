/*
 * A mutable holder with a getter and a setter for each of its eight fields and no validation. A
 * new instance has null strings and zero for capkIdx, hashInd and arithInd.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * One certification authority public key (hex strings), as setCAPKList turns it into the kernel's TLV
 * and getCapkList reads it back.
 */
public class CapkEntity {
    /**
     * Held as a string, but delOneCapk takes the RID as bytes. Deleting a key read back from
     * getCapkList therefore needs a conversion first.
     */
    private String rid;
    /**
     * An int, matching the int index that delOneCapk takes alongside the RID.
     */
    private int capkIdx;
    private String expireDate;
    private int hashInd;
    private int arithInd;
    private String modulus;
    private String exponent;
    /**
     * Stored as given. Nothing here computes it or compares it with the modulus and exponent.
     */
    private String checkSum;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public int getCapkIdx() {
        return capkIdx;
    }

    public void setCapkIdx(int capkIdx) {
        this.capkIdx = capkIdx;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public int getHashInd() {
        return hashInd;
    }

    public void setHashInd(int hashInd) {
        this.hashInd = hashInd;
    }

    public int getArithInd() {
        return arithInd;
    }

    public void setArithInd(int arithInd) {
        this.arithInd = arithInd;
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
