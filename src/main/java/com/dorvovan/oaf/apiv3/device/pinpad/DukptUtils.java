/*
 * Drives the terminal's DUKPT key store through native calls on GeneralDdi and Ddi: key injection,
 * KSN read and increment, data encryption and decryption, PIN block and MAC calculation, and key
 * deletion. Most methods share one shape: choose a DES or AES algorithm type from the key type,
 * split a flat key index into a group and a slot, open a DUKPT session with a mode value, make one
 * native call, then close with the same mode. The methods keep no shared mutable state, only
 * static constants. A native status of 0 means success; methods returning arrays turn any other
 * status into null.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

import java.util.Arrays;

/**
 * Has only static members, and the methods have package access, so callers sit in the same
 * package.
 */
public class DukptUtils {
    /**
     * Mode value given to open, inject, KSN read, KSN increment and close. Those calls do not take
     * the key type as their mode.
     */
    private static final byte X98                                               = 0x00;
    /**
     * Zero code used in several roles: the ECB calculation mode, the PIN algorithm argument, and
     * the ECB branch of the mode in dukptDecrypt.
     */
    private static final byte ECB1                                              = 0x00;
    private static final int ECB2                                               = 0x01;
    private static final int ECB3                                               = 0x02;
    /**
     * MAC algorithm codes chosen in dukptCalculateMac. Any MAC mode other than X919, CBC or
     * AES_CMAC falls to the ECB code.
     */
    private static final int X9_19                                              = 0x05;
    private static final int CBC                                                = 0x04;
    private static final int ECB                                                = 0x03;
    private static final int IPEK_TYPE                                          = 0x01;
    private static final int BDK_TYPE                                           = 0x02;
    private static final int OTHER_PIN                                          = 0x01;
    /**
     * Calculation mode sent for every cipher mode except ECB. A null cipher mode also gets CBC.
     */
    private static final int DUKPT_CALC_MODE_CBC                                = 0x01;
    private static final byte DUKPT_CALC_MODE_ECB                               = 0x00;
    /**
     * DES direction codes. REQUEST maps to 0, and any other key mode, null included, maps to 1.
     */
    private static final int DES_REQUEST_MODE                                   = 0x00;
    private static final int DES_RESPONSE_MODE                                  = 0x01;
    private static final int DES_DUKPT_KSN_LEN                                  = 10;
    /**
     * In dukptKeyInject, a 12-byte KSN with an AES key type selects the normal AES algorithm type,
     * and any other length selects compatibility. The KSN read, increment and crypto methods
     * always use the normal type for AES.
     */
    private static final int AES_DUKPT_NORMAL_KSN_LEN                           = 12;
    private static final int AES_DUKPT_COMPATIBILITY_KSN_LEN                    = 10;
    private static final int AES_DUKPT_MODE_KEY_TYPE_2TDEA                      = 0;
    private static final int AES_DUKPT_MODE_KEY_TYPE_3TDEA                      = 1;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES128                     = 2;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES192                     = 3;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES256                     = 4;
    /**
     * Algorithm type codes passed as algtype. DES is used only for the 2TDEA and 3TDEA key types.
     */
    private static final int DUKPT_ALGTYPE_DES                                  = 0;
    private static final int DUKPT_ALGTYPE_AES_NORMAL                           = 1;
    private static final int DUKPT_ALGTYPE_AES_COMPATIBILITY                    = 2;
    /**
     * Tells the injector whether keyData is a base derivation key or an initial key.
     */
    private static final int DUKPT_ALGOID_TYPE_IPEK                             = 1;
    private static final int DUKPT_ALGOID_TYPE_BDK                              = 2;
    /**
     * AES key-usage codes sent in the request-mode slot. Data encryption and decryption use
     * DATA_ENC for REQUEST and DATA_BOTH for other modes. MAC uses the three MESS_AUTH codes.
     */
    private static final byte AES_USAGE_DATA_ENC                                = 0x05;
    private static final byte AES_USAGE_MESS_AUTH_GENER                         = 0x02;
    private static final byte AES_USAGE_MESS_AUTH_VERIF                         = 0x03;
    private static final byte AES_USAGE_MESS_AUTH_BOTH_WAYS                     = 0x04;
    private static final byte AES_USAGE_DATA_BOTH                               = 0x07;
    private static final int AES_CMAC                                           = 6;
    /**
     * PAN-type flags ORed into the PIN mode word. The 8-digit flag is zero, so it adds no bits.
     */
    private static final int DUKPT_MODE_CARD_TYPE_PAN_8                         = 0x00000000;// Primary account number (8)
    private static final int DUKPT_MODE_CARD_TYPE_PAN_6                         = 0x40000000;// Primary account number (6)

    /**
     * PIN block format flags occupy bits 8 to 10, so ORing one of them with a PAN flag keeps both
     * readable. For example, format 3 with the all-PAN flag gives 0x80000300.
     */
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK0                            = 0x00000000; //Pinblock format type ISO9564.0
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK1                            = 0x00000100; //Pinblock format type ISO9564.1
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK2                            = 0x00000200; //Pinblock format type ISO9564.2
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK3                            = 0x00000300; //Pinblock format type ISO9564.3
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK4                            = 0x00000400; //Pinblock format type ISO9564.4
    /**
     * As an int this is Integer.MIN_VALUE, so the composed mode word turns negative when this flag
     * is set.
     */
    static final int DUKPT_MODE_CARD_TYPE_PAN_ALL                               = 0x80000000; //Primary account number (all)


    /**
     * Takes group and slot directly, unlike the other methods, which split a flat index. The key
     * type picks the algorithm type: 2TDEA and 3TDEA give DES, and AES types are chosen by KSN
     * length. For example, AES128 with a 10-byte KSN gives compatibility, and with a 12-byte KSN
     * gives normal. keyDataLen and the KSN length are narrowed to bytes. A null ksn throws on both
     * paths because ksn.length is read. Returns the native status.
     */
    static int dukptKeyInject(int groupId, int keyId, DukptKeyTypeEnum dukptKeyTypeEnum,
                                     byte[] keyData, int keyDataLen, byte[] ksn, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        LogUtils.debug("AES dukpt key inject");
        int ret = -1;
        int algtype;
        // The enum value is cut to its low byte for the key-attribute field.
        byte keyattr_keyType = (byte) generateKeyTypeEnum.getValue();
        int mode = X98;
        // Anything other than BDK, including null, is injected as an initial key.
        byte keyattr_algoid = (byte) (dukptKeyTypeEnum == DukptKeyTypeEnum.BDK ? DUKPT_ALGOID_TYPE_BDK : DUKPT_ALGOID_TYPE_IPEK);
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        } else {
            if (ksn.length == AES_DUKPT_NORMAL_KSN_LEN) {
                algtype = DUKPT_ALGTYPE_AES_NORMAL;
            } else {
                algtype = DUKPT_ALGTYPE_AES_COMPATIBILITY;
            }
        }
        // Inject must run inside an open session, and close follows even when the status is
        // non-zero.
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} algoid:{} keytype:{}",
                mode, algtype, groupId, keyId, keyattr_algoid, keyattr_keyType);
        ret = GeneralDdi.ddi_dukpt_inject_key(mode, algtype, (byte) groupId, (byte) keyId, keyattr_algoid,
                keyattr_keyType, (byte)keyDataLen,
                (byte) ksn.length, keyData, ksn);
        GeneralDdi.ddi_dukpt_close(mode);
        return ret;
    }

    /**
     * Asks the native layer to advance the stored KSN of one key. Flat indices 0 to 9 map to group
     * 0 with the same slot; 10 and above map to group 1 with index minus 10. For example, 13
     * becomes group 1, slot 3. AES key types always use the normal algorithm type here. Any
     * exception, a missing native method, or a missing native library is printed and the method
     * returns -1.
     */
    static int dukptKsnIncrease(int mKeyIdx, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int ret = -1;
        byte keyIdx;
        byte groupIdx;
        int algtype;
        int mode = X98;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }
        try {
            if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
                algtype = DUKPT_ALGTYPE_DES;
            } else {
                algtype = DUKPT_ALGTYPE_AES_NORMAL;
            }
            GeneralDdi.ddi_dukpt_open(mode);
            // The finally makes close follow a successful open even if the increment throws.
            try {
                ret = GeneralDdi.ddi_dukpt_add_ksn(mode, algtype, groupIdx, keyIdx, 1);
            } finally {
                GeneralDdi.ddi_dukpt_close(mode);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the current KSN of a key, using the same group and slot split as dukptKsnIncrease.
     * Returns null on a non-zero status. Unlike the increment, this method catches nothing, so
     * native errors reach the caller.
     */
    static byte[] dukptCurrentKsn(int mKeyIdx, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int keyIdx;
        int groupIdx;
        int mode = X98;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = mKeyIdx - 10;
        }
        // Sixteen bytes leave room for both the 10-byte and the 12-byte KSN forms.
        byte[] ksn = new byte[16];
        int[] ksnLen = new int[1];
        int algType;
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algType = DUKPT_ALGTYPE_DES;
        } else {
            algType = DUKPT_ALGTYPE_AES_NORMAL;
        }
        GeneralDdi.ddi_dukpt_open(mode);
        int ret = GeneralDdi.ddi_dukpt_get_ksn(mode, algType, (byte) groupIdx, (byte) keyIdx, ksnLen, ksn);
        LogUtils.debug("ddi_dukpt_get_ksn result:{} ksnLen:{}", ret, ksnLen[0]);
        GeneralDdi.ddi_dukpt_close(mode);
        if (ret == 0) {
            // Trims to the reported length. For example, a reported 10 returns the first 10 bytes.
            // A negative length makes copyOfRange throw.
            return Arrays.copyOfRange(ksn, 0, ksnLen[0]);
        } else {
            return null;
        }
    }

    /**
     * Encrypts data with the key at the flat index. Unlike the KSN calls, the session mode is the
     * key-type value. Input is zero-padded to a multiple of 16 for DES keys as well as AES keys.
     * The whole padded buffer is returned whatever outLen reports, or null on a non-zero status. A
     * dataLen larger than data.length throws in arraycopy.
     */
    static byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum mKeyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int mode = generateKeyTypeEnum.getValue();
        byte requestMode;
        int algtype;
        byte groupIdx;
        byte keyIdx;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }
        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(iv));
        // Only ECB turns CBC off. Null or any other mode encrypts in CBC.
        boolean isCbc = !DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum);
        // Rounds up to a 16-byte multiple. For example, 20 gives (20+15)/16*16 = 32, so bytes 20
        // to 31 stay zero. 16 stays 16, and 0 gives empty arrays.
        byte[] cipher = new byte[(dataLen + 15) / 16 * 16];
        byte[] srcData = new byte[(dataLen + 15) / 16 * 16];
        int[] outLen = new int[1];
        System.arraycopy(data, 0, srcData, 0, dataLen);
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            requestMode = (byte) (DukptKeyModeEnum.REQUEST.equals(mKeyMode) ? DES_REQUEST_MODE : DES_RESPONSE_MODE);
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
            requestMode = (DukptKeyModeEnum.REQUEST.equals(mKeyMode) ? AES_USAGE_DATA_ENC : AES_USAGE_DATA_BOTH);
        }
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}",
                mode, algtype, groupIdx, keyIdx, requestMode, (byte) (isCbc ? DUKPT_CALC_MODE_CBC : ECB1));
        // Sends the padded length, not dataLen, so the native layer always sees whole blocks.
        int ret = GeneralDdi.ddi_dukpt_calculate_data(mode, algtype, groupIdx, keyIdx, requestMode,
                (byte) (isCbc ? DUKPT_CALC_MODE_CBC : ECB1), iv, srcData.length, srcData, outLen, cipher);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", ret, outLen[0]);
        if (ret == 0) {
            return cipher;
        } else {
            return null;
        }
    }


    /**
     * Here the mode is 1 for any cipher mode other than ECB and 0 for ECB. The same value is used
     * for open, close and the decrypt call's calculation-mode byte. The native decrypt receives no
     * key type or algorithm type. The key type only decides the request mode and the padding
     * block: 8 bytes for DES and 16 for AES. For example, dataLen 20 gives 24 for DES and 32 for
     * AES. Returns the padded plaintext buffer, or null on a non-zero status.
     */
    static byte[] dukptDecrypt(int mKeyIdx, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum keyMode, byte[] data, int dataLen, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int algtype;
        byte request_mode;
        int mode = !DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum) ? DUKPT_CALC_MODE_CBC : ECB1;
        byte[] plain;
        byte[] srcData;
        byte keyIdx;
        byte groupIdx;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }
        LogUtils.debug("dukptDecrypt iv:{}", ByteUtils.byteArray2HexString(iv));
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            request_mode = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? DES_REQUEST_MODE : DES_RESPONSE_MODE);
            plain = new byte[(dataLen + 7) / 8 * 8];
            srcData = new byte[(dataLen + 7) / 8 * 8];
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
            request_mode = (DukptKeyModeEnum.REQUEST.equals(keyMode) ? AES_USAGE_DATA_ENC : AES_USAGE_DATA_BOTH);
            plain = new byte[(dataLen + 15) / 16 * 16];
            srcData = new byte[(dataLen + 15) / 16 * 16];
        }
        // Bytes past dataLen stay zero, so the native layer decrypts whole blocks.
        System.arraycopy(data, 0, srcData, 0, dataLen);
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{}",
                mode, algtype, groupIdx, keyIdx, request_mode);
        int ret = GeneralDdi.ddi_dukpt_decrypt(groupIdx, keyIdx, (byte) mode, iv, request_mode, srcData, srcData.length, plain);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_decrypt result:{}", ret);
        if (ret == 0) {
            return plain;
        } else {
            return null;
        }
    }

    /**
     * Decrypts through ddi_dukpt_decrypt2 with the same argument set as dukptEncrypt: key-type
     * mode, algorithm type, usage code, CBC/ECB byte and 16-byte zero padding. The result fills
     * the buffer named cipher. Note that the cipher mode comes before the key mode here, the
     * reverse of dukptEncrypt's parameter order.
     */
    static byte[] dukptDecrypt2(int mKeyIdx, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum mKeyMode, byte[] data, int dataLen, byte[] iv, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        int mode = generateKeyTypeEnum.getValue();
        byte requestMode;
        int algtype;
        byte groupIdx;
        byte keyIdx;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }
        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(iv));
        boolean isCbc = !DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum);
        byte[] cipher = new byte[(dataLen + 15) / 16 * 16];
        byte[] srcData = new byte[(dataLen + 15) / 16 * 16];
        int[] outLen = new int[1];
        System.arraycopy(data, 0, srcData, 0, dataLen);
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            requestMode = (byte) (DukptKeyModeEnum.REQUEST.equals(mKeyMode) ? DES_REQUEST_MODE : DES_RESPONSE_MODE);
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
            requestMode = (DukptKeyModeEnum.REQUEST.equals(mKeyMode) ? AES_USAGE_DATA_ENC : AES_USAGE_DATA_BOTH);
        }
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} request_mode:{} calc_mode:{}",
                mode, algtype, groupIdx, keyIdx, requestMode, (byte) (isCbc ? DUKPT_CALC_MODE_CBC : ECB1));
        // Passes the padded length. The returned buffer keeps that length regardless of outLen.
        int ret = GeneralDdi.ddi_dukpt_decrypt2(mode, algtype, groupIdx, keyIdx, requestMode,
                (byte) (isCbc ? DUKPT_CALC_MODE_CBC : ECB1), iv, srcData.length, srcData, outLen, cipher);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", ret, outLen[0]);
        if (ret == 0) {
            return cipher;
        } else {
            return null;
        }
    }

    /**
     * Builds one mode word as the key-type value OR the PIN format flag OR the PAN flag. The
     * native layer writes the PIN block into the caller's pinBlock array, and the status is
     * returned. For example, an 8-byte PAN with ISO9564FMT3 gives key value | 0x300 | 0. A null
     * pan throws when its length is read.
     */
    static int dukptCalculatePin(int groupId, int keyId, PinAlgorithmModeEnum pinAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum dukptAlgorithmModeEnum, byte[] pan, byte[] pinBlock) {
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", pinAlgorithmModeEnum);
        int mode;
        int algtype;
        int panType = DUKPT_MODE_CARD_TYPE_PAN_8;
        int pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
        // A null format, or any constant without a case below, leaves format 0.
        if (pinAlgorithmModeEnum != null) {
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT1:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
                default:
                    break;
            }
        }
        // Only an 8-byte PAN gets the 8-digit flag. Every other length, including empty, sets the
        // all-PAN flag.
        if (pan.length == 8) {
            panType = DUKPT_MODE_CARD_TYPE_PAN_8;
        } else {
            panType = DUKPT_MODE_CARD_TYPE_PAN_ALL;
        }
        mode = generateKeyTypeEnum.getValue() | pinFormat | panType;
        int[] blockLen = new int[1];
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
        }
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}",
                mode, algtype, groupId, keyId, ECB1);
        LogUtils.debug("cardnolen:{} cardno:{}", pan.length, ByteUtils.byteArray2HexString(pan));
        GeneralDdi.ddi_dukpt_open(mode);
        // ECB1 fills the PIN algorithm argument. blockLen receives the native block length but is
        // only logged.
        int ret = GeneralDdi.ddi_dukpt_calculate_pinblock(mode, algtype, (byte) groupId, (byte) keyId, ECB1, pan.length, pan, blockLen, pinBlock);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret, blockLen[0]);
        return ret;
    }

    /**
     * Computes a PIN block without a PAN: length 0 and a null PAN are passed, and the PAN flag is
     * fixed at the zero 8-digit value. The mode word is composed as in dukptCalculatePin. This
     * call goes to Ddi instead of GeneralDdi, with no open or close around it. Exceptions and a
     * missing native method are printed and -1 is returned. An UnsatisfiedLinkError is not caught
     * here, so it propagates.
     */
    static int dukptCalculatePinP2PE(int groupId, int keyId, PinAlgorithmModeEnum pinAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum dukptAlgorithmModeEnum, byte[] pinBlock) {
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", pinAlgorithmModeEnum);
        int algtype;
        int panType = DUKPT_MODE_CARD_TYPE_PAN_8;
        int pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
        if (pinAlgorithmModeEnum != null) {
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT1:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    pinFormat = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
                default:
                    break;
            }
        }
        int mode = generateKeyTypeEnum.getValue() | pinFormat | panType;
        int[] blockLen = new int[1];
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
        }
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}",
                mode, algtype, groupId, keyId, ECB1);
        LogUtils.debug("==========SRED PINBLOCK==========");
        int ret = -1;
        try {
            ret = Ddi.ddi_dukpt_calculate_pinblock(mode, algtype, (byte) groupId, (byte) keyId, ECB1, 0, null, blockLen, pinBlock);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
        }
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret, blockLen[0]);
        return ret;
    }

    /**
     * Computes a MAC over all of data with no padding, unlike the crypto methods. The session mode
     * is the key-type value. The output buffer is 8 bytes for DES keys and 16 for AES keys.
     * Returns it on status 0, otherwise null. A null MAC mode throws at the switch.
     */
    static byte[] dukptCalculateMac(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, MacAlgorithmModeEnum macAlgorithmModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum) {
        LogUtils.debug("dukptCalculateMac mKeyIdx:{} keyMode:{} macMode:{} generateKeyTypeEnum:{}",
                mKeyIdx, keyMode, macAlgorithmModeEnum, generateKeyTypeEnum);
        byte request_mode;
        int algtype;
        byte[] mac;
        byte keyIdx;
        byte groupIdx;
        int mode = generateKeyTypeEnum.getValue();
        byte mac_algorithm;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = (byte) mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = (byte) (mKeyIdx - 10);
        }
        switch (macAlgorithmModeEnum) {
            case X919:
                mac_algorithm = X9_19;
                break;
            case CBC:
                mac_algorithm = CBC;
                break;
            case AES_CMAC:
                mac_algorithm = AES_CMAC;
                break;
            default:
                mac_algorithm = ECB;
                break;
        }
        if (generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA || generateKeyTypeEnum == DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_3TDEA) {
            algtype = DUKPT_ALGTYPE_DES;
            request_mode = (byte) (DukptKeyModeEnum.REQUEST.equals(keyMode) ? DES_REQUEST_MODE : DES_RESPONSE_MODE);
            // DES MAC size. The native call fills the buffer, and it is returned as is.
            mac = new byte[8];
        } else {
            algtype = DUKPT_ALGTYPE_AES_NORMAL;
            mac = new byte[16];
            // For AES the usage follows direction: REQUEST generates and RESPONSE verifies. Any
            // other value asks for both ways. A null keyMode throws here, while on the DES path
            // null falls to response mode.
            switch (keyMode) {
                case REQUEST:
                    request_mode = AES_USAGE_MESS_AUTH_GENER;
                    break;
                case RESPONSE:
                    request_mode = AES_USAGE_MESS_AUTH_VERIF;
                    break;
                default:
                    request_mode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
            }
        }
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} keyIdx:{} mac_algorithm:{} request_mode:{}",
                mode, algtype, keyIdx, mac_algorithm, request_mode);
        // Passes data.length, so a null data array throws before the native call.
        int ret = GeneralDdi.ddi_dukpt_calculate_mac(mode, algtype, groupIdx, keyIdx, mac_algorithm, request_mode, data.length, data, mac);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", ret);
        if (ret == 0) {
            return mac;
        } else {
            return null;
        }
    }

    /**
     * Deletes one DUKPT key, or all keys when isAllKeyDel is true, which sends mode 1 instead of 0
     * to both open and delete. The index is still split into group and slot in the delete-all
     * case. Any exception, missing method or missing library is logged with its stack, and -1 is
     * returned.
     */
    static int dukptDeleteKey(boolean isAllKeyDel, int mKeyIdx) {
        LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{} ", isAllKeyDel, mKeyIdx);
        int ret = -1;
        int keyidx;
        int groupidx;
        int mode = isAllKeyDel ? 0x01 : 0x00;
        if (mKeyIdx < 10) {
            groupidx = 0;
            keyidx = mKeyIdx;
        } else {
            groupidx = 1;
            keyidx = mKeyIdx - 10;
        }
        try {
            GeneralDdi.ddi_dukpt_open(mode);
            // The finally makes close follow open even when the delete call throws. The outer
            // catch then sets -1.
            try {
                ret = GeneralDdi.ddi_dukpt_delete_key(mode, (byte) groupidx, (byte) keyidx);
            } finally {
                GeneralDdi.ddi_dukpt_close(mode);
            }
            LogUtils.debug("ddi_dukpt_delete_key result:{}", ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
            ret = -1;
        }
        return ret;
    }


}
