/*
 * Reads card data that the native security layer already holds and returns it as ciphertext,
 * plaintext or a masked PAN, by calling the Ddi SRED functions with arguments built from one
 * shared P2PEConfiguration. The configuration sits in a static field set through
 * setP2peConfiguration. Both processP2PEGetCardData overloads and sredGetCustomizedCipherText read
 * it on every call, and they return null while it is unset or after initP2peConfiguration clears
 * it. Each of these readers turns the configuration into the same native arguments (key group and
 * slot, algorithm flag, request mode, cipher mode, IV). The card readers then call
 * sredGetCipherData and sredGetMaskPan once per field, and the customized reader makes one
 * transArmor call. isP2PEMode and isAppInWhitelist only query device state and do not use the
 * configuration.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECvvMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEExpiredDateMode;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;
import com.obmelio.ddiinterface.Ddi;

/**
 * Holds only static state, so every caller in the process shares one configuration and one on/off
 * switch. Callers must set the configuration before asking for card data.
 */
public class P2PEUtils {
    /**
     * Master switch checked first by isP2PEMode, both processP2PEGetCardData overloads and
     * sredGetCustomizedCipherText. When it is false they return false or null without touching the
     * native layer. The helpers sredGetCipherData and sredGetMaskPan do not consult it.
     */
    public static boolean isUseP2PE = true;
    /**
     * Shared configuration that each reader fetches at call time, so a change through
     * setP2peConfiguration or updatePanPaddingConfiguration affects the next read. Null means no
     * card data can be produced.
     */
    public static P2PEConfiguration p2peConfiguration;


    /**
     * read Pan cipher text index
     */
    public static int CipherType_Pan = 0;

    /**
     * read Track1 cipher text index
     */
    public static int CipherType_Track1 = 1;

    /**
     * read Track2 cipher text index
     */
    public static int CipherType_Track2 = 2;

    /**
     * read Track3 cipher text index
     */
    public static int CipherType_Track3 = 3;

    /**
     * read ExpiredDate plain text index
     */
    public static int CipherType_ExpiredDate_PlainText = 4;

    /**
     * read ExpiredDate cipher text index
     */
    public static int CipherType_ExpiredDate_CipherText = 5;

    /**
     * read cvv PlainText index
     */
    public static int CipherType_Cvv_PlainText = 7;

    /**
     * read cvv Ciphertext index
     */
    public static int CipherType_Cvv_CipherText = 6;


    /**
     * Returns the shared instance itself, not a copy, so changes a caller makes to it are seen by
     * later card reads.
     */
    public static P2PEConfiguration getP2peConfiguration() {
        return p2peConfiguration;
    }


    /**
     * Drops the configuration. Afterwards both processP2PEGetCardData overloads and
     * sredGetCustomizedCipherText return null until setP2peConfiguration is called again.
     */
    public static void initP2peConfiguration() {
        p2peConfiguration = null;
    }

    /**
     * Replaces only the manual-entry PAN padding inside the current configuration object, and does
     * nothing when no configuration is set, so it must follow setP2peConfiguration. The manual
     * overload of processP2PEGetCardData uses this padding for PAN, expiry date and CVV alike. The
     * card overload uses it for the PAN of manual entries.
     */
    public static void updatePanPaddingConfiguration(P2PEPaddingConfiguration p2PEPaddingConfiguration){
        if (p2peConfiguration!=null){
            p2peConfiguration.setManualPanPaddingConfiguration(p2PEPaddingConfiguration);
        }
    }
    /**
     * Stores the configuration first and then logs its settings and each MSR padding block that is
     * present. Because the assignment comes before any logging, a null argument still clears the
     * field. The next getter call then throws, and the catch prints the stack trace instead of
     * passing the exception on.
     */
    public static void setP2peConfiguration(P2PEConfiguration p2peConfiguration) {
        try {
            P2PEUtils.p2peConfiguration = p2peConfiguration;
            LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
            LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
            LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
            LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
            LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
            LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
            LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
            LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
            LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
            // Each padding block is logged only when non-null; a missing block is allowed, because
            // sredGetCipherData falls back to its own defaults for it.
            if (p2peConfiguration.getMSRTrack1PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack1PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack1PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack1PaddingConfiguration().getEncryptPaddingCharacter());
            }
            if (p2peConfiguration.getMSRTrack2PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack2PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack2PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack2PaddingConfiguration().getEncryptPaddingCharacter());
            }
            if (p2peConfiguration.getMSRTrack3PaddingConfiguration() != null) {
                LogUtils.debug("===============getTrack3PaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRTrack3PaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRTrack3PaddingConfiguration().getEncryptPaddingCharacter());
            }
            if (p2peConfiguration.getMSRPanPaddingConfiguration() != null) {
                LogUtils.debug("===============getPanPaddingConfiguration==============");
                LogUtils.debug("getLeftAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendDataLen());
                LogUtils.debug("getLeftAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getLeftAppendData()));
                LogUtils.debug("getRightAppendDataLen :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendDataLen());
                LogUtils.debug("getRightAppendData :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getMSRPanPaddingConfiguration().getRightAppendData()));
                LogUtils.debug("getEncryptPaddingModeEnum :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingModeEnum());
                LogUtils.debug("getEncryptPaddingCharacter :{}", p2peConfiguration.getMSRPanPaddingConfiguration().getEncryptPaddingCharacter());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Returns true only when the switch is on and the native SRED state query returns 0. If the
     * native call throws an Exception or an Error, isP2PE keeps its starting value of -1, so the
     * result is false rather than a crash.
     */
    public static boolean isP2PEMode() {
        if (!isUseP2PE) return false;
        int isP2PE = -1;
        try {
            isP2PE = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // The raw native value is logged, including -1 when the call threw.
        LogUtils.debug("isP2PE :{}", isP2PE);
        return (isP2PE == 0);
    }

    //Check if APP exist in the whitelist
    public static boolean isAppInWhitelist() {
        // Same pattern as isP2PEMode: the value stays -1 unless the native call returns, so any
        // thrown Exception or Error gives false, and only a native result of 0 counts as
        // whitelisted. Unlike isP2PEMode, this check ignores isUseP2PE.
        int iswhitelist = -1;
        try {
            iswhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("iswhitelist :{}", iswhitelist);
        return (iswhitelist == 0);
    }

    /**
     * Manual-entry overload: reads one keyed field (PAN, expiry date or CVV, chosen by
     * entryModeEnum) from the native layer and wraps it in a ManualInputInfoEntity. It returns
     * null when P2PE is off, when no configuration is set, or when a non-DUKPT key is not in the
     * database. It also returns null when the native read fails or, for a PAN, when the masked PAN
     * cannot be read. Any entry type other than EXPIRE_DATE and CVV is treated as a PAN.
     */
    public static ManualInputInfoEntity processP2PEGetCardData(P2PEManualEntryTypeEnum entryModeEnum) {

        if (!isUseP2PE) return null;
        if (p2peConfiguration == null) return null;
        int aes_dukpt_mode;
        int keyType;
        // Starts at group 1 and slot 0. Only the DUKPT branch changes groupIdx, so non-DUKPT keys
        // are always sent with group 1.
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte algotrithm;
        int requestMode = 0;
        int cipher_mode;
        byte[] iv;
        int cipherType;
        P2PEPaddingConfiguration paddingConfiguration = null;
        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        // These early logs show groupIdx, realKeyIndex and requestMode at their starting values,
        // before the branches below change them.
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", requestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());
        // Enum ordinals go straight to the native call, so reordering or inserting constants in
        // P2PEAlgTypeEnum or P2PEKeySchemeModeEnum changes the numbers the device receives.
        aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        // DUKPT key indexes are split into groups of ten. For example, keyIndex 3 gives group 0,
        // slot 3, and keyIndex 12 gives group 1, slot 2.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getKeyIndex() < 10) {
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            } else {
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        } else {
            // Other key schemes map the logical index to a stored slot through the key database.
            // The helper is closed straight after its single query, and a missing row ends the
            // read with null.
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (keyBean == null) {
                LogUtils.error("P2PE", "key not exist");
                return null;
            }
            realKeyIndex = keyBean.getTekRealIndex();
        }
        // The algorithm flag is 1 for the three AES types and 0 for every other type.
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
            algotrithm = 1;
        } else {
            algotrithm = 0;
        }
        // The request mode stays 0 for non-DUKPT keys. For AES DUKPT only the two listed key
        // usages set it, to 5 or 7, and any other usage leaves 0. For non-AES DUKPT the ordinal of
        // the usage enum is sent instead.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                    requestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                    requestMode = 7;
                }
            } else {
                requestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        // The cipher mode is again the raw ordinal of the calc-mode enum, so its constant order
        // matters to the device.
        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        // When no IV is configured, a default is built from a hex string whose length follows the
        // algorithm: 32 hex digits give 16 bytes for AES, and 16 digits give 8 bytes otherwise. A
        // configured IV is passed as it is, with no length check against the algorithm.
        if (p2peConfiguration.getIv() == null) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            } else {
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        }else{
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", requestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("entryModeEnum :{}", entryModeEnum);
        LogUtils.debug("getExpiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("getCvvMode :{}", p2peConfiguration.getCvvMode());

        // Expiry date and CVV each pick the plaintext or ciphertext read from their own mode in
        // the configuration. Every other entry type reads the PAN ciphertext.
        if (entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_ExpiredDate_CipherText;
            } else {
                cipherType = CipherType_ExpiredDate_PlainText;
            }
        } else if (entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.CIPHERTEXT_MODE) {
                cipherType = CipherType_Cvv_CipherText;
            } else {
                cipherType = CipherType_Cvv_PlainText;
            }
        } else {
            cipherType = CipherType_Pan;
        }
        LogUtils.debug("cipherType :{}", cipherType);
        // The manual PAN padding is used for all three manual fields, including expiry date and
        // CVV.
        paddingConfiguration = p2peConfiguration.getManualPanPaddingConfiguration();
        byte[] cipherTextData = sredGetCipherData(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv, paddingConfiguration);
        // Null here covers both a native error code and an empty output, since sredGetCipherData
        // maps both to null.
        if (cipherTextData == null) {
            LogUtils.debug("=======processP2PEGetCardData encrypt error====");
            return null;
        }
        // Plaintext expiry and CVV results are kept out of this log line; only ciphertext is
        // printed here.
        if (cipherType != CipherType_Cvv_PlainText && cipherType != CipherType_ExpiredDate_PlainText) {
            LogUtils.debug("CipherText :{}", ByteUtils.byteArray2HexString(cipherTextData));
        }
        ManualInputInfoEntity manualInputInfoEntity = new ManualInputInfoEntity();


        // Plaintext comes back as ASCII bytes and is turned into a string directly. Ciphertext is
        // stored as hex, so a 4-byte ciphertext becomes 8 hex characters.
        if (entryModeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
            if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(cipherTextData));
            } else {
                manualInputInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(cipherTextData));
            }
            return manualInputInfoEntity;
        } else if (entryModeEnum == P2PEManualEntryTypeEnum.CVV) {
            if (p2peConfiguration.getCvvMode() == P2PECvvMode.PLAINTEXT_MODE) {
                manualInputInfoEntity.setCvv(ByteUtils.asciiByteArray2String(cipherTextData));
            } else {
                manualInputInfoEntity.setCvv(ByteUtils.byteArray2HexString(cipherTextData));
            }
            return manualInputInfoEntity;
        }
        // The PAN ciphertext is stored before the masked PAN is read, but a failed mask read still
        // discards the whole result and returns null.
        manualInputInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherTextData));
        LogUtils.debug("=======Start get Mask PAN=======");
        // The mask is requested with only the two configured lengths; no card data is passed in
        // from this side.
        cipherTextData = sredGetMaskPan(p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
        if (cipherTextData == null) {
            LogUtils.debug("Mask PAN error");
            return null;
        } else {
            manualInputInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(cipherTextData));
            LogUtils.debug("setMaskCardNo:{}", ByteUtils.asciiByteArray2String(cipherTextData));
        }
        return manualInputInfoEntity;
    }

    /**
     * Card-read overload: builds a CardInfoEntity from data the native layer holds for the current
     * card. It reads the masked PAN, then the PAN ciphertext, then (except for manual entry)
     * tracks 1, 2 and 3 and the expiry date. The masked PAN, PAN and track 2 are required, and a
     * failure in any of them returns null. Track 1, track 3 and the expiry date are set only when
     * their read succeeds. The key, algorithm, request mode, cipher mode and IV setup repeats the
     * manual overload step for step.
     */
    public static CardInfoEntity processP2PEGetCardData(P2PECardEntryModeEnum entryModeEnum, byte[] dataEncryptionRules) {

        if (!isUseP2PE) {
            LogUtils.debug("=======processP2PEGetCardData not use P2PE====");
            return null;
        }
        if(p2peConfiguration == null) {
            LogUtils.debug("=======processP2PEGetCardData p2peConfiguration is null====");
            return null;
        }
        int aes_dukpt_mode = 0;
        int keyType = 0;
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte algotrithm = 0;
        int requestMode = 0;
        int cipher_mode = 0;
        byte[] iv;
        int cipherType = 0;
        P2PEPaddingConfiguration paddingConfiguration = null;
        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", requestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());
        aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        // Same DUKPT split as the manual overload: keyIndex 9 gives group 0, slot 9, and keyIndex
        // 10 gives group 1, slot 0.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            }else{
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        }else{
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (keyBean == null){
                LogUtils.error("P2PE","key not exist");
                return null;
            }
            realKeyIndex = keyBean.getTekRealIndex();
        }
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256){
            algotrithm = 1;
        }else{
            algotrithm = 0;
        }
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE){
                    requestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE){
                    requestMode = 7;
                }
            }else{
                requestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        // The IV default follows the same rule as the manual overload: 16 bytes for AES types, 8
        // bytes for the others.
        if (p2peConfiguration.getIv() == null){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256){
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            }else{
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        }else{
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", requestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));

        CardInfoEntity cardInfoEntity = new CardInfoEntity();

        LogUtils.debug("=======Start get Mask PAN=======");
        // The masked PAN is read first, so a card whose mask cannot be produced returns null
        // before any ciphertext is requested.
        byte[] cipherTextData = sredGetMaskPan(p2peConfiguration.getPreLenPanMask(), p2peConfiguration.getSufLenPanMask());
        if (cipherTextData == null) {
            LogUtils.debug("Mask PAN error");
            return null;
        } else {
            cardInfoEntity.setMaskCardNo(ByteUtils.asciiByteArray2String(cipherTextData));
            LogUtils.debug("setMaskCardNo:{}", ByteUtils.asciiByteArray2String(cipherTextData));
        }

        LogUtils.debug("=======Start get PAN CipherText=======");
        cipherType = CipherType_Pan;
        // Swiped cards use the MSR PAN padding and manual entries use the manual PAN padding. The
        // choice is made by comparing entryModeEnum with MODE_MANUAL only.
        paddingConfiguration = p2peConfiguration.getMSRPanPaddingConfiguration();
        if (entryModeEnum == P2PECardEntryModeEnum.MODE_MANUAL){
            paddingConfiguration = p2peConfiguration.getManualPanPaddingConfiguration();
        }
        cipherTextData = sredGetCipherData(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv, paddingConfiguration);
        // PAN ciphertext shorter than 8 bytes counts as a failure, just like a null read. An
        // 8-byte result passes and is stored as 16 hex characters.
        if (cipherTextData == null || cipherTextData.length < 8) {
            return null;
        } else {
            cardInfoEntity.setCardNo(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText PAN setCardNo:{}", ByteUtils.byteArray2HexString(cipherTextData));
            // Manual entry stops after the PAN with no card slot set, so tracks and the expiry
            // date are never read for it.
            if (entryModeEnum.equals(P2PECardEntryModeEnum.MODE_MANUAL)) {
                LogUtils.debug("=======MODE_MANUAL_STANDARD=======");
                cardInfoEntity.setCardExistslot(null);
                return cardInfoEntity;
            }
        }

        cipherType = CipherType_Track1;
        LogUtils.debug("=======Start get Track 1 CipherText=======");
        // Each track read uses its own MSR padding block, and a null block makes sredGetCipherData
        // use its defaults.
        cipherTextData = sredGetCipherData(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv, p2peConfiguration.getMSRTrack1PaddingConfiguration());
        // Track 1 is optional
        if (cipherTextData != null) {
            cardInfoEntity.setTk1(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track1 setTk1:{}", ByteUtils.byteArray2HexString(cipherTextData));
        }

        LogUtils.debug("=======Start get Track2 CipherText=======");
        cipherType = CipherType_Track2;
        cipherTextData = sredGetCipherData(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv, p2peConfiguration.getMSRTrack2PaddingConfiguration());
        // Track 2 is required, with the same 8-byte minimum as the PAN. Failing here discards the
        // masked PAN, PAN and track 1 already read.
        if (cipherTextData == null || cipherTextData.length < 8) {
            return null;
        } else {
            cardInfoEntity.setTk2(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track2 setTk2:{}", ByteUtils.byteArray2HexString(cipherTextData));
        }

        cipherType = CipherType_Track3;
        LogUtils.debug("=======Start get Track 3 CipherText=======");
        cipherTextData = sredGetCipherData(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv, p2peConfiguration.getMSRTrack3PaddingConfiguration());
        // Track 3 is optional
        if (cipherTextData != null) {
            cardInfoEntity.setTk3(ByteUtils.byteArray2HexString(cipherTextData));
            LogUtils.debug("CipherText Track3 setTk3:{}", ByteUtils.byteArray2HexString(cipherTextData));
        }

        // The expiry-date read type follows the configured mode as in the manual overload, but
        // uses the MSR expiry-date padding block instead of the manual PAN padding.
        if (p2peConfiguration.getExpiredDateMode() == P2PEExpiredDateMode.CIPHERTEXT_MODE) {
            cipherType = CipherType_ExpiredDate_CipherText;
        } else {
            cipherType = CipherType_ExpiredDate_PlainText;
        }

        LogUtils.debug("=======Start get ExpiredDate CipherText=======");
        cipherTextData = sredGetCipherData(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv, p2peConfiguration.getMSRExpiredDatePaddingConfiguration());
        // A failed expiry read leaves the date unset but does not fail the card.
        if (cipherTextData != null) {
            if (cipherType == CipherType_ExpiredDate_CipherText){
                cardInfoEntity.setExpiredDate(ByteUtils.byteArray2HexString(cipherTextData));
            }else{
                cardInfoEntity.setExpiredDate(ByteUtils.asciiByteArray2String(cipherTextData));
            }

            LogUtils.debug("CipherText ExpiredDate setExpiredDate:{}", ByteUtils.byteArray2HexString(cipherTextData));
        }
        // Every non-manual entry mode that reaches this point is marked as a swiped, non-chip
        // card.
        cardInfoEntity.setCardExistslot(CardSlotTypeEnum.SWIPE);
        cardInfoEntity.setICC(false);
        cardInfoEntity.setInCardBin(false);
        return cardInfoEntity;

    }

    /**
     * Encrypts caller-defined data rules through the native transArmor read instead of a fixed
     * field type. The rule bytes and their length, plus the entity's own padding mode ordinal and
     * character, take the place of the cipher type and the configured padding blocks. Key,
     * algorithm, request mode, cipher mode and IV are derived from the shared configuration as in
     * the card readers. It returns null when P2PE is off, there is no configuration, the entity or
     * its rules are null, the key is missing, or the native call fails or writes nothing.
     */
    public static byte[] sredGetCustomizedCipherText(P2PECustomizedEncryptionEntity p2PECustomizedEncryptionEntity) {
        if (!isUseP2PE) return null;
        if(p2peConfiguration == null) return null;
        if (p2PECustomizedEncryptionEntity == null) return null;
        if (p2PECustomizedEncryptionEntity.getDataEncryptionRules() == null) return null;
        int aes_dukpt_mode = 0;
        int keyType = 0;
        int groupIdx = 1;
        int realKeyIndex = 0;
        byte algotrithm = 0;
        int requestMode = 0;
        int cipher_mode = 0;
        byte[] iv;
        // Out-parameters for the native call: outLen[0] receives the result length, and outData is
        // a fixed 1024-byte buffer.
        int[] outLen = new int[1];
        byte[] outData = new byte[1024];
        LogUtils.debug("algTypeEnum :{}", p2peConfiguration.getAlgTypeEnum());
        LogUtils.debug("keySchemeModeEnum :{}", p2peConfiguration.getKeySchemeModeEnum());
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("requestMode :{}", requestMode);
        LogUtils.debug("getDukptKeyModeEnum :{}", p2peConfiguration.getDukptKeyModeEnum());
        LogUtils.debug("getCalcModeEnum :{}", p2peConfiguration.getCalcModeEnum());
        LogUtils.debug("expiredDateMode :{}", p2peConfiguration.getExpiredDateMode());
        LogUtils.debug("preLenPanMask :{}", p2peConfiguration.getPreLenPanMask());
        LogUtils.debug("sufLenPanMask :{}", p2peConfiguration.getSufLenPanMask());
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(p2peConfiguration.getIv()));
        LogUtils.debug("getKeyIndex :{}", p2peConfiguration.getKeyIndex());
        LogUtils.debug("getExpiredDateMode:{}", p2peConfiguration.getExpiredDateMode());
        aes_dukpt_mode = (byte) p2peConfiguration.getAlgTypeEnum().ordinal();
        keyType = p2peConfiguration.getKeySchemeModeEnum().ordinal();
        // The DUKPT group split and the non-DUKPT database lookup run again on every call; no slot
        // is kept between calls.
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getKeyIndex() < 10){
                groupIdx = 0;
                realKeyIndex = p2peConfiguration.getKeyIndex();
            }else{
                groupIdx = 1;
                realKeyIndex = p2peConfiguration.getKeyIndex() - 10;
            }
        }else{
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(p2peConfiguration.getKeyIndex());
            dbUtils.close();
            if (keyBean == null){
                LogUtils.error("P2PE","key not exist");
                return null;
            }
            realKeyIndex = keyBean.getTekRealIndex();
        }
        if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256){
            algotrithm = 1;
        }else{
            algotrithm = 0;
        }
        if (p2peConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE){
                    requestMode = 5;
                } else if (p2peConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE){
                    requestMode = 7;
                }
            }else{
                requestMode = (byte) p2peConfiguration.getDukptKeyModeEnum().ordinal();
            }
        }
        cipher_mode = p2peConfiguration.getCalcModeEnum().ordinal();
        if (p2peConfiguration.getIv() == null){
            if (p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192 ||
                    p2peConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256){
                iv = ByteUtils.hexString2ByteArray("00000000000000000000000000000000");
            }else{
                iv = ByteUtils.hexString2ByteArray("0000000000000000");
            }
        }else{
            iv = p2peConfiguration.getIv();
        }

        LogUtils.debug("=======Common Parameter=======");
        LogUtils.debug("aes_dukpt_mode :{}", aes_dukpt_mode);
        LogUtils.debug("keyType :{}", keyType);
        LogUtils.debug("groupIdx :{}", groupIdx);
        LogUtils.debug("realKeyIndex :{}", realKeyIndex);
        LogUtils.debug("algotrithm :{}", algotrithm);
        LogUtils.debug("dukptRequestMode :{}", requestMode);
        LogUtils.debug("cipher_mode :{}", cipher_mode);
        LogUtils.debug("iv :{}", ByteUtils.byteArray2HexString(iv));
        LogUtils.debug("EncryptionRules :{}", ByteUtils.byteArray2HexString(p2PECustomizedEncryptionEntity.getDataEncryptionRules()));
        LogUtils.debug("=======Start sredGetCustomizedCipherText=======");
        int ret = Ddi.ddi_security_sred_read_cipher_transArmor(aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv,
                p2PECustomizedEncryptionEntity.getDataEncryptionRules().length, p2PECustomizedEncryptionEntity.getDataEncryptionRules(), p2PECustomizedEncryptionEntity.getEncryptPaddingModeEnum().ordinal(), p2PECustomizedEncryptionEntity.getEncryptPaddingCharacter(), outLen, outData);
        LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);
        // Only the first outLen[0] bytes are copied out of the buffer, so a 20-byte result gives a
        // 20-byte array. This native call is not inside a try block, so an exception it throws
        // reaches the caller, unlike in sredGetCipherData.
        if (ret == 0 && outLen[0] > 0) {
            LogUtils.debug("p_outlen[0] :{}", outLen[0]);
            LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(outData));
            byte[] cipherTextData = new byte[outLen[0]];
            System.arraycopy(outData, 0, cipherTextData, 0, outLen[0]);
            LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(cipherTextData));
            return cipherTextData;
        }
        return null;
    }

    /**
     * Reads one field from the native layer as ciphertext or plaintext, chosen by cipherType. The
     * read can add optional data on the left and right and apply a padding mode and character. It
     * returns a new array trimmed to the reported length. It returns null when the native call
     * returns non-zero, reports a length of 0 or below, or throws an Exception.
     */
    static byte[] sredGetCipherData(int cipherType, int aes_dukpt_mode, int keyType, int groupIdx, int realKeyIndex, int algotrithm, int requestMode,
                                    int cipher_mode, byte[] iv, P2PEPaddingConfiguration p2PEPaddingConfiguration) {
        int leftAppendDataLen = 0;
        byte[] leftAppendData = null;
        int rightAppendDataLen = 0;
        byte[] rightAppendData = null;
        // Defaults used when no padding block is given: no append data on either side, padding
        // mode 1 and padding character 0. These raw numbers are sent as they are, whereas a block
        // supplies an enum ordinal.
        int encryptPaddingMode = 1;
        byte encryptPaddingCharacter = 0;
        int[] outLen = new int[1];
        byte[] outData = new byte[1024];
        try {

            if (p2PEPaddingConfiguration != null) {
                leftAppendDataLen = p2PEPaddingConfiguration.getLeftAppendDataLen();
                // Append data is fetched only for a positive length, so a length of 0 sends null
                // data even if the block holds bytes.
                if (leftAppendDataLen > 0) {
                    leftAppendData = p2PEPaddingConfiguration.getLeftAppendData();
                }

                rightAppendDataLen = p2PEPaddingConfiguration.getRightAppendDataLen();
                if (rightAppendDataLen > 0) {
                    rightAppendData = p2PEPaddingConfiguration.getRightAppendData();
                }

                // The padding mode is the raw ordinal of the enum, so the enum's constant order
                // must match the native numbering.
                encryptPaddingMode = p2PEPaddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                encryptPaddingCharacter = p2PEPaddingConfiguration.getEncryptPaddingCharacter();
            }

            LogUtils.debug("======Cipher Parameter{}=======");
            LogUtils.debug("leftAppendDataLen :{}", leftAppendDataLen);
            LogUtils.debug("leftAppendData :{}", ByteUtils.byteArray2HexString(leftAppendData));
            LogUtils.debug("rightAppendDataLen :{}", rightAppendDataLen);
            LogUtils.debug("rightAppendData :{}", ByteUtils.byteArray2HexString(rightAppendData));
            LogUtils.debug("encryptPaddingMode :{}", encryptPaddingMode);
            LogUtils.debug("encryptPaddingCharacter :{}", encryptPaddingCharacter);
            LogUtils.debug("=======Start get CipherText=======");

            int ret = Ddi.ddi_security_sred_read_cipher(cipherType, aes_dukpt_mode, keyType, groupIdx, realKeyIndex, algotrithm, requestMode, cipher_mode, iv,
                    leftAppendDataLen, leftAppendData, rightAppendDataLen, rightAppendData, encryptPaddingMode, encryptPaddingCharacter, outLen, outData);
            LogUtils.debug("ddi_security_sred_read_cipher ret :{}", ret);
            // Only outLen[0] bytes of the 1024-byte buffer are copied. For example, an outLen of
            // 16 gives a 16-byte array, and the rest of the buffer is dropped.
            if (ret == 0 && outLen[0] > 0) {
                LogUtils.debug("p_outlen[0] :{}", outLen[0]);
                LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(outData));

                byte[] cipherTextData = new byte[outLen[0]];
                System.arraycopy(outData, 0, cipherTextData, 0, outLen[0]);
                LogUtils.debug("CipherText{}", ByteUtils.byteArray2HexString(cipherTextData));
                return cipherTextData;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the native layer for the masked PAN of the card it holds, passing the configured prefix
     * and suffix lengths. Output goes into a 128-byte buffer. A native error or a reported length
     * under 13 gives null, and Exceptions and Errors from the native call are caught and also give
     * null.
     */
    static byte[] sredGetMaskPan(int preLenPanMask, int sufLenPanMask) {
        int[] outLen = new int[1];
        byte[] outData = new byte[128];

        try {
            int ret = Ddi.ddi_security_sred_pan_mask(preLenPanMask, sufLenPanMask, outLen, outData);
            // Anything shorter than 13 bytes is rejected, so a 12-byte result counts as a failure
            // even when ret is 0. An accepted result is copied into an array of exactly outLen[0]
            // bytes.
            if (ret == 0 && outLen[0] >= 13) {
                LogUtils.debug("p_outlen[0] :{}", outLen[0]);
                LogUtils.debug("p_outdata:{}", ByteUtils.byteArray2HexString(outData));

                byte[] MaskPan = new byte[outLen[0]];
                System.arraycopy(outData, 0, MaskPan, 0, outLen[0]);
                LogUtils.debug("Mask Pan{}", ByteUtils.byteArray2HexString(MaskPan));
                return MaskPan;
            }
            return null;
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return null;
    }


    static byte[] sredGetExpiredDate() {

        return null;
    }


}
