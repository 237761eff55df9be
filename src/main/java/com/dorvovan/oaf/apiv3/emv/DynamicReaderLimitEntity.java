/*
 * Holds the dynamic reader limit for one program and is passed in lists to EmvHandler2's paywave
 * and expresspay setters; one expresspay overload also takes a separate default entry. Only
 * appProgID, the three limit arrays and the floor-limit check flag have setters. The other five
 * flags and authOfZeroCheckOption have only getters, so on a new instance they stay false and 0.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * A dynamic reader limit set for one application program ID (limits as 6-byte BCD amounts).
 */
public class DynamicReaderLimitEntity {
    /**
     * Every array setter stores the caller's reference without copying it. Changing an array after
     * setting it therefore changes this entry too.
     */
    private byte[] appProgID;
    private boolean isDrlSupport;
    private boolean isStatusCheck;
    private boolean isAuthOfZeroCheck;
    private int authOfZeroCheckOption;
    private boolean isReaderContactlessTransLimitCheck;
    private boolean isReaderCVMReqLimitCheck;
    private boolean isReaderContactlessFloorLimitCheck;
    /**
     * The lengths of the three limit arrays are not checked here, so an array of any size is kept
     * as given.
     */
    private byte[] readerContactlessTransLimit;
    private byte[] readerCVMReqLimit;
    private byte[] readerContactlessFloorLimit;

    public byte[] getAppProgID() {
        return appProgID;
    }

    public void setAppProgID(byte[] appProgID) {
        this.appProgID = appProgID;
    }

    public boolean isDrlSupport() {
        return isDrlSupport;
    }

    public boolean isStatusCheck() {
        return isStatusCheck;
    }

    public boolean isAuthOfZeroCheck() {
        return isAuthOfZeroCheck;
    }

    public int getAuthOfZeroCheckOption() {
        return authOfZeroCheckOption;
    }

    public boolean isReaderContactlessTransLimitCheck() {
        return isReaderContactlessTransLimitCheck;
    }

    public boolean isReaderCVMReqLimitCheck() {
        return isReaderCVMReqLimitCheck;
    }

    public boolean isReaderContactlessFloorLimitCheck() {
        return isReaderContactlessFloorLimitCheck;
    }

    /**
     * This is the only flag with a setter. It is stored separately from
     * readerContactlessFloorLimit, so setting one does not set the other.
     */
    public void setReaderContactlessFloorLimitCheck(boolean isReaderContactlessFloorLimitCheck) {
        this.isReaderContactlessFloorLimitCheck = isReaderContactlessFloorLimitCheck;
    }

    public byte[] getReaderContactlessTransLimit() {
        return readerContactlessTransLimit;
    }

    public void setReaderContactlessTransLimit(byte[] readerContactlessTransLimit) {
        this.readerContactlessTransLimit = readerContactlessTransLimit;
    }

    public byte[] getReaderCVMReqLimit() {
        return readerCVMReqLimit;
    }

    public void setReaderCVMReqLimit(byte[] readerCVMReqLimit) {
        this.readerCVMReqLimit = readerCVMReqLimit;
    }

    public byte[] getReaderContactlessFloorLimit() {
        return readerContactlessFloorLimit;
    }

    public void setReaderContactlessFloorLimit(byte[] readerContactlessFloorLimit) {
        this.readerContactlessFloorLimit = readerContactlessFloorLimit;
    }
}
