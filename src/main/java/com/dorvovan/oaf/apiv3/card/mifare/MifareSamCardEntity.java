/*
 * Holds the outcome of a SAM host authentication: an integer result code and two session keys, one
 * for encryption and one for MAC. result starts at -1, so an entity built with the no-arg
 * constructor reports failure until setResult is called, and its keys stay null.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class MifareSamCardEntity {

    /**
     * sam卡执行结果
     */
    private int result = -1;

    public int getResult() {
        return result;
    }

    /**
     * 获取加密会话秘钥内容
     */
    public byte[] getSessionKeyForEncryption() {
        // The getters return the stored array itself, not a copy, so changes the caller makes are
        // seen by this entity.
        return sessionKeyForEncryption;
    }

    /**
     * 获取MAC计算会话秘钥内容
     */
    public byte[] getSessionKeyForMac() {
        return sessionKeyForMac;
    }

    /**
     * set 操作结果
     * @param result
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * set  加密密钥信息
     * @param sessionKeyForEncryption
     */
    public void setSessionKeyForEncryption(byte[] sessionKeyForEncryption) {
        this.sessionKeyForEncryption = sessionKeyForEncryption;
    }

    /**
     * set mac 密钥
     * @param sessionKeyForMac
     */
    public void setSessionKeyForMac(byte[] sessionKeyForMac) {
        this.sessionKeyForMac = sessionKeyForMac;
    }



    /**
     * 加密会话密钥
     */
    private byte[] sessionKeyForEncryption;

    /**
     * mac密钥
     */
    private byte[] sessionKeyForMac;


    public MifareSamCardEntity() {
    }

    public MifareSamCardEntity(int result, byte[] sessionKeyForEncryption, byte[] sessionKeyForMac) {
        this.result = result;
        this.sessionKeyForEncryption = sessionKeyForEncryption;
        this.sessionKeyForMac = sessionKeyForMac;
    }
}
