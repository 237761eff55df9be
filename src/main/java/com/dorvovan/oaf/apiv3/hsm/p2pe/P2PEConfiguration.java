/*
 * Carries the settings for P2PE encryption of card data as plain fields behind getters and
 * setters, with no checks of its own. A new instance holds null for every enum, the IV and each
 * padding configuration, and 0 for the key index and both mask lengths. Several of its enums are
 * sent to the device by ordinal, so their constant order matters as much as the value chosen. The
 * padding configurations are split by entry source and by field, so the magnetic reader, the pad
 * and EMV each frame their data on their own terms.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

import com.dorvovan.oaf.apiv3.device.pinpad.CipherModeEnum;

/**
 * P2PE (SRED) settings: key scheme, algorithm, DUKPT usage, cipher mode, key index, how expiry
 * date and CVV are given, PAN mask lengths, IV, and the padding of each field read by the
 * magnetic reader, typed on the pad or read by EMV.
 */
public class P2PEConfiguration {
    private P2PEKeySchemeModeEnum keySchemeModeEnum;
    /**
     * Sent by ordinal: TYPE_AES128 goes as 0 and TYPE_2TDEA as 3.
     */
    private P2PEAlgTypeEnum algTypeEnum;
    /**
     * For DES DUKPT its ordinal is the request mode, so AES_USAGE_DATA_ENC_MODE goes as 0 and
     * AES_USAGE_DATA_BOTH_MODE as 1.
     */
    private P2PEDukptModeEnum dukptKeyModeEnum;
    private CipherModeEnum calcModeEnum;
    /**
     * Index of the key slot to use; the default 0 is also a real slot number, so an unset index
     * cannot be told apart from slot 0.
     */
    private int keyIndex;
    /**
     * Sent by ordinal: PLAINTEXT_MODE as 0, CIPHERTEXT_MODE as 1.
     */
    private P2PEExpiredDateMode expiredDateMode;
    private P2PECvvMode cvvMode;
    private int preLenPanMask;
    private int sufLenPanMask;
    /**
     * getIv returns this array itself, so a caller who changes the returned bytes changes this
     * configuration too.
     */
    private byte[] iv;
    /**
     * Magnetic reader fields: the three tracks first, then the PAN and the expiry date each with a
     * configuration of its own.
     */
    private P2PEPaddingConfiguration msrTrack1PaddingConfiguration;
    private P2PEPaddingConfiguration msrTrack2PaddingConfiguration;
    private P2PEPaddingConfiguration msrTrack3PaddingConfiguration;
    private P2PEPaddingConfiguration msrPanPaddingConfiguration;
    private P2PEPaddingConfiguration msrExpiredDatePaddingConfiguration;
    /**
     * Manual entry on the pad has a single configuration, for the PAN.
     */
    private P2PEPaddingConfiguration manualPanPaddingConfiguration;
    /**
     * EMV fields: track 1, track 2 and the PAN, with no expiry date configuration of the kind the
     * magnetic reader has.
     */
    private P2PEPaddingConfiguration emvTrack1PaddingConfiguration;
    private P2PEPaddingConfiguration emvTrack2PaddingConfiguration;
    private P2PEPaddingConfiguration emvPanPaddingConfiguration;

    public P2PEKeySchemeModeEnum getKeySchemeModeEnum() {
        return keySchemeModeEnum;
    }

    public void setKeySchemeModeEnum(P2PEKeySchemeModeEnum keySchemeModeEnum) {
        this.keySchemeModeEnum = keySchemeModeEnum;
    }

    public P2PEAlgTypeEnum getAlgTypeEnum() {
        return algTypeEnum;
    }

    public void setAlgTypeEnum(P2PEAlgTypeEnum algTypeEnum) {
        this.algTypeEnum = algTypeEnum;
    }

    public P2PEDukptModeEnum getDukptKeyModeEnum() {
        return dukptKeyModeEnum;
    }

    public void setDukptKeyModeEnum(P2PEDukptModeEnum dukptKeyModeEnum) {
        this.dukptKeyModeEnum = dukptKeyModeEnum;
    }

    public CipherModeEnum getCalcModeEnum() {
        return calcModeEnum;
    }

    public void setCalcModeEnum(CipherModeEnum calcModeEnum) {
        this.calcModeEnum = calcModeEnum;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public P2PEExpiredDateMode getExpiredDateMode() {
        return expiredDateMode;
    }

    public P2PECvvMode getCvvMode() {
        return cvvMode;
    }

    public int getPreLenPanMask() {
        return preLenPanMask;
    }

    public int getSufLenPanMask() {
        return sufLenPanMask;
    }

    public byte[] getIv() {
        return iv;
    }

    public P2PEPaddingConfiguration getMSRTrack1PaddingConfiguration() {
        return msrTrack1PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack2PaddingConfiguration() {
        return msrTrack2PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRTrack3PaddingConfiguration() {
        return msrTrack3PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRPanPaddingConfiguration() {
        return msrPanPaddingConfiguration;
    }

    public P2PEPaddingConfiguration getMSRExpiredDatePaddingConfiguration() {
        return msrExpiredDatePaddingConfiguration;
    }

    public P2PEPaddingConfiguration getManualPanPaddingConfiguration() {
        return manualPanPaddingConfiguration;
    }

    public void setManualPanPaddingConfiguration(P2PEPaddingConfiguration manualPanPaddingConfiguration) {
        this.manualPanPaddingConfiguration = manualPanPaddingConfiguration;
    }

    public P2PEPaddingConfiguration getEMVTrack1PaddingConfiguration() {
        return emvTrack1PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getEMVTrack2PaddingConfiguration() {
        return emvTrack2PaddingConfiguration;
    }

    public P2PEPaddingConfiguration getEMVPanPaddingConfiguration() {
        return emvPanPaddingConfiguration;
    }
}
