/*
 * Wraps the platform's DUKPT native calls: injecting an initial key with its KSN, advancing and
 * reading the KSN, and using derived keys to encrypt data, build PIN blocks and compute MACs. Most
 * methods map a flat key index onto a group and slot, indexes below 10 going to group 0 and the
 * rest to group 1 at index minus 10, so index 13 becomes group 1, slot 3. Each method turns its
 * enum arguments into the mode bytes the native call expects and passes its caller's data through.
 * Results come back as the native status code, or as an output buffer that is null when the call
 * reports failure.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

/*  dukpt密钥注入接口*/
public class N5SDukptUtils {

    /**
     * PIN block format codes occupy bits 8 to 10 and are OR'd into the PIN calculation mode.
     */
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK0 = 0x00;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK1 = 0x100;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK2 = 0x200;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK3 = 0x300;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK4 = 0x400;

    /**
     * Card number handling sits in the top two bits of the mode; PAN_ALL sets bit 31, so the int
     * value is negative.
     */
    private static final int DUKPT_MODE_CARD_TYPE_PAN_8 = 0x0;
    private static final int DUKPT_MODE_CARD_TYPE_PAN_6 = 0x40000000;
    static final int DUKPT_MODE_CARD_TYPE_PAN_ALL = 0x80000000;
    private static final int DES_REQUEST_MODE = 0x0;
    private static final int DES_RESPONSE_MODE = 0x1;

    private static final int IPEK_TYPE = 1;
    private static final int BDK_TYPE = 2;
    private static final int DUKPT_ALGOID_TYPE_IPEK = 1;
    private static final int DUKPT_ALGOID_TYPE_BDK = 2;
    private static final int OTHER_PIN = 1; /** not ISO9564-1 */
    private static final int DUKPT_ALGTYPE_DES = 0x00;
    private static final int DUKPT_ALGTYPE_AES_NORMAL = 0x01;
    private static final int DUKPT_ALGTYPE_AES_COMPATIBILITY = 0x02;
    private static final byte DUKPT_CALC_MODE_ECB = 0x00;
    private static final int DUKPT_CALC_MODE_CBC = 0x01;
    private static final byte ECB1 = 0;
    private static final int ECB2 = 1;
    private static final int ECB3 = 2;
    private static final int CBC = 4;
    private static final int ECB = 3;
    private static final int X9_19 = 5;
    private static final byte X98 = 0;

    private static final byte AES_USAGE_MESS_AUTH_GENER = 0x02;
    private static final byte AES_USAGE_MESS_AUTH_VERIF = 0x03;
    private static final byte AES_USAGE_MESS_AUTH_BOTH_WAYS = 0x04;
    private static final byte AES_USAGE_DATA_ENC = 0x05;
    private static final byte AES_USAGE_DATA_BOTH = 0x07;

    private static final int AES_CMAC = 6;

    /**
     * KSN lengths in bytes; dukptCurrentKsn allocates the 12-byte AES normal length.
     */
    private static final int AES_DUKPT_NORMAL_KSN_LEN = 12;
    private static final int AES_DUKPT_COMPATIBILITY_KSN_LEN = 10;
    private static final int DES_DUKPT_KSN_LEN = 10;

    private static final int AES_DUKPT_MODE_KEY_TYPE_2TDEA = 0x00;
    private static final int AES_DUKPT_MODE_KEY_TYPE_3TDEA = 0x01;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES128 = 0x02;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES192 = 0x03;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES256 = 0x04;

    /**
     * BDK selects algorithm ID 2 and anything else ID 1; keyLen and the KSN length are narrowed to
     * byte, so both must fit in a byte, and initKsn must not be null. The native status is
     * returned unchanged.
     */
    static int dukptKeyInject(int groupId, int keyId,
            DukptKeyTypeEnum dukptKeyTypeEnum, byte[] keyData, int keyLen, byte[] initKsn,
            DukptAESGenerateKeyTypeEnum dukKeyTypeEnum) {
        LogUtils.debug("AES dukpt key inject");
        byte keyIndex = (byte) keyId;
        byte dukptGroupIndex = (byte) groupId;
        byte algorithmID = (byte) ((dukptKeyTypeEnum == DukptKeyTypeEnum.BDK)
                ? DUKPT_ALGOID_TYPE_BDK : DUKPT_ALGOID_TYPE_IPEK);
        int mode = DES_REQUEST_MODE;
        byte algType = DUKPT_ALGTYPE_AES_NORMAL;
        byte keyType = (byte) (dukKeyTypeEnum.getValue());

        int ret = Ddi.ddi_dukpt_inject_aes(mode, algType, dukptGroupIndex,
                keyIndex, algorithmID, keyType, keyData, (byte) keyLen, initKsn,
                (byte) initKsn.length);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} algoid:{} keytype:{}",
                mode, algType, dukptGroupIndex, keyIndex, algorithmID, keyType);
        LogUtils.debug("keyLen:{} ksnLen:{} ksn:{}", keyLen, initKsn.length,
                ByteUtils.byteArray2HexString(initKsn));
        return ret;
    }

    /**
     * Advances the KSN counter of the mapped slot by one; a missing native method is caught like
     * an exception, so the method then returns -1 instead of throwing.
     */
    static int dukptKsnIncrease(int mkeyIdx) {
        int mode = DES_REQUEST_MODE;
        byte algType = DUKPT_ALGTYPE_AES_NORMAL;
        int ret = -1;
        byte dukptGroupIndex = 0;
        byte dukptKeyIndex = 0;
        //索引10以下在第0组，其余在第1组
        if (mkeyIdx < 10) {
            dukptGroupIndex = 0;
            dukptKeyIndex = (byte) (mkeyIdx);
        } else {
            dukptGroupIndex = 1;
            dukptKeyIndex = (byte) (mkeyIdx - 10);
        }
        try {
            ret = Ddi.ddi_dukpt_add_ksncnt_aes(mode, algType, dukptGroupIndex, dukptKeyIndex,
                    (byte) 0x01);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the 12-byte buffer as filled on status 0, ignoring the length reported in len[0], or
     * null on any other status.
     */
    static byte[] dukptCurrentKsn(int mkeyIdx) {
        int mode = DES_REQUEST_MODE;
        byte algType = DUKPT_ALGTYPE_AES_NORMAL;
        int ret = -1;
        int dukptGroupIndex = 0;
        int dukptKeyIndex = 0;
        if (mkeyIdx < 10) {
            dukptGroupIndex = 0;
            dukptKeyIndex = (byte) (mkeyIdx);
        } else {
            dukptGroupIndex = 1;
            dukptKeyIndex = (byte) (mkeyIdx - 10);
        }
        byte[] ksn = new byte[AES_DUKPT_NORMAL_KSN_LEN];
        int[] len = new int[1];
        ret = Ddi.ddi_dukpt_getksn_aes(mode, algType, (byte) dukptGroupIndex,
                (byte) dukptKeyIndex, len, ksn);
        if (ret == 0) {
            return ksn;
        }
        return null;
    }

    static byte[] dukptEncrypt(int mkeyIdx, DukptKeyModeEnum dukptKeyModeEnum,
            byte[] data, int dataLen,
            DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] iv,
            DukptAESGenerateKeyTypeEnum genKeyType) {
        int mKeyType = genKeyType.getValue();
        byte dukptGroupIndex = 0;
        byte dukptKeyIndex = 0;
        if (mkeyIdx < 10) {
            dukptGroupIndex = 0;
            dukptKeyIndex = (byte) (mkeyIdx);
        } else {
            dukptGroupIndex = 1;
            dukptKeyIndex = (byte) (mkeyIdx - 10);
        }
        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(iv));
        // REQUEST selects data-encryption usage; any other value, including null, selects usage in
        // both directions.
        byte mode = ((DukptKeyModeEnum.REQUEST.equals(dukptKeyModeEnum))
                ? AES_USAGE_DATA_ENC : AES_USAGE_DATA_BOTH);
        // ECB gives variant 0; every other mode, including null, gives 1.
        int dataVariant = DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum) ? 0 : 1;
        // Input is zero-padded up to whole 16-byte blocks, e.g. dataLen 20 gives 32 bytes, 16
        // gives 16 and 0 gives an empty block; data must hold at least dataLen bytes.
        byte[] data_out = new byte[(dataLen + 15) / 16 * 16];

        byte[] data_in = new byte[(dataLen + 15) / 16 * 16];
        System.arraycopy(data, 0, data_in, 0, dataLen);

        int ret = Ddi.ddi_dukpt_encrypt_aes(mKeyType, dukptGroupIndex,
                dukptKeyIndex, (byte) dataVariant, iv, mode, data_in,
                data_in.length, data_out);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", ret);
        if (ret == 0) {
            return data_out;
        }
        return null;
    }

    /**
     * 计算pinblock
     * @param gruopIdx 组索引
     * @param mKeyIdex 密钥索引
     * @param pinAlgorithmModeEnum pinblock格式
     * @param generateKeyTypeEnum 密钥类型
     * @param algModeEnum dukpt算法
     * @param pan 卡号
     * @param pinBlock 输出的pinblock
     * @return 结果 0 成功
     */
    static int dukptCalculatePin(int gruopIdx, int mKeyIdex, PinAlgorithmModeEnum pinAlgorithmModeEnum,
            DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptAlgorithmModeEnum algModeEnum,
            byte[] pan, byte[] pinBlock) {
        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}", pinAlgorithmModeEnum);
        int pinType = 0;
        if (pinAlgorithmModeEnum != null) {
            // A null format leaves pinType 0, the same bits as format 0, and the default branch
            // maps unlisted values to format 0 too.
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT0:
                default:
                    pinType = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;
                    break;
                case ISO9564FMT1:
                    pinType = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    pinType = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    pinType = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    pinType = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
            }
        }
        /** request dukpt key to calculate pin block */
        int mode = (pan.length == 8) ?
                (pinType | DUKPT_MODE_CARD_TYPE_PAN_8
                        | generateKeyTypeEnum.getValue())
                : (pinType | DUKPT_MODE_CARD_TYPE_PAN_ALL
                        | generateKeyTypeEnum.getValue());

        int[] pinBlockLen = new int[1];
        // DES unless the algorithm mode is AES.
        int algType = ((algModeEnum == DukptAlgorithmModeEnum.AES)
                ? DUKPT_ALGTYPE_AES_NORMAL : DUKPT_ALGTYPE_DES);
        // mode ORs the format bits, the card bits (PAN_8 is 0 for an 8-byte PAN, otherwise
        // PAN_ALL) and the key type value, e.g. format 1 with a 12-byte PAN gives 0x80000100 with
        // the key type bits; the same mode opens and closes the session.
        GeneralDdi.ddi_dukpt_open(mode);
        byte keyIndex = (byte) mKeyIdex;
        byte dukptGroupIndex = (byte) gruopIdx;
        byte pin_algorithm = 0;
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}",
                mode, algType, dukptGroupIndex, keyIndex, pin_algorithm);

        LogUtils.debug("cardnolen:{}", pan.length);
        int ret = GeneralDdi.ddi_dukpt_calculate_pinblock(mode, algType,
                dukptGroupIndex, keyIndex,
                pin_algorithm, pan.length, pan, pinBlockLen,
                pinBlock);
        // The session is closed whatever the result; pinBlock is filled by the native call and its
        // reported length is only logged.
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret,
                pinBlockLen[0]);
        return ret;
    }

    static byte[] dukptCalculateMac(int mkeyIdx, DukptKeyModeEnum mKeyModeEnum,
            byte[] data, MacAlgorithmModeEnum macAlgoModeEnum,
            DukptAESGenerateKeyTypeEnum macKeyType) {
        LogUtils.debug("dukptCalculateMac mKeyIdx:{} keyMode:{} macMode:{} generateKeyTypeEnum:{}",
                mkeyIdx, mKeyModeEnum, macAlgoModeEnum, macKeyType);

        int keyType = macKeyType.getValue();
        byte dukptGroupIndex = 0;
        byte dukptKeyIndex = 0;
        if (mkeyIdx < 10) {
            dukptGroupIndex = 0;
            dukptKeyIndex = (byte) (mkeyIdx);
        } else {
            dukptGroupIndex = 1;
            dukptKeyIndex = (byte) (mkeyIdx - 10);
        }

        // X919, AES_CMAC and CBC map to their codes and any other value to ECB; a null
        // macAlgoModeEnum makes the switch throw NullPointerException.
        byte macMode = X9_19;
        switch (macAlgoModeEnum) {
            case X919:
                macMode = X9_19;
                break;
            case AES_CMAC:
                macMode = AES_CMAC;
                break;
            case CBC:
                macMode = CBC;
                break;
            default:
                macMode = ECB;
                break;
        }

        // REQUEST means MAC generation, RESPONSE verification, and REQUEST_AND_RESPONSE or any
        // other value both; a null mKeyModeEnum also throws at the switch.
        byte mMode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
        switch (mKeyModeEnum) {
            case REQUEST:
                mMode = AES_USAGE_MESS_AUTH_GENER;
                break;
            case RESPONSE:
                mMode = AES_USAGE_MESS_AUTH_VERIF;
                break;
            case REQUEST_AND_RESPONSE:
            default:
                mMode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
                break;
        }

        // A 16-byte result buffer is returned whole on status 0 and null otherwise.
        byte[] macData = new byte[16];
        // The key type value doubles as the session mode for open and close.
        GeneralDdi.ddi_dukpt_open(keyType);
        LogUtils.debug("mode:{} keyIdx:{} mac_algorithm:{} request_mode:{}", keyType,
                dukptKeyIndex, macMode, mMode);
        int ret = GeneralDdi.ddi_dukpt_calculate_mac(keyType, DUKPT_ALGTYPE_AES_NORMAL, dukptGroupIndex,
                dukptKeyIndex, macMode, mMode, data.length, data, macData);
        GeneralDdi.ddi_dukpt_close(keyType);
        LogUtils.debug("ddi_dukpt_calculate_data result:{}", ret);
        if (ret == 0) {
            return macData;
        }
        return null;
    }
}
