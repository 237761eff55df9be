package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import com.obmelio.ddiinterface.struct.StrHkey;
import com.dorvovan.oaf.apiv3.Model;
import java.util.List;
import java.util.TimerTask;
import android.text.TextUtils;
import com.obmelio.ddiinterface.GeneralDdi;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import java.util.Map;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.libtr34.Tr34Process;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PinPadImpl2 implements PinPad {
    private Context mContext;
    private ExternalPinPad mExternalPinPad;
    //PIN键盘设备
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * manualInput rejects the call until this is true.
     */
    private boolean mIsHaveSetPinpadLayout;
    //数字键盘模式
    private PinKeyboardModeEnum mKeyboardMode;
    //数字键盘清除模式
    private PinKeyboardClearModeEnum mClearMode;
    //数字键盘PIN掩码模式
    private PinKeyboardPinMaskModeEnum mMaskMode;
    //数字键盘显示模式
    private PinKeyboardViewModeEnum mViewMode;
    private ImportMkey mImportMkey;
    private PinControl mPinControl = null;
    //是否支持新流程
    // Whether the device supports the new key interface
    /**
     * Selects the mode-aware Ddi calls (des_encrypt, SM4, key check and delete) over the legacy
     * ddi_innerkey_encrypt.
     */
    /**
     * Chooses between the older ddi_pin_getonlinepinblock path (DES only) and the inner-key and
     * pinpad paths.
     */
    //是否支持新接口标识
    /**
     * While this stays false, every DUKPT method here except dukptDeleteKey returns -1 or null, or
     * does nothing.
     */
    /**
     * While false, a work key write for a master index missing from the database always fails with
     * -7001.
     */
    private boolean mIsSupportNewInterface = false;
    private Timer mTimer;
    private AutoIncreaseBuffer mBuffer;
    private SoundManager mSoundManager;
    private OnInputPinListener mOnInputPinListener;
    private OnPinPadInputListener mExOnInputPinListener;
    //加解密算法
    // Algorithm mode: DES, SM4, AES, DUKPT
    //算法模式
    /**
     * Defaults to DES. The mode decides the DUKPT group split and whether a database record is
     * written.
     */
    /**
     * Selects whether key usage is queried and how the work-key index byte is formed.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    // DUKPT algorithm mode: DES, AES
    //DUKPT秘钥算法模式
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    // Key type generated in DUKPT AES mode
    //DUKPT秘钥生成秘钥类型
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    //加解密模式
    // The encryption and decryption methods used by the sm4 algorithm and aes algorithm
    /**
     * ECB is the default; CBC additionally needs mIv.
     */
    //分组模块
    /**
     * ECB is the default; CBC adds an IV field to work key writes and sets the mode byte to 1.
     */
    //== 加密算法模式，默认ECB
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    private static final int MAX_DUKPT_INDEX = 100;
    private static final int MAX_RSA_INDEX = 9;

    private static final int TR31_MODE_TMK = 21;
    private static final int TR31_MODE_KBPK = 31;
    private static final int TR31_MODE_NEW = 36;

    private static final String DES_KSN_LIMIT = "1FF800";
    private static final String AES_KSN_LIMIT = "FFFF0000";

    public static final int Manual_Type_CardNumber = 8;
    public static final int Manual_Type_Cvv = 9;
    public static final int Manual_Type_Expiredate = 10;

    private CommInterface mCommInterface = null;
    private OnHoverListener onHoverListener = null;
    private OnSignatureListener mOnSignatureListener;

    /**
     * Card number entry by default, so 13 to 19 digits are accepted until the mode is changed.
     */
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

    //密钥分量长度
    private int mKeyComponentLen = 32;

    private int mKeyIndex = 0;

    // Initial vector used in CBC mode
    /**
     * Initial CBC vector, used only for the first chunk.
     */
    /**
     * Used as the IV for the DES and SM4 inner-key PIN block calls in the byte[] overload.
     */
    //向量数据
    /**
     * Null here means no IV was set. Injection then writes a zeroed IV of the block size into this
     * field.
     */
    private byte[] mIv;

    /**
     * Internal callback for the raw keypad session. retCode 0 means entry finished and the PIN
     * block can be computed.
     */
    interface OnInputPinListener {
        /**
         * 输入结果回调
         *
         * @param retCode 错误码
         */
        void onInputResult(int retCode);
        /**
         * 按键按下时回调
         *
         * @param key 按键值
         */
        void onSendKey(byte key);
    }

    public PinPadImpl2(Context context) {
        mContext = context;
        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", PinPadUtils.MKEY_EXTERNAL_MAX_INDEX);
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
		mIv = ByteUtils.hexString2ByteArray("0000000000000000");
    }

    @Override
    public int initPinPad(PinPadTypeEnum ppType) {
        if (ppType == null) {
            return -2;
        }
        mIsHaveSetPinpadLayout = false;
        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;
        mPinPadTypeEnum = ppType;
        if (ppType == PinPadTypeEnum.EXTERNAL) {
            if (mExternalPinPad == null) {
                if (mCommInterface != null) {
                    mExternalPinPad = new ExternalPinPad(mCommInterface);
                } else {
                    mExternalPinPad = new ExternalPinPad();
                }
            }
        }
        return 0;
    }

    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            this.mExternalPinPad = new ExternalPinPad(commInterface);
        } else {
            this.mExternalPinPad = new ExternalPinPad();
        }
        this.mCommInterface = commInterface;
        return 0;
    }

    @Override
    public int initExternalPinPadComm(int comNo, SerialCfgEntity serialCfg) {
        mExternalPinPad = new ExternalPinPad(comNo, serialCfg);
        return 0;
    }

    private byte getAlgrithmValue(AlgorithmModeEnum alg, int keyDataLen) {
        LogUtils.debug("getAlgorithmValue AlgorithmModeEnum:{} keyDataLen:{}", alg, keyDataLen);
        byte algValue = -1;
        switch (alg) {
            case DES:
                if (keyDataLen == 8) {
                    algValue = 0x00;
                } else if (keyDataLen == 16) {
                    algValue = 0x01;
                } else {
                    algValue = 0x02;
                }
                break;
            case SM4:
                algValue = 0x03;
                break;
            case AES:
                if (keyDataLen == 16) {
                    algValue = 0x04;
                } else if (keyDataLen == 24) {
                    algValue = 0x05;
                } else {
                    algValue = 0x06;
                }
                break;
            default:
                break;
        }
        return algValue;
    }

    private byte getCipherValue(CipherModeEnum alg) {
        byte algValue = -1;
        switch (alg) {
            case ECB:
                algValue = 0x00;
                break;
            case CBC:
                algValue = 0x01;
                break;
            default:
                algValue = 0x00;
                break;
        }
        return algValue;
    }


    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen) {
        LogUtils.debug("writeMKey mKeyIdx:{} mAlgMode:{} keyLen:{}", mKeyIdx, mAlgMode, keyDataLen);
        if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || keyDataLen < 0) {
            return -2;
        }
        if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }

        if((keyDataLen > keyData.length) || (keyDataLen < 8) || ((keyDataLen % 8) > 0)) {
            return -7008;
        }
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int result = mExternalPinPad.writeMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, result);
            return result;
        }

        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_update_mk(getAlgrithmValue(mAlgMode, keyDataLen), mKeyIdx, keyData, keyDataLen);
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return -1;
        }
        DBUtils dbUtils = new DBUtils();
        dbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
        dbUtils.close();
        return 0;
    }


    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx) {
        LogUtils.debug("writeMKey mKeyIdx:{} mAlgMode:{} keyLen:{} decMKeyIdx:{}", mKeyIdx, mAlgMode, keyDataLen, decMKeyIdx);
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || decMKeyIdx < 0) {
                return -2;
            }
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            if(keyDataLen < 8 || ((keyDataLen % 8) > 0) || (keyDataLen > keyData.length)) {
                return -7008;
            }

            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(keyData));
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                int result = mExternalPinPad.writeMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen), decMKeyIdx, mAlgMode);
                return result;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeMKey error", e);
        }
        return -1;
    }



    /**
     * write kek
     * @return int
     */
    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx,
                        DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData == null || keyData.length <= 0 || kekIdx < 0 || decMKeyIdx < 0) {
                return -2;
            }
            if (kekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == decMKeyIdx) {
                return -7002;
            }

            if (keyDataLen < 8 || (keyDataLen % 8 > 0) || keyDataLen > keyData.length) {
                return -7008;
            }
            LogUtils.debug("writeKek, kekIdx:{} keyData:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}", kekIdx,
                    ByteUtils.byteArray2HexString(keyData), keyDataLen, decMKeyIdx, algorithmEnum);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(decMKeyIdx);
            if (keyBean == null) {
                if (mIsSupportNewInterface) {
                    // the key may exist in the device without a database record
                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return -7001;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                        keyBean = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                        dbUtils.addKey(keyBean);
                    }
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }

            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
                dbUtils.close();
                return -1;
            }

            int result = NetsKeyUtil.writeKek(kekIdx, keyData, keyDataLen, keyBean.getmKeyRealIndex(), algorithmEnum);
            if (result == 0) {
                dbUtils.addKey(new KeyBean(kekIdx, kekIdx, 0));
                dbUtils.close();
                return 0;
            }
            dbUtils.close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * write bseedkey
     *
     * @return int
     */
    @Override
    public int writeBseedKey(int bseedKeyIndex, byte[] bseedKeyData, int bseedKeyDataLen, int kekIndex) {
        try {
            if (bseedKeyData == null || bseedKeyData.length <= 0 || bseedKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }
            if (bseedKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || bseedKeyIndex == kekIndex) {
                return -7002;
            }

            if (bseedKeyDataLen < 8 || (bseedKeyDataLen % 8 > 0) || bseedKeyDataLen > bseedKeyData.length) {
                return -7008;
            }
            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyData:{} bseedKeyDataLen:{} kekIndex:{}", bseedKeyIndex,
                    ByteUtils.byteArray2HexString(bseedKeyData), bseedKeyDataLen, kekIndex);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            int result = NetsKeyUtil.writeBseedKey(kekIndex, bseedKeyIndex, bseedKeyData, mIv);
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * write gkmKey
     *
     * @return int
     */
    @Override
    public int writeGkmKey(int gkmKeyIndex, byte[] gkmKeyData, int gkmKeyDataLen, int kekIndex) {
        try {
            if (gkmKeyData == null || gkmKeyData.length <= 0 || gkmKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }
            if (gkmKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || gkmKeyIndex == kekIndex) {
                return -7002;
            }

            if (gkmKeyDataLen < 8 || (gkmKeyDataLen % 8 > 0) || gkmKeyDataLen > gkmKeyData.length) {
                return -7008;
            }
            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyData:{} gkmKeyDataLen:{} kekIndex:{}", gkmKeyIndex,
                    ByteUtils.byteArray2HexString(gkmKeyData), gkmKeyDataLen, kekIndex);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            int result = NetsKeyUtil.writeGkmKey(kekIndex, gkmKeyIndex, gkmKeyData, mIv);
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * generate session Key
     * @return int
     */
    @Override
    public int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum wKeyType, byte[] csn, byte[] can, byte[]trnCrn, int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum calcModeEnum) {
        try {
            if (csn ==null || can ==null || trnCrn==null || wKeyType == null || sessionKeyIndex < 0 || gkmKeyIndex < 0 || bseedKeyIndex < 0
                    || mCipherMode == null || calcModeEnum == null) {
                return -2;
            }

            if ((csn.length != 8) || (can.length != 8) || trnCrn.length !=16) {
                return -7008;
            }
            if (sessionKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || gkmKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ) {
                return -7002;
            }

            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}", sessionKeyIndex, wKeyType, gkmKeyIndex, bseedKeyIndex);
            LogUtils.debug("csn:{} can:{} trnCrn:{}", ByteUtils.byteArray2HexString(csn), ByteUtils.byteArray2HexString(can), ByteUtils.byteArray2HexString(trnCrn));
            LogUtils.debug("CipherMode:{} CalcMode:{}", mCipherMode, calcModeEnum);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            int result = NetsKeyUtil.generateSessionKey(gkmKeyIndex, bseedKeyIndex, csn, can, trnCrn, mIv, wKeyType, sessionKeyIndex, mCipherMode, calcModeEnum);
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    // 終端保護密鑰存儲
    @Override
    public int writeMkeyByTek(int mKeyIdx, byte[] keyData, int keyDataLen, int tekIdx) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || tekIdx < 0) {
                return -2;
            }
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || tekIdx > 9) {
                return -7002;
            }

            if (keyDataLen < 8 || (keyDataLen % 8 > 0) || keyDataLen > keyData.length) {
                return -7008;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.writeEncMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen));
            }

            Ddi.ddi_innerkey_open();
            int ret = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode, keyDataLen), (byte)tekIdx, (byte)mKeyIdx,
                    getCipherValue(mCipherMode), mIv, keyData, keyDataLen,
                    (byte)0, new byte[keyDataLen]);
            Ddi.ddi_innerkey_close();

            if (ret == 0) {
                DBUtils dbUtils = new DBUtils();
                dbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                dbUtils.close();
            }else {
                return -1;
            }

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;

    }

    // 明文数据存储主密钥
    @Override
    public int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum algType, int loadFormat, int dataFormat, int alt, byte[] dataValue, int dataLen) {
        int[] handle = new int[1];
        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ret != 0) {
            return -1;
        }
        int algorithm = 0;
        switch (algType) {
            case DES:
                algorithm = 0;
                break;
            case SM4:
                algorithm = 3;
                break;
            case AES:
                algorithm = 4;
                break;
        }

        int result = Ddi.ddi_pinpad_loadmkdata(handle[0], loadFormat, (byte)algorithm, mKeyIdx,
                dataFormat, alt, dataLen, dataValue);
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (result < 0) {
            result = -1;
        }
        return result;
    }


    /* 串口导入密钥 */
    @Override
    public int loadKeyByCom(int usePort, int timeout) {
        if (usePort < 0 || timeout < 0) {
            return -2;
        }
        int result = -1;
        try {
            mImportMkey = new ImportMkey(mAlgMode == AlgorithmModeEnum.SM4);
            result = mImportMkey.byCom(usePort, timeout);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return  -1;
        }
        if (result == 0) {
            return 0;
        } else if (result == -2) {
            return -3;
        } else if (result == -3) {
            return -7004;
        } else {
            return -1;
        }
    }

    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }


    /**
     * 下载工作密钥
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param keyData 工作密钥数据
     * @return =0 成功;
     */
    @Override
    public int writeWKey(final int mKeyIdx, final WorkKeyTypeEnum wKeyType, final byte[] keyData, final int keyDataLen) {
        //判断参数是否合法
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0) {
                return -2;
            }
            // The key length must be a nonzero multiple of 8 that fits in keyData. For example, 16
            // is accepted, while 12 or 4 gives -7008.
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyDataLen {},keyType {}", keyDataLen, wKeyType);

            // The external pinpad gets a copy of only the first keyDataLen bytes.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                //外置PinPad处理
                int result = mExternalPinPad.writeWorkKey(mKeyIdx, wKeyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);
                return result;

            } else {
                //内置PinPad处理
                DBUtils dbUtils = new DBUtils();
                //转换成真实的主密钥索引
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                // With no database record, the old flow fails at once. The new flow asks the
                // device whether the master key still exists and, if it does, records it.
                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        //这里表示密码服务的就是数据库，底层繁盛了变化找不到返回错误
                        dbUtils.close();
                        return -7001; //找不到主密钥
                    }
                    //判断底层是否还存在这个索引的主密钥
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (result != 0) {
                        dbUtils.close();
                        return -7001; //找不到主密钥
                    }
                    LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", mKeyIdx);
                    // The record uses the caller's index as the device index too.
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0); //底层索引与上层索引保持一致
                    dbUtils.addKey(keyBean);
                }
                LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx,
                        keyBean.getmKeyRealIndex());
                // The old flow decrypts the work key under the master key here, then injects it.
                // The new flow hands both to a single native call.
                if (!mIsSupportNewInterface) {
                    //旧流程不支持国密
                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        // SM4 is refused before the device is opened.
                        return -1;
                    }
                    byte[] tmp = new byte[keyDataLen];
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_decrypt(
                            keyBean.getIsTmsKey() == 1 ? 1 : 0,
                            keyBean.getmKeyRealIndex(),
                            keyDataLen, keyData, tmp);
                    if (result == 0) {
                        // An 8-byte key is single length and passes 0. Any longer multiple of 8
                        // passes 1.
                        int keyLength = keyDataLen == 8 ? PinPadUtils.KEY_LENGTH_SINGLE : PinPadUtils.KEY_LENGTH_DOUBLE;
                        int realIdx = PinPadUtils.getRealIndex(PinPadUtils.KEY_TYPE_WKEY, keyLength, mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY);
                        //插入数据库，并且把密钥用主密钥解密下载至底层
                        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                            // Each master key owns four work key slots: MAC at offset 0, PIN at 1,
                            // TD at 2, and every other type at 3. The same layout is used in the
                            // new flow and in writeWKeyByKek.
                            realIdx = realIdx + PinPadUtils.TAK_INDEX_OFFSET;
                            keyBean.setTakRealIndex(realIdx);
                            LogUtils.debug("wKey is tak,idx {}", realIdx);
                        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                            realIdx = realIdx + PinPadUtils.TPK_INDEX_OFFSET;
                            keyBean.setTpkRealIndex(realIdx);
                            LogUtils.debug("wKey is tpk,idx {}", realIdx);
                        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                            realIdx = realIdx + PinPadUtils.TDK_INDEX_OFFSET;
                            keyBean.setTdkRealIndex(realIdx);
                            LogUtils.debug("wKey is tdk,idx {}", realIdx);
                        } else {
                            realIdx = realIdx + PinPadUtils.TEK_INDEX_OFFSET;
                            keyBean.setTekRealIndex(realIdx);
                            LogUtils.debug("wKey is tek,idx {}", realIdx);
                        }
                        LogUtils.debug("loadWKey realwKeyIdx {}", realIdx);

                        // TMS master keys inject the decrypted bytes in tmp. The other branch
                        // passes only the slot index.
                        if (keyBean.getIsTmsKey() == 1) {
                            result = Ddi.ddi_innerkey_inject(1, realIdx, tmp);
                        } else {
                            result = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realIdx);
                        }

                        // The database is updated only after a successful inject, so a stored work
                        // key index always refers to a slot that was written.
                        if (result == 0) {
                            dbUtils.addKey(keyBean);
                        }
                    }
                    // The device is closed whatever the decrypt or inject result was.
                    Ddi.ddi_innerkey_close();
                    dbUtils.close();
                    // Every nonzero native code is reported as -1.
                    if (result == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    //进行新的流程调用新接口
                    Ddi.ddi_innerkey_open();
                    // In the new flow the slot base is just mKeyIdx * 4, with no getRealIndex. For
                    // example, master index 3 puts the PIN key at 13.
                    int realIdx = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY;
                    int result;
                    if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                        realIdx = realIdx + PinPadUtils.TAK_INDEX_OFFSET;
                        keyBean.setTakRealIndex(realIdx);
                        LogUtils.debug("wKey is tak,idx {}", realIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                        realIdx = realIdx + PinPadUtils.TPK_INDEX_OFFSET;
                        keyBean.setTpkRealIndex(realIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                        realIdx = realIdx + PinPadUtils.TDK_INDEX_OFFSET;
                        keyBean.setTdkRealIndex(realIdx);
                        LogUtils.debug("wKey is tdk,idx {}", realIdx);
                    } else {
                        realIdx = realIdx + PinPadUtils.TEK_INDEX_OFFSET;
                        keyBean.setTekRealIndex(realIdx);
                        LogUtils.debug("wKey is tek,idx {}", realIdx);
                    }
                    // This 16-byte buffer receives the check value from the native call and is
                    // logged before and after it.
                    byte[] checkValue = new byte[16];
                    LogUtils.debug("ddi_innerkey_update_wk getCipherValue(mCipherMode):{}", getCipherValue(mCipherMode));
                    LogUtils.debug("ddi_innerkey_update_wk mCipherMode:{}", mCipherMode);
                    LogUtils.debug("ddi_innerkey_update_wk IV length:{}", mIv == null ? 0 : mIv.length);
                    LogUtils.debug("ddi_innerkey_update_wk checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                    LogUtils.debug("ddi_innerkey_update_wk checkValue.length:{}", checkValue.length);
                    LogUtils.debug("ddi_innerkey_update_wk mAlgMode:{}", mAlgMode);
                    LogUtils.debug("ddi_innerkey_update_wk getAlgrithmValue:{}", getAlgrithmValue(mAlgMode, keyDataLen));
                    result = Ddi.ddi_innerkey_update_wk(
                            getAlgrithmValue(mAlgMode, keyDataLen),
                            keyBean.getmKeyRealIndex(),
                            realIdx,
                            getCipherValue(mCipherMode),
                            mIv,
                            keyData,
                            keyDataLen,
                            checkValue,
                            checkValue.length);
                    LogUtils.debug("ddi_innerkey_update_wk result:{}", result);
                    LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));

                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        // The slot index is saved only when the device write succeeded.
                        dbUtils.addKey(keyBean);
                        dbUtils.close();
                        return 0;
                    } else {
                        dbUtils.close();
                        return -1;
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * 通过KEK 下载工作密钥
     *
     * @param kekIdx KEK 密钥索引
     * @param keyData 工作密钥数据
     * @param keyDataLen 下载密钥数据长度
     * @param tmkIndex TMK 索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param algorithmEnum 解密算法
     * @return =0成功;
     */
    @Override
    public int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int tmkIndex,
                              final WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        //判断参数是否合法
        try {
            if (keyData == null || keyData.length <= 0 || tmkIndex < 0 || kekIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }

            // The KEK and the TMK must use different indexes.
            if (tmkIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == tmkIndex) {
                return -7002;
            }
            //内置PinPad处理
            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}",
                    kekIdx, keyDataLen, tmkIndex, wKeyType, algorithmEnum);
            DBUtils dbUtils = new DBUtils();
            //转换成真实的主密钥索引
            KeyBean keyBean = dbUtils.queryBymKeyIndex(tmkIndex);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    //这里表示密码服务的就是数据库，底层繁盛了变化找不到返回错误
                    dbUtils.close();
                    return -7001; //找不到主密钥
                }
                //判断底层是否还存在这个索引的主密钥
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, tmkIndex);
                Ddi.ddi_innerkey_close();
                if (result != 0) {
                    dbUtils.close();
                    return -7001; //找不到主密钥
                }
                LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", tmkIndex);
                keyBean = new KeyBean(tmkIndex, tmkIndex, 0); //底层索引与上层索引保持一致
                dbUtils.addKey(keyBean);
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tmkIndex,
                    keyBean.getmKeyRealIndex());
            // KEK download exists only in the new flow. The database record may already have been
            // added above before this refusal.
            if (!mIsSupportNewInterface) {
                LogUtils.error("\u4e0d\u652f\u6301\u65b0\u63a5\u53e3");
                return -1;
            }

            //使用NetsKeyUtil对接底层NETS算法下载工作密钥密钥
            int realIdx = tmkIndex * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = realIdx + PinPadUtils.TAK_INDEX_OFFSET;
                keyBean.setTakRealIndex(realIdx);
                LogUtils.debug("wKey is tak,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = realIdx + PinPadUtils.TPK_INDEX_OFFSET;
                keyBean.setTpkRealIndex(realIdx);
                LogUtils.debug("wKey is tpk,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = realIdx + PinPadUtils.TDK_INDEX_OFFSET;
                keyBean.setTdkRealIndex(realIdx);
                LogUtils.debug("wKey is tdk,idx {}", realIdx);
            } else {
                realIdx = realIdx + PinPadUtils.TEK_INDEX_OFFSET;
                keyBean.setTekRealIndex(realIdx);
                LogUtils.debug("wKey is tek,idx {}", realIdx);
            }

            // Writes into the slot computed above. The record is saved only on success.
            int result = NetsKeyUtil.writeWKeyByKek(kekIdx, keyData, keyDataLen, realIdx, algorithmEnum);
            if (result == 0) {
                dbUtils.addKey(keyBean);
                dbUtils.close();
                return 0;
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * 计算工作密钥的KCV
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @return null 失败; 其它 成功，为16个字节0x00加密结果的前4个字节
     */
    @Override
    public byte[] calcWKeyKCV(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        if (mKeyIdx < 0 || wKeyType == null) {
            return null;
        }
        try {
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }
            // The KCV is the first 4 bytes of 16 zero bytes encrypted with the work key. Because
            // it goes through calcByWKey, the current algorithm mode decides the cipher.
            byte[] tmp = new byte[16];
            byte[] tmp1 = calcByWKey(mKeyIdx, wKeyType, tmp, tmp.length, CalcModeEnum.ENCRYPT);

            if (tmp1 != null) {
                return Arrays.copyOfRange(tmp1, 0, 4);
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 工作密钥的加解密运算
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param data 源数据
     * @param dataLen 计算数据长度
     * @param desMode 计算模式{@link CalcModeEnum#DECRYPT} {@link CalcModeEnum#ENCRYPT}
     * @return 处理后的数据
     */
    @Override
    public byte[] calcByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data,
                             int dataLen, CalcModeEnum desMode) {
        LogUtils.debug("algMode {}", mAlgMode);
        // Dispatches on the algorithm mode set on this instance. Any mode other than DES, SM4 or
        // AES gives null.
        switch (mAlgMode) {
            case DES:
                return desByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            case SM4:
                return sm4ByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            case AES:
                return aesByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            default:
                return null;
        }
    }

    /**
     * 用授权密钥计算扩展数据
     *
     * @param aukIdx 授权密钥索引 最大为9
     * @param data 源数据
     * @param dataLen 计算数据长度
     * @param keyMode 用左半键或者右半键 {@link DesKeyModeEnum#KEY_FIRST} {@link DesKeyModeEnum#KEY_LAST}
     * @param calcMode 计算模式{@link CalcModeEnum#ENCRYPT}{@link CalcModeEnum#DECRYPT}
     * @return 异常时返回null  正常时返回处理后的数据
     */
    @Override
    public byte[] calcByAuk(int aukIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        // Indexes above 9 are rejected. A dataLen larger than the array or not positive is
        // rejected too.
        if (aukIdx > 9 || data == null || data.length < dataLen || dataLen <= 0 || keyMode == null || calcMode == null) {
            return null;
        }
        // Rounds up to a multiple of 8 with zero padding. For example, 13 bytes become 16, and the
        // result has the padded length.
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);
        int mode;
        switch (calcMode) {
            case ENCRYPT:
                mode = 1;
                break;
            case DECRYPT:
                mode = 0;
                break;
            default:
                mode = 0;
                break;
        }
        int alg;
        // Only DES and SM4 are mapped. Any other mode returns null before the device is opened.
        switch (mAlgMode) {
            case DES:
                alg = 0;
                break;
            case SM4:
                alg = 3;
                break;
            default:
                return null;
        }
        int part;
        // Any mode other than KEY_FIRST or KEY_LAST, such as KEY_ALL, passes 2.
        switch (keyMode) {
            case KEY_FIRST:
                part = 0;
                break;
            case KEY_LAST:
                part = 1;
                break;
            default:
                part = 2;
                break;
        }

        int result = -1;
        byte[] desResult = new byte[fixData.length];
        Ddi.ddi_innerkey_open();
        // CBC chains each block into the next, so all the data must go through one call with the
        // IV. ECB blocks are independent, so that path may split the data into chunks.
        switch (mCipherMode) {
            case CBC:
                //cbc需要一次处理全部数据
                result = Ddi.ddi_auk_data_process((byte) mode,
                        (byte) alg,
                        (byte) aukIdx,
                        part,
                        getCipherValue(mCipherMode),
                        mIv, fixData, fixData.length, desResult);
                break;
            default:
                //ecb 分块处理，每次最多512字节
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen = 512;//最大长度是512
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                    byte[] tmpResult = new byte[byteLen];
                    result = Ddi.ddi_auk_data_process((byte) mode,
                            (byte) alg,
                            (byte) aukIdx,
                            part,
                            (byte) 0, null, tmp, tmp.length, tmpResult);
                    // Stops at the first failing chunk. The nonzero result then makes the method
                    // return null, so partial output is never returned.
                    if (result != 0) {
                        break;
                    } else {
                        System.arraycopy(tmpResult, 0, desResult, i * 512, tmpResult.length);
                    }
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return desResult;
        }
        return null;
    }

    /**
     * DES/3DES 运算
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param data 源数据
     * @param dataLen 计算数据长度
     * @param keyMode 用左半键或者右半键 {@link DesKeyModeEnum#KEY_FIRST} {@link DesKeyModeEnum#KEY_LAST}
     * @param calcMode 计算模式{@link CalcModeEnum#DECRYPT} {@link CalcModeEnum#ENCRYPT}
     * @return 异常时返回null  正常时返回处理后的数据
     */
    @Override
    public byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, DesKeyModeEnum keyMode,
                            CalcModeEnum calcMode) {
        // The external pinpad is called before any argument checks.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            //外置PinPad处理
            return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, dataLen, keyMode, calcMode);
        }

        // KEY_ALL uses the whole key, so it goes to the overload without a key half.
        if (DesKeyModeEnum.KEY_ALL == keyMode) {
            return desByWKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        }

        if (data == null || data.length == 0 || mKeyIdx < 0 || keyMode == null
                || calcMode == null) {
            return null;
        }

        if (dataLen > data.length) {
            return null;
        }

        //按8字节对齐，不足部分补0x00
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);

        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        // Only the key record is needed, so the database is closed at once.
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }
        byte[] desResult = new byte[fixData.length];

        int realIdx;
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx = keyBean.getTakRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx = keyBean.getTdkRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx = keyBean.getTpkRealIndex();
        } else {
            realIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("realIdx {}", realIdx);
        // -1 marks a work key slot that was never written.
        if (realIdx == -1) {
            return null;
        }

        int result = -1;
        Ddi.ddi_innerkey_open();
        //最大只支持512一次
        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
            int byteLen = 512;//最大长度是512
            if (i * 512 + 512 > fixData.length) {
                byteLen = fixData.length - i * 512;
            }
            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
            StrHkey hkey = new StrHkey();
            hkey.setIndata(tmp);
            hkey.setLen(byteLen);
            // The first half passes 0. Any other half mode that gets here passes 1.
            hkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            hkey.setArea(1);
            hkey.setIndex(realIdx);
            if (calcMode == CalcModeEnum.ENCRYPT) {
                result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
            } else {
                result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
            }
            if (result == 0) {
                // Only byteLen bytes of the chunk output are copied, so the result keeps the
                // padded data length.
                System.arraycopy(hkey.getOutdata(), 0, desResult, i * 512, byteLen);
            } else {
                break;
            }
        }
        LogUtils.debug("desByWKey ddi_innerkey_ioctl_hkey_encrypt ret: {}", result);
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return desResult;
        }
        return null;
    }

    /**
     * Use a working key to use the DES encryption algorithm.
     * @param mKeyIdx Master key index (0-99)
     * @param wKeyType Working key type enum
     * @param data Data to be encrypted
     * @param dataLen Hint: ECB,CBC encryption input data length must be a multiple of 8/64bit or a multiple of 16byte,
     *                if not, it will be automatically padded with 0x00 and then encrypted.
     * @param calcMode Encrypt or decrypt
     * @return Encrypted/decrypted data
     */
    private byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, dataLen, DesKeyModeEnum.KEY_ALL, calcMode);
        }
        try {
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));
            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, fixData, 0, dataLen);

            // Query data
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();
            if (keyBean == null) {
                return null;
            }

            byte[] desResult = new byte[fixData.length];
            int realIdx;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = keyBean.getTakRealIndex();
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = keyBean.getTdkRealIndex();
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = keyBean.getTpkRealIndex();
            } else {
                realIdx = keyBean.getTekRealIndex();
            }

            LogUtils.debug("realIdx {}", realIdx);
            if (realIdx == -1) {
                return null;
            }

            int error = -1;
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen;
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    } else {
                        byteLen = 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                    byte[] tmpResult = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        error = Ddi.ddi_innerkey_encrypt(1, realIdx, byteLen, tmp, tmpResult);
                    } else {
                        error = Ddi.ddi_innerkey_decrypt(1, realIdx, byteLen, tmp, tmpResult);
                    }
                    if (error != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                }
                Ddi.ddi_innerkey_close();

                if (error != 0) {
                    return null;
                }
                return desResult;

            } else {
                Ddi.ddi_innerkey_open();

                switch (mCipherMode) {
                    case ECB:
                        LogUtils.debug("ECB mode");
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            int byteLen;
                            if (i * 512 + 512 > fixData.length) {
                                byteLen = fixData.length - i * 512;
                            } else {
                                byteLen = 512;
                            }
                            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                            byte[] tmpResult = new byte[byteLen];
                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                error = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 0, null, tmp, byteLen, tmpResult);
                            } else {
                                error = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 0, null, tmp, byteLen, tmpResult);
                            }
                            if (error != 0) {
                                break;
                            }
                            System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                        }

                        break;
                    case CBC:
                        LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(mIv));
                        byte[] iv = mIv;
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            int byteLen;
                            if (i * 512 + 512 > fixData.length) {
                                byteLen = fixData.length - i * 512;
                            } else {
                                byteLen = 512;
                            }
                            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                            byte[] tmpResult = new byte[byteLen];
                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                error = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 1, iv, tmp, byteLen, tmpResult);
                            } else {
                                error = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 1, iv, tmp, byteLen, tmpResult);
                            }
                            if (error != 0) {
                                break;
                            }
                            System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);

                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                iv = Arrays.copyOfRange(tmpResult, byteLen - 8, byteLen);
                            } else {
                                iv = Arrays.copyOfRange(tmp, byteLen - 8, byteLen);
                            }
                        }
                        break;
                    default:
                        break;
                }

                Ddi.ddi_innerkey_close();
                if (error != 0) {
                    return null;
                }
            }

            LogUtils.debug("desResult {}", ByteUtils.byteArray2HexString(desResult));
            return desResult;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Use a working key to use the SM4 encryption algorithm.
     * @param mKeyIdx Master key index (0-99)
     * @param wKeyType Working key type enum
     * @param data Data to be encrypted/decrypted
     * @param dataLen Hint: ECB,CBC encryption input data length must be a multiple of 16byte (128bit),
     *                if not, it will be automatically padded with 0x00 and then encrypted
     * @param calcMode Encrypt or decrypt
     * @return Encrypted/decrypted data
     */
    private byte[] sm4ByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        }
        if (!mIsSupportNewInterface) {
            //not  support sm4
            return null;
        }
        if (data == null || data.length == 0) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
        System.arraycopy(data, 0, fixData, 0, dataLen);

        // Query data
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }

        byte[] desResult = new byte[fixData.length];
        int realIdx;
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx = keyBean.getTakRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx = keyBean.getTdkRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx = keyBean.getTpkRealIndex();
        } else {
            realIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", realIdx);
        if (realIdx == -1) {
            return null;
        }

        int[] len = new int[1];
        int error = -1;
        Ddi.ddi_innerkey_open();
        switch (mCipherMode) {
            case CBC:
                byte[] iv = mIv;
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen;
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    } else {
                        byteLen = 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                    byte[] tmpResult = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        error = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 1, iv, tmp, byteLen, tmpResult, len);
                    } else {
                        error = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 1, iv, tmp, byteLen, tmpResult, len);
                    }
                    if (error != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                    // The next IV is the last ciphertext block
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        iv = Arrays.copyOfRange(tmpResult, byteLen - 16, byteLen);
                    } else {
                        iv = Arrays.copyOfRange(tmp, byteLen - 16, byteLen);
                    }
                }
                break;
            default:
                // Any other mode is processed as ECB
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen;
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    } else {
                        byteLen = 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                    byte[] tmpResult = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        error = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 0, null, tmp, byteLen, tmpResult, len);
                    } else {
                        error = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 0, null, tmp, byteLen, tmpResult, len);
                    }
                    if (error != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                }
                break;
        }

        Ddi.ddi_innerkey_close();
        if (error != 0) {
            return null;
        }
        return desResult;
    }

    /**
     * The calculation of MAC, using a specific algorithm mode of master key to calculate.
     *
     * @param mKeyIdx    Master key index (0-99), can store 100 master keys
     * @param macAlgMode The calculation method of MAC
     * @param data       The data to calculate MAC, with the same length constraints as the encryption/decryption method
     * @return byte array containing the calculated MAC
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, byte[] data) {
        byte[] mac = null;
        switch (mAlgMode) {
            case DES:
            case SM4:
            case AES:
                mac = calcMac(mKeyIdx,macAlgMode,DesKeyModeEnum.KEY_ALL,data);
                break;
            case DUKPT:
                mac = calcMac(mKeyIdx,macAlgMode, DukptKeyModeEnum.REQUEST,data);
                break;
            default:
                break;
        }

        return mac;
    }

    /**
     * Calculation of MAC, using master key index and working key index, perform MAC calculation in a specific algorithm mode.
     *
     * @param mKeyIdx    Master key index (0-99)
     * @param macAlgMode Calculation method of MAC
     * @param keyMode Three key modes
     * @param data       Data to be used to calculate MAC, the data length restriction is same as the one used in the encryption/decryption method
     * @return byte array containing the calculated MAC
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, DesKeyModeEnum keyMode, byte[] data) {
        try {
            if (data == null || data.length == 0 || mKeyIdx < 0 || macAlgMode == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", mKeyIdx, data.length);
            switch (macAlgMode) {
                case ECB:
                    switch (mAlgMode) {
                        case DES:
                            return ecb(mKeyIdx, data, keyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                //not  support sm4
                                return null;
                            }
                            return ecbSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx,macAlgMode,DukptKeyModeEnum.REQUEST,data);
                        default:
                            break;
                    }
                    break;
                case CBC:
                    switch (mAlgMode) {
                        case DES:
                            return cbc(mKeyIdx, data, keyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                //not  support sm4
                                return null;
                            }
                            return cbcSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx,macAlgMode, DukptKeyModeEnum.REQUEST,data);
                        default:
                            break;
                    }
                    break;
                case X919:
                    switch (mAlgMode) {
                        case DES:
                            return x919(mKeyIdx, data);
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgMode,DukptKeyModeEnum.REQUEST, data);
                        default:
                            break;
                    }
                    break;
                case MAC9606:
                    switch (mAlgMode) {
                        case DES:
                            return mac9606(mKeyIdx, data, keyMode);
                        case SM4:
                            return mac9606Sm4(mKeyIdx, data);
                        default:
                            break;
                    }
                    break;
                case AES_CMAC:
                    LogUtils.error("AES_CMAC");
                    byte[] result = new byte[16];
                    int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.AES_CMAC, mKeyIdx, WorkKeyTypeEnum.MACKEY, data, result);
                    LogUtils.debug("ddi_innerkey_ioctl_calc_mac cmac ret:{}", ret);
                    if (ret == 0) {
                        return result;
                    }
                default:
                    break;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The calculation of MAC, using a DUKPT key, perform the MAC calculation in a specific algorithm mode.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, DukptKeyModeEnum keyMode, byte[] data) {
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (mKeyIdx > MAX_DUKPT_INDEX || data == null) {
            return null;
        }
        if (mKeyIdx < 0 || macAlgMode == null || keyMode == null) {
            return null;
        }
        int groupIdx = 0;
        int keyIdx = 0;

        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = mKeyIdx - 10;
        }

        int macAlg = 3;
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            if (dukptAESGenerateKeyTypeEnum != null) {
                return DukptUtils.dukptCalculateMac(mKeyIdx, keyMode, data, macAlgMode, dukptAESGenerateKeyTypeEnum);
            } else {
                LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
                return null;
            }
        } else {
            switch (macAlgMode) {
                case ECB:
                    macAlg = 3;
                    break;
                case CBC:
                    macAlg = 4;
                    break;
                case X919:
                    macAlg = 5;
                    break;
                default:
                    macAlg = 3;
                    break;
            }
            int mode = 0;
            switch (keyMode) {
                case REQUEST:
                    mode = 0;
                    break;
                case RESPONSE:
                    mode = 1;
                    break;
                default:
                    mode = 0;
                    break;
            }

            byte[] mac = new byte[8];
            Ddi.ddi_dukpt_open();
            LogUtils.debug("alg {},mode {}", macAlg, mode);
            int result = Ddi.ddi_dukpt_get_mac((byte) groupIdx, keyIdx, macAlg, mode, data, data.length, mac);
            Ddi.ddi_dukpt_close();
            if (result == 0) {
                return mac;
            } else {
                return null;
            }
        }
    }

    /**
     *
     * @param mKeyIdx Master key index (0-99)
     * @param data Data to be encrypted
     * @param dataLen Hint: ECB,CBC encryption input data length must be a multiple of 8/64bit or a multiple of 16byte,
     *                if not, it will be automatically padded with 0x00 and then encrypted.
     * @return Encrypted data
     */
    @Override
    public byte[] encryptByMKey(int mKeyIdx, byte[] data, int dataLen) {
        LogUtils.debug("encryptByMKey mKeyIdx:{} dataLen:{}", mKeyIdx, dataLen);
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(mKeyIdx, data, dataLen, mAlgMode, CalcModeEnum.ENCRYPT);
        }
        switch (mAlgMode) {
            case DES:
                return desByMKey(mKeyIdx, data, dataLen);
            case SM4:
                return sm4ByMKey(mKeyIdx,data,dataLen);
            case AES:
                try {
                    LogUtils.debug("encryptByMKey AES data: {}", ByteUtils.byteArray2HexString(data));
                    if (data == null || data.length == 0) {
                        return null;
                    }
                    if (dataLen > data.length) {
                        return null;
                    }
                    byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
                    System.arraycopy(data, 0, fixData, 0, dataLen);

                    byte[] tmpResult = new byte[fixData.length];

                    if (mIv == null || mIv.length < 16) {
                        mIv = new byte[16];
                        Arrays.fill(mIv, (byte) 0);
                    }

                    Ddi.ddi_innerkey_open();
                    LogUtils.debug("fixData {}", ByteUtils.byteArray2HexString(fixData));
                    int result = Ddi.ddi_innerkey_aes_encrypt(0, mKeyIdx, (byte) mCipherMode.ordinal(), mIv, fixData, fixData.length, tmpResult);
                    LogUtils.debug("ddi_innerkey_aes_encrypt result:{}", result);
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        LogUtils.debug("aesResult {}", ByteUtils.byteArray2HexString(tmpResult));
                        return tmpResult;
                    }
                } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
                    LogUtils.error("encryptByMKey AES error", e);
                }
                break;
            default:
                break;
        }
        return null;
    }

    private byte[] desByMKey(int mKeyIdx, byte[] src, int len) {
        try {
            if (src == null) {
                return null;
            }
            if (src.length == 0) {
                return null;
            }
            if (len > src.length) {
                return null;
            }
            int flag = 0;
            // Zero-pads the input up to the next multiple of 8 bytes, the DES block size. For
            // example, len 13 gives a 16-byte buffer whose last 3 bytes are 0, and the returned
            // array is that padded length, not len.
            byte[] pSrcTemp = new byte[(len + 7) / 8 * 8];
            System.arraycopy(src, 0, pSrcTemp, 0, len);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            if (mainKeyBean == null) {
                if (!mIsSupportNewInterface) {
                    db.close();
                    return null;
                } else {
                    // The database has no record but the device may still hold the key. If the
                    // check succeeds, a record with real index equal to mKeyIdx and flag 0 is
                    // inserted, so later lookups find it in the database.
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, flag);
                        db.addKey(mainKeyBean);
                        db.close();
                    } else {
                        db.close();
                        return null;
                    }
                }
            } else {
                db.close();
            }
            // This flag is passed to the device call as its first argument for every chunk.
            boolean isTmsKey = (mainKeyBean.getIsTmsKey() == 1);
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mainKeyBean.getmKeyRealIndex());

            // data is encrypted in chunks of at most 512 bytes
            byte[] pDest = new byte[pSrcTemp.length];
            int result = -1;
            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                switch (mCipherMode) {
                    case CBC: {
                        byte[] iv = mIv;
                        for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                            // Every chunk is 512 bytes except the last, which takes the remainder.
                            // For example, 1040 padded bytes give chunks of 512, 512 and 16, so
                            // each chunk stays a multiple of 8.
                            int byteLen = (i * 512 + 512) > pSrcTemp.length ? (pSrcTemp.length - i * 512) : 512;

                            byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                            byte pDestTmp[] = new byte[byteLen];
                            int isTmsKeyFlag = isTmsKey ? 1 : 0;
                            result = Ddi.ddi_innerkey_des_encrypt(isTmsKeyFlag, mainKeyBean.getmKeyRealIndex(), 1, iv, pSrcData, byteLen, pDestTmp);
                            if (result != 0) {
                                // This break leaves only the for loop; the non-zero result then
                                // makes the method return null instead of partial output.
                                break;
                            }
                            System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                            // The last 8 cipher bytes of this chunk become the IV for the next
                            // one, so the 512-byte split still forms one continuous CBC chain.
                            iv = Arrays.copyOfRange(pDestTmp, byteLen - 8, byteLen);
                        }
                        break;
                    }
                    case ECB:
                    default: {
                        for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                            int byteLen =
                                    (i * 512 + 512) > pSrcTemp.length ?
                                            (pSrcTemp.length - i * 512)
                                            : 512;
                            byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                            byte pDestTmp[] = new byte[byteLen];
                            int isTmsKeyFlag = isTmsKey ? 1 : 0;
                            result = Ddi.ddi_innerkey_des_encrypt(isTmsKeyFlag, mainKeyBean.getmKeyRealIndex(), 0, null, pSrcData, byteLen, pDestTmp);
                            if (result != 0) {
                                break;
                            }
                            System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                        }
                        break;
                    }
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                    int byteLen = (i * 512 + 512) > pSrcTemp.length ? pSrcTemp.length - i * 512
                            : 512;
                    byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                    byte pDestTmp[] = new byte[byteLen];
                    result = Ddi.ddi_innerkey_encrypt(isTmsKey ? 1 : 0, mainKeyBean.getmKeyRealIndex(), byteLen, pSrcData, pDestTmp);
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                }
                Ddi.ddi_innerkey_close();
            }
            if (result == 0) {
                return pDest;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return null;
    }

    private byte[] sm4ByMKey(int mKeyIdx, byte[] src, int len) {
        try {
            // SM4 is only available through the new interface; without it this always returns
            // null.
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (src == null) {
                return null;
            }
            if (src.length == 0) {
                return null;
            }
            if (len > src.length) {
                return null;
            }
            int flag = 0;
            // SM4 works on 16-byte blocks, so the input is zero-padded to a multiple of 16. For
            // example, len 20 gives 32 bytes.
            byte[] pSrcTemp = new byte[(len + 15) / 16 * 16];
            System.arraycopy(src, 0, pSrcTemp, 0, len);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            if (mainKeyBean == null) {
                if (!mIsSupportNewInterface) {
                    db.close();
                    return null;
                } else {
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    LogUtils.debug("ddi_innerkey_ioctl_key_check {}", result);
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, flag);
                        db.addKey(mainKeyBean);
                        db.close();
                    } else {
                        db.close();
                        return null;
                    }
                }
            } else {
                db.close();
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mainKeyBean.getmKeyRealIndex());

            // data is encrypted in chunks of at most 512 bytes
            byte[] pDest = new byte[pSrcTemp.length];
            int result = -1;
            Ddi.ddi_innerkey_open();
            switch (mCipherMode) {
                case CBC: {
                    byte[] iv = mIv;
                    for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                        int byteLen = (i * 512 + 512) > pSrcTemp.length ? (pSrcTemp.length - i * 512) : 512;

                        byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                        byte pDestTmp[] = new byte[byteLen];
                        int[] outDataLen = new int[1];
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(0, mainKeyBean.getmKeyRealIndex(), (byte) 1, iv, pSrcData, byteLen, pDestTmp, outDataLen);
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                        // The SM4 block is 16 bytes, so the chaining IV is the last 16 bytes of
                        // this chunk's output.
                        iv = Arrays.copyOfRange(pDestTmp, byteLen - 16, byteLen);
                    }
                    break;
                }
                case ECB: {
                    for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                        int byteLen =
                                (i * 512 + 512) > pSrcTemp.length ?
                                        (pSrcTemp.length - i * 512)
                                        : 512;
                        byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                        byte pDestTmp[] = new byte[byteLen];
                        int[] outDataLen = new int[1];
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(0, mainKeyBean.getmKeyRealIndex(), (byte) 0, null, pSrcData, byteLen, pDestTmp, outDataLen);
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                    }
                    break;
                }
                // Any other mode leaves result at -1, so null is returned.
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (result == 0) {
                return pDest;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return null;
    }


    @Override
    public boolean deleteMKey(int mKeyIdx) {

        if (mKeyIdx < 0) {
            return false;
        }

        try {
            DBUtils db = new DBUtils();
            int delete = db.deleteBymKeyIndex(mKeyIdx);

            // The database record is removed before the device key, whichever interface is used.
            db.close();

            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_delete_key(0, mKeyIdx);

                Ddi.ddi_innerkey_close();

                // With the new interface, the result reflects only the device deletion, not
                // whether a database row existed.
                return result == 0;
            }

            // On the legacy path, success means at least one database row was deleted.
            return delete > 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean deleteWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType){
        if (mKeyIdx < 0 ) {
            return false;
        }
        try {
            DBUtils db = new DBUtils();
            KeyBean keyBean = db.queryBymKeyIndex(mKeyIdx);

            // Work keys can only be deleted through the new interface; otherwise this returns
            // false.
            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                int realIdx = -1;
                if (WorkKeyTypeEnum.MACKEY == wKeyType) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (WorkKeyTypeEnum.TDKEY == wKeyType) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == wKeyType) {
                    realIdx = keyBean.getTekRealIndex();
                } else if (WorkKeyTypeEnum.PINKEY == wKeyType) {
                    realIdx = keyBean.getTpkRealIndex();
                }
                LogUtils.debug("realIdx:{}",realIdx);
                // -1 means wKeyType matched none of the four work key types.
                if (realIdx == -1) {
                    return false;
                }
                // Work keys are addressed with area 1 and their real index, while master keys use
                // area 0 with the master index.
                int result = Ddi.ddi_innerkey_delete_key(1, realIdx);

                db.close();
                Ddi.ddi_innerkey_close();
                return result == 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isKeyExist(int mKeyIdx) {

        if (mKeyIdx < 0) {
            return false;
        }
        try {
            // An external pin pad is probed by encrypting 16 zero bytes with the master key; any
            // non-null result counts as present.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] result = mExternalPinPad.calcByMasterKey(mKeyIdx, new byte[16], 16, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT);
                return result == null ? false : true;
            }
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            if (mainKeyBean == null) {
                if (!mIsSupportNewInterface) {
                    db.close();
                    return false;
                } else {
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    // This records a key found only on the device, as the encryption paths do, so
                    // the next call answers from the database.
                    if (result == 0) {
                        mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        db.addKey(mainKeyBean);
                        db.close();
                        return true;
                    } else {
                        db.close();
                        return false;
                    }
                }
            }
            db.close();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType){
        if (mKeyIdx < 0 | wKeyType == null) {
            return false;
        }
        try {
            // The probe for an external pin pad encrypts 16 zero bytes with the work key in
            // KEY_ALL mode.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] result = mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, new byte[16], 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT);
                return result == null ? false : true;
            }
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            db.close();
            // Without a master record there are no work key indexes to check, so the device is not
            // queried.
            if (mainKeyBean == null) {
                return false;
            } else {
                Ddi.ddi_innerkey_open();
                int realIdx = -1;
                switch (wKeyType) {
                    case PINKEY: {
                        realIdx = mainKeyBean.getTpkRealIndex();
                        break;
                    }
                    case MACKEY: {
                        realIdx = mainKeyBean.getTakRealIndex();
                        break;
                    }
                    case TDKEY: {
                        realIdx = mainKeyBean.getTdkRealIndex();
                        break;
                    }
                    case ENCRYPTIONKEY: {
                        realIdx = mainKeyBean.getTekRealIndex();
                        break;
                    }
                    default:
                        break;
                }
                LogUtils.debug("realIdx:{}", realIdx);
                if (realIdx == -1) {
                    return false;
                }
                // Area 1 is the work key area, matching the delete call in deleteWKey.
                int result = Ddi.ddi_innerkey_ioctl_key_check(1, realIdx);
                LogUtils.debug("isKeyExist result:{}",result);
                Ddi.ddi_innerkey_close();
                return result != 0 ? false : true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean format() {
        try {
            DBUtils dbUtils = new DBUtils();
            // Keys are removed from the device only when the new interface is enabled. The
            // database key records are deleted in every case.
            if (mIsSupportNewInterface) {
                List<KeyBean> keyBeanList = dbUtils.queryAllMkey();
                if (keyBeanList != null) {
                    Ddi.ddi_innerkey_open();
                    for (KeyBean keyBean : keyBeanList) {
                        LogUtils.debug("del mkey idx {},{}", keyBean.getmKeyIndex(), keyBean.getmKeyRealIndex());
                        // delete the master key and its working keys (-1 means not set)
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyRealIndex());
                        // A real index of -1 means that working key was never loaded, so no delete
                        // is issued for it.
                        if (keyBean.getTakRealIndex() != -1) {
                            Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex());
                        }
                        if (keyBean.getTpkRealIndex() != -1) {
                            Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex());
                        }
                        if (keyBean.getTdkRealIndex() != -1) {
                            Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex());
                        }
                        if (keyBean.getTekRealIndex() != -1) {
                            Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex());
                        }
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            dbUtils.deleteKey();
            dbUtils.close();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    private void doOnStartGetKey() {
        // Clears any key presses queued before this session so they are not read as input. Each
        // session also starts with a new empty buffer.
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        mBuffer = new AutoIncreaseBuffer();
    }

    private void doOnFinishGetKey() {
        // Stops polling. The task may be cancelled from inside its own run(); the current run
        // completes, and no later run starts.
        Ddi.ddi_key_close();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public int inputText(final int timeout, final OnPinPadInputListener listener, final InputModeEnum mode) {
        if (null == listener || timeout < 0 || null == mode) {
            return -2;
        }
        try {
            // isInputting
            if (isInputting()) {
                return -1;
            }
            // virtual pinpad is not supported
            if (Model.isVirtualPinPad()) {
                return -1;
            }
            // the external pinpad cannot get key
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            doOnStartGetKey();
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                int[] key = new int[2];
                int ret;
                byte keyCode = 0;

                @Override
                public void run() {
                    // ddi_key_read returns 1 for a key press and 0 when no key is waiting. Any
                    // other value ends the session.
                    ret = Ddi.ddi_key_read(key);
                    LogUtils.debug("ddi_key_read ret:{}", ret);
                    if (ret == 1) {
                        // key pressed
                        keyCode = PinPadUtils.keyCodeConvert(key[0]);
                        // judge key code: 13 enter, 24 cancel, -2 delete
                        if (keyCode == 13) {
                            // The bytes collected so far are handed over on enter. An enter with
                            // no prior keys gives an empty array.
                            listener.onInputResult(0, mBuffer.toByteArray());
                            doOnFinishGetKey();
                        } else if (keyCode == 24) {
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                        } else {
                            if (keyCode == -2) {
                                // Delete clears the whole entry rather than removing the last
                                // character.
                                mBuffer.reset();
                            } else {
                                // The real key is stored before masking, so the result keeps the
                                // digits while only the echo is hidden.
                                mBuffer.write(keyCode);
                            }
                            // mask digits with '*'
                            if (mode == InputModeEnum.PASSWORD && ((keyCode >= 0x30) && (keyCode <= 0x39))) {
                                keyCode = 42;
                            }
                            listener.onSendKey(keyCode);
                        }

                    } else if (ret != 0) {
                        if (ret == -2) {
                            listener.onInputResult(-7009, null);
                            doOnFinishGetKey();
                        } else if (ret == -5) {
                            // A read result of -5 reports -7004, the same code as a cancel key
                            // press.
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                        } else {
                            listener.onInputResult(-7999, null);
                            doOnFinishGetKey();
                        }
                    }
                }
            };
            // Polls with no initial delay, then every 200 ms, until a terminal key or read error
            // calls doOnFinishGetKey.
            mTimer.schedule(timerTask, 0, 200);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }


    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayout) {
        try {
            // the external pinpad cannot set pin padLayout
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            // param null invalid
            if (null == pinpadLayout) {
                return null;
            }
            // 15 rectangles of 4 ints each (left, top, right, bottom) make 60. The slot order is
            // fixed by the device for mode 2, so keys must not be reordered.
            int[] pDRect = new int[60];
            int i = 0;
            LogUtils.debug("setPinpadLayout===A");
            pDRect[i++] = pinpadLayout.getKey1().left;
            pDRect[i++] = pinpadLayout.getKey1().top;
            pDRect[i++] = pinpadLayout.getKey1().right;
            pDRect[i++] = pinpadLayout.getKey1().bottom;
            pDRect[i++] = pinpadLayout.getKey2().left;
            pDRect[i++] = pinpadLayout.getKey2().top;
            pDRect[i++] = pinpadLayout.getKey2().right;
            pDRect[i++] = pinpadLayout.getKey2().bottom;
            pDRect[i++] = pinpadLayout.getKey3().left;
            pDRect[i++] = pinpadLayout.getKey3().top;
            pDRect[i++] = pinpadLayout.getKey3().right;
            pDRect[i++] = pinpadLayout.getKey3().bottom;
            pDRect[i++] = pinpadLayout.getKeyCancel().left;
            pDRect[i++] = pinpadLayout.getKeyCancel().top;
            pDRect[i++] = pinpadLayout.getKeyCancel().right;
            pDRect[i++] = pinpadLayout.getKeyCancel().bottom;
            pDRect[i++] = pinpadLayout.getKey4().left;
            pDRect[i++] = pinpadLayout.getKey4().top;
            pDRect[i++] = pinpadLayout.getKey4().right;
            pDRect[i++] = pinpadLayout.getKey4().bottom;
            pDRect[i++] = pinpadLayout.getKey5().left;
            pDRect[i++] = pinpadLayout.getKey5().top;
            pDRect[i++] = pinpadLayout.getKey5().right;
            pDRect[i++] = pinpadLayout.getKey5().bottom;
            pDRect[i++] = pinpadLayout.getKey6().left;
            pDRect[i++] = pinpadLayout.getKey6().top;
            pDRect[i++] = pinpadLayout.getKey6().right;
            pDRect[i++] = pinpadLayout.getKey6().bottom;
            pDRect[i++] = pinpadLayout.getKeyClear().left;
            pDRect[i++] = pinpadLayout.getKeyClear().top;
            pDRect[i++] = pinpadLayout.getKeyClear().right;
            pDRect[i++] = pinpadLayout.getKeyClear().bottom;
            pDRect[i++] = pinpadLayout.getKey7().left;
            pDRect[i++] = pinpadLayout.getKey7().top;
            pDRect[i++] = pinpadLayout.getKey7().right;
            pDRect[i++] = pinpadLayout.getKey7().bottom;
            pDRect[i++] = pinpadLayout.getKey8().left;
            pDRect[i++] = pinpadLayout.getKey8().top;
            pDRect[i++] = pinpadLayout.getKey8().right;
            pDRect[i++] = pinpadLayout.getKey8().bottom;
            pDRect[i++] = pinpadLayout.getKey9().left;
            pDRect[i++] = pinpadLayout.getKey9().top;
            pDRect[i++] = pinpadLayout.getKey9().right;
            pDRect[i++] = pinpadLayout.getKey9().bottom;
            // empty key slot
            pDRect[i++] = -1;
            pDRect[i++] = -1;
            pDRect[i++] = -1;
            pDRect[i++] = -1;
            pDRect[i++] = pinpadLayout.getKey10().left;
            pDRect[i++] = pinpadLayout.getKey10().top;
            pDRect[i++] = pinpadLayout.getKey10().right;
            pDRect[i++] = pinpadLayout.getKey10().bottom;
            // empty key slot
            pDRect[i++] = -1;
            pDRect[i++] = -1;
            pDRect[i++] = -1;
            pDRect[i++] = -1;
            pDRect[i++] = pinpadLayout.getKeyConfirm().left;
            pDRect[i++] = pinpadLayout.getKeyConfirm().top;
            pDRect[i++] = pinpadLayout.getKeyConfirm().right;
            pDRect[i++] = pinpadLayout.getKeyConfirm().bottom;
            // Now only use mode 2 , ignore other mode
            LogUtils.debug("setPinpadLayout===B");
            int ret = Ddi.ddi_enter_pinMode(
                    (byte) 0x02, pDRect    /* Modify layout need match the current mode */
            );
            if (ret != 0) {
                return null;
            }
            LogUtils.debug("setPinpadLayout===C");
            try {
                // A null keyboard mode leaves the device's random setting untouched. FIXED sends
                // 1, ACCESSIBILITY sends 2, and every other mode sends 0.
                if (mKeyboardMode != null)
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            LogUtils.debug("setPinpadLayout===D");
            /* The follow code get current pin pad layout */
            byte[] disorder = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(disorder);
            if (ret != 0) {
                return null;
            }
            LogUtils.debug("setPinpadLayout===E");
            // Set only after every device call has succeeded.
            mIsHaveSetPinpadLayout = true;
            return disorder;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] setBlindPinPadLayout(PinpadLayoutEntity pinpadLayout){
        try {
            // the external pinpad cannot set pin padLayout
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            // param null invalid
            if (null == pinpadLayout) {
                return null;
            }
            int[] pDRect;
            // 13 rectangles (52 ints) with a cancel key, or 12 (48 ints) without. The array size
            // must match the number of values written, or the writes run past its end.
            if (pinpadLayout.getKeyCancel() != null){
                pDRect = new int[52];
            }else{
                pDRect = new int[48];
            }
            int i = 0;
            LogUtils.debug("setBlindPinPadLayout===A");
            // The slot order differs from setPinpadLayout: 1 to 9, clear, 10, confirm, then cancel
            // last if present.
            pDRect[i++] = pinpadLayout.getKey1().left;
            pDRect[i++] = pinpadLayout.getKey1().top;
            pDRect[i++] = pinpadLayout.getKey1().right;
            pDRect[i++] = pinpadLayout.getKey1().bottom;
            pDRect[i++] = pinpadLayout.getKey2().left;
            pDRect[i++] = pinpadLayout.getKey2().top;
            pDRect[i++] = pinpadLayout.getKey2().right;
            pDRect[i++] = pinpadLayout.getKey2().bottom;
            pDRect[i++] = pinpadLayout.getKey3().left;
            pDRect[i++] = pinpadLayout.getKey3().top;
            pDRect[i++] = pinpadLayout.getKey3().right;
            pDRect[i++] = pinpadLayout.getKey3().bottom;
            pDRect[i++] = pinpadLayout.getKey4().left;
            pDRect[i++] = pinpadLayout.getKey4().top;
            pDRect[i++] = pinpadLayout.getKey4().right;
            pDRect[i++] = pinpadLayout.getKey4().bottom;
            pDRect[i++] = pinpadLayout.getKey5().left;
            pDRect[i++] = pinpadLayout.getKey5().top;
            pDRect[i++] = pinpadLayout.getKey5().right;
            pDRect[i++] = pinpadLayout.getKey5().bottom;
            pDRect[i++] = pinpadLayout.getKey6().left;
            pDRect[i++] = pinpadLayout.getKey6().top;
            pDRect[i++] = pinpadLayout.getKey6().right;
            pDRect[i++] = pinpadLayout.getKey6().bottom;
            pDRect[i++] = pinpadLayout.getKey7().left;
            pDRect[i++] = pinpadLayout.getKey7().top;
            pDRect[i++] = pinpadLayout.getKey7().right;
            pDRect[i++] = pinpadLayout.getKey7().bottom;
            pDRect[i++] = pinpadLayout.getKey8().left;
            pDRect[i++] = pinpadLayout.getKey8().top;
            pDRect[i++] = pinpadLayout.getKey8().right;
            pDRect[i++] = pinpadLayout.getKey8().bottom;
            pDRect[i++] = pinpadLayout.getKey9().left;
            pDRect[i++] = pinpadLayout.getKey9().top;
            pDRect[i++] = pinpadLayout.getKey9().right;
            pDRect[i++] = pinpadLayout.getKey9().bottom;
            pDRect[i++] = pinpadLayout.getKeyClear().left;
            pDRect[i++] = pinpadLayout.getKeyClear().top;
            pDRect[i++] = pinpadLayout.getKeyClear().right;
            pDRect[i++] = pinpadLayout.getKeyClear().bottom;
            pDRect[i++] = pinpadLayout.getKey10().left;
            pDRect[i++] = pinpadLayout.getKey10().top;
            pDRect[i++] = pinpadLayout.getKey10().right;
            pDRect[i++] = pinpadLayout.getKey10().bottom;
            pDRect[i++] = pinpadLayout.getKeyConfirm().left;
            pDRect[i++] = pinpadLayout.getKeyConfirm().top;
            pDRect[i++] = pinpadLayout.getKeyConfirm().right;
            pDRect[i++] = pinpadLayout.getKeyConfirm().bottom;
            int ret;
            // mode 6 with a cancel key, mode 5 without
            if (pinpadLayout.getKeyCancel() != null){
                pDRect[i++] = pinpadLayout.getKeyCancel().left;
                pDRect[i++] = pinpadLayout.getKeyCancel().top;
                pDRect[i++] = pinpadLayout.getKeyCancel().right;
                pDRect[i++] = pinpadLayout.getKeyCancel().bottom;
                ret = Ddi.ddi_enter_pinMode(
                        (byte) 0x06, pDRect    /* Modify layout need match the current mode */
                );
                LogUtils.debug("setBlindPinPadLayout--mode6 result:{}", ret);
            }else{
                ret = Ddi.ddi_enter_pinMode(
                        (byte) 0x05, pDRect    /* Modify layout need match the current mode */
                );
                LogUtils.debug("setBlindPinPadLayout--mode5 result:{}", ret);
            }
            // A non-zero result from entering the pin mode returns null and leaves the layout flag
            // unchanged.
            if (ret != 0) {
                return null;
            }
            LogUtils.debug("setBlindPinPadLayout===C");
            try {
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            LogUtils.debug("setBlindPinPadLayout===D");
            /* The follow code get current pin pad layout */
            byte[] disorder = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(disorder);
            if (ret != 0) {
                return null;
            }
            LogUtils.debug("setBlindPinPadLayout===E");
            mIsHaveSetPinpadLayout = true;
            return disorder;
        }catch (UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setBlindPinPadOnHoverListener(OnHoverListener listener) {
        // Stores the listener and replaces any earlier one. Passing null clears it.
        onHoverListener = listener;
    }

    @Override
    public byte[] setManualInputCardNoLayout(PinpadLayoutEntity box) {
        try {
            // Returns null for an external pinpad, a null layout, a failed native call, or a
            // missing native library.
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (box == null) {
                return null;
            }
            // Fifteen key slots of four ints each (left, top, right, bottom) fill all 60 entries.
            // The slot order is fixed: 1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, backspace, 0, 00,
            // confirm.
            int[] keyBoardPro = new int[60];
            int num = 0;
            LogUtils.debug("setManualInputCardNoLayout===A");
            keyBoardPro[num++] = box.getKey1().left;
            keyBoardPro[num++] = box.getKey1().top;
            keyBoardPro[num++] = box.getKey1().right;
            keyBoardPro[num++] = box.getKey1().bottom;
            //2
            keyBoardPro[num++] = box.getKey2().left;
            keyBoardPro[num++] = box.getKey2().top;
            keyBoardPro[num++] = box.getKey2().right;
            keyBoardPro[num++] = box.getKey2().bottom;
            //3
            keyBoardPro[num++] = box.getKey3().left;
            keyBoardPro[num++] = box.getKey3().top;
            keyBoardPro[num++] = box.getKey3().right;
            keyBoardPro[num++] = box.getKey3().bottom;
            //取消
            keyBoardPro[num++] = box.getKeyCancel().left;
            keyBoardPro[num++] = box.getKeyCancel().top;
            keyBoardPro[num++] = box.getKeyCancel().right;
            keyBoardPro[num++] = box.getKeyCancel().bottom;
            //4
            keyBoardPro[num++] = box.getKey4().left;
            keyBoardPro[num++] = box.getKey4().top;
            keyBoardPro[num++] = box.getKey4().right;
            keyBoardPro[num++] = box.getKey4().bottom;
            //5
            keyBoardPro[num++] = box.getKey5().left;
            keyBoardPro[num++] = box.getKey5().top;
            keyBoardPro[num++] = box.getKey5().right;
            keyBoardPro[num++] = box.getKey5().bottom;
            //6
            keyBoardPro[num++] = box.getKey6().left;
            keyBoardPro[num++] = box.getKey6().top;
            keyBoardPro[num++] = box.getKey6().right;
            keyBoardPro[num++] = box.getKey6().bottom;
            //清除
            keyBoardPro[num++] = box.getKeyClear().left;
            keyBoardPro[num++] = box.getKeyClear().top;
            keyBoardPro[num++] = box.getKeyClear().right;
            keyBoardPro[num++] = box.getKeyClear().bottom;
            //7
            keyBoardPro[num++] = box.getKey7().left;
            keyBoardPro[num++] = box.getKey7().top;
            keyBoardPro[num++] = box.getKey7().right;
            keyBoardPro[num++] = box.getKey7().bottom;
            //8
            keyBoardPro[num++] = box.getKey8().left;
            keyBoardPro[num++] = box.getKey8().top;
            keyBoardPro[num++] = box.getKey8().right;
            keyBoardPro[num++] = box.getKey8().bottom;
            //9
            keyBoardPro[num++] = box.getKey9().left;
            keyBoardPro[num++] = box.getKey9().top;
            keyBoardPro[num++] = box.getKey9().right;
            keyBoardPro[num++] = box.getKey9().bottom;
            //退格
            keyBoardPro[num++] = -1;
            keyBoardPro[num++] = -1;
            keyBoardPro[num++] = -1;
            keyBoardPro[num++] = -1;
            //0
            keyBoardPro[num++] = box.getKey10().left;
            keyBoardPro[num++] = box.getKey10().top;
            keyBoardPro[num++] = box.getKey10().right;
            keyBoardPro[num++] = box.getKey10().bottom;
            //00
            keyBoardPro[num++] = -1;
            keyBoardPro[num++] = -1;
            keyBoardPro[num++] = -1;
            keyBoardPro[num++] = -1;
            //确认
            keyBoardPro[num++] = box.getKeyConfirm().left;
            keyBoardPro[num++] = box.getKeyConfirm().top;
            keyBoardPro[num++] = box.getKeyConfirm().right;
            keyBoardPro[num++] = box.getKeyConfirm().bottom;
            LogUtils.debug("setManualInputCardNoLayout===B");
            // 8 is used by default and for CARD_NUMBER. EXPIRE_DATE uses 10 and CVV uses 9.
            int setPinType = Manual_Type_CardNumber;

            if (P2PEManualEntryTypeEnum.EXPIRE_DATE == manualEntryTypeEnum) {
                setPinType = Manual_Type_Expiredate;
            } else if (P2PEManualEntryTypeEnum.CVV == manualEntryTypeEnum) {
                setPinType = Manual_Type_Cvv;
            }

            LogUtils.debug("setManualInputCardNoLayout===B type:{}", setPinType);
            int ret;
            ret = Ddi.ddi_enter_pinMode(setPinType, keyBoardPro);
            if (ret != 0) {
                return null;
            }
            LogUtils.debug("setManualInputCardNoLayout===C");

            try {
                // A null mode leaves the native random setting untouched. FIXED maps to 1,
                // ACCESSIBILITY to 2, and any other mode to 0.
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (UnsatisfiedLinkError|NoSuchMethodError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            LogUtils.debug("setManualInputCardNoLayout===D");
            // This receives ten key codes from the native layer and is returned to the caller
            // unchanged.
            byte[] keyCodes = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(keyCodes);
            if (ret != 0) {
                return null;
            }
            LogUtils.debug("setManualInputCardNoLayout===E");

            // This is set only after both native calls return 0. Once it is set, inputPin polls
            // Ddi key presses instead of PinControl events.
            mIsHaveSetPinpadLayout = true;
            return keyCodes;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    private void beep() {
        // The lock keeps the timer thread and other callers from each creating a SoundManager. One
        // is created only when Model.isWithoutBeeper() is true. Otherwise it stays null and beep
        // does nothing.
        synchronized (this) {
            if (mSoundManager == null && Model.isWithoutBeeper()) {
                mSoundManager = new SoundManager();
            }
        }
        if (mSoundManager != null) {
            mSoundManager.beep(40);
        }
    }

    private int inputPin(final int[] pinLen, int timeOutMs, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeOutMs);
            // This sorts the caller's array in place so the largest allowed length is last.
            // Anything above 12, or a null listener, gives -2.
            Arrays.sort(pinLen);
            if (pinLen[Math.max(0, pinLen.length - 1)] > 12 || listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // This check comes before the listener is replaced, so a running session keeps its own
            // listener and the call returns -1.
            if (isInputting()) {
                return -1;
            }
            this.mOnInputPinListener = listener;

            doOnStartGetPinPress(pinLen, timeOutMs);

            mTimer = new Timer();

            TimerTask timerTask = null;
            // PinControl events are used only on a virtual pinpad whose layout has not been set
            // through setManualInputCardNoLayout.
            if(Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {

                    int rc;
                    int[] evt_id=new int[1];
                    int[] buf_len=new int[1];
                    byte[] m_evt_buf= new byte[1024];
                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len,  m_evt_buf);
                        if (rc > 0)
                        {
                            if (evt_id[0] == 4 || evt_id[0] == 5)
                            {
                                beep();
                                if (evt_id[0] == 4)
                                {
                                    // The event carries no digit, so '*' is stored. Only the
                                    // buffer length matters for the confirm check and the asterisk
                                    // display.
                                    mBuffer.write((byte)'*');
                                    // The asterisk count is redrawn only in VISIBLE mask mode, and
                                    // after every buffer change so it matches the buffer length.
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }

                                    listener.onSendKey((byte)'*');

                                }
                                else if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode))
                                {
                                    mBuffer.backspace();
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }
                                    listener.onSendKey((byte)0x08);
                                }
                                else
                                {
                                    mBuffer.reset();
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }
                                    listener.onSendKey((byte) -2);
                                }
                            }
                            else if (evt_id[0] == 1)
                            {
                                beep();
                                //取消键
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            }
                            else if (evt_id[0] == 2 || evt_id[0] == 3)
                            {
                                beep();
                                //确认键
                                if(pinLen != null)
                                {
                                    for(int i : pinLen)
                                    {
                                        // Confirm finishes only when the entered count equals one
                                        // of the allowed lengths. Otherwise it is ignored and
                                        // polling continues. If 0 is allowed and nothing was
                                        // entered, the result is -7003.
                                        if(i == mBuffer.toByteArray().length)
                                        {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            listener.onInputResult((mBuffer.toByteArray().length <= 0) ? -7003 : 0);
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult((mBuffer.toByteArray().length <= 0) ? -7003 : 0);
                                }
                            }
                            else if (evt_id[0] == 6)
                            {
                                //超时
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                            }
                            else
                            {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                            }
                        }
                    }


                };
            }else {
                timerTask = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];

                    @Override
                    public void run() {
                        // Zeroing each round keeps a byte from the previous press from leaking
                        // into this result.
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        // -3 means no key this round, and the next tick polls again.
                        if (ret == -3) {
                        } else if (ret == 0) {
                            beep();
                            // 13 is confirm and 24 is cancel. As on the virtual path, confirm is
                            // ignored unless the buffer length is one of the allowed lengths.
                            if (keyCode[0] == 13) {
                                for (int i : pinLen) {
                                    if(i == mBuffer.toByteArray().length) {
                                        doOnFinishGetPinPress();
                                        listener.onInputResult((mBuffer.toByteArray().length <= 0) ? -7003 : 0);
                                        break;
                                    }
                                }
                            } else if (keyCode[0] == 24) {
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else if (keyCode[0] == -2) {
                                if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                    mBuffer.backspace();
                                    listener.onSendKey((byte) 0x08);
                                } else {
                                    mBuffer.reset();
                                    listener.onSendKey((byte) -2);
                                }
                            } else {
                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                            }
                        } else if (ret == -100) {
                            LogUtils.debug("Current OnHoverListener:{} keyCode:{}", onHoverListener, keyCode[0]);
                            if(onHoverListener != null) {
                                onHoverListener.onHoverKey(keyCode[0]);
                            }
                        } else if (ret == -2) {
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                        } else if (ret == 1) {
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                        } else if (ret == -5) {
                            beep();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                        } else {
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7999);
                        }
                    }
                };
            }
            // Polling starts at once and repeats every 200 ms on the timer's thread, so every
            // listener callback runs on that thread.
            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 触发获取pin. </br>
     *
     * @param pinLen     设置pin长度，可设置多个长度
     * @param timeout    设置密码超时时间，单位：秒
     * @param panBlock   卡号ASCII数据，至少13字节
     * @param mKeyIdx    密钥索引
     * @param pinAlgMode 在线加密算法类型
     * @param listener   回调接口
     * @return inputPin的结果
     * -2 参数错误
     * -1 异常
     */
    @Override
    public int inputOnlinePin(int[] pinLen, int timeout, byte[] panBlock, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode,
                              final OnPinPadInputListener listener) {
        try {
            // Every rejected argument returns -2 before the keypad is touched.
            if (panBlock == null || panBlock.length < 13 || pinLen == null || pinLen.length == 0 || timeout < 0
                    || mKeyIdx < 0 || pinAlgMode == null || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    // A nonzero code from the keypad is forwarded unchanged after the entry is
                    // cancelled.
                    if (retCode != 0) {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    } else {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // DUKPT keys are not looked up in the key table, so a missing record is
                        // only an error for DES, SM4 and AES. For DUKPT, tpkIdx stays 0.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;

                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                                // A real index of -1 means no TPK is loaded at that slot. The
                                // listener gets -7001 here, and the method returns before the
                                // shared cancel and result mapping below.
                                if (tpkIdx == -1) {
                                    listener.onInputResult(-7001, new byte[8]);
                                    Ddi.ddi_pin_input_cancel();
                                    return;
                                }
                            }

                            //处理传进来的pan
                            byte[] pan = new byte[8];
                            if (panBlock != null) {
                                LogUtils.debug("panBlock length {}", panBlock.length);
                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                // Takes the rightmost 12 digits before the final check digit and
                                // hex-packs them into bytes 2..7, leaving bytes 0..1 zero. Needs
                                // at least 13 characters, which is why panBlock shorter than 13 is
                                // rejected. Example: "1234567890123456" gives substring
                                // "456789012345", so pan = 00 00 45 67 89 01 23 45.
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)), 0, pan, 2, 6);
                            }

                            // The old interface only computes DES PIN blocks. SM4 and DUKPT leave
                            // ret at -1, which is reported as -7999.
                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        //旧的接口不支持SM4、DUKPT
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;
                                    case SM4:
                                    case DUKPT:
                                        ret = -1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int[] len = new int[1];
                                // The inner-key session is opened before the switch and closed
                                // after it, so every branch runs inside it.
                                Ddi.ddi_innerkey_open();

                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0,
                                                tpkIdx,
                                                (byte) 0,
                                                mIv,
                                                8,
                                                pan,
                                                len,
                                                pinblockdata);
                                        break;
                                    case SM4:
                                        byte[] tmp = new byte[16];
                                        pinblockdata = new byte[16];
                                        // SM4 works on a 16-byte block, so the 8-byte PAN goes
                                        // into the second half and bytes 0..7 stay zero.
                                        System.arraycopy(pan, 0, tmp, 8, 8);
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3,
                                                tpkIdx,
                                                (byte) 0,
                                                mIv,
                                                16,
                                                tmp,
                                                len,
                                                pinblockdata);
                                        break;
                                    case DUKPT:
                                        // bdk index
                                        int gId = 0;
                                        int kId = 0;
                                        // Key indexes below 10 map to group 0 with the same index.
                                        // From 10 up they map to group 1 at mKeyIdx - 10, e.g. 12
                                        // gives gId 1, kId 2.
                                        if (mKeyIdx < 10) {
                                            gId = 0;
                                            kId = mKeyIdx;
                                        } else {
                                            gId = 1;
                                            kId = mKeyIdx - 10;
                                        }

                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                            if (dukptAESGenerateKeyTypeEnum != null) {
                                                pinblockdata = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(gId, kId, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, pan, pinblockdata);
                                            } else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            // The DES DUKPT call takes a 6-byte PAN with no
                                            // leading zero bytes, unlike the 8-byte layout built
                                            // above.
                                            pan = new byte[6];
                                            if (panBlock != null) {
                                                LogUtils.debug("panBlock length {}", panBlock.length);
                                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)), 0, pan, 0, 6);
                                            }
                                            // The DUKPT module is opened and closed around this
                                            // single call only.
                                            Ddi.ddi_dukpt_open();
                                            ret = Ddi.ddi_dukpt_get_pin((byte) gId,
                                                    kId,
                                                    0,
                                                    pan,
                                                    pinblockdata);
                                            Ddi.ddi_dukpt_close();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock length {}", pinblockdata.length);
                        }

                        // Ends the PIN entry session on every path that reaches here, whether the
                        // block was computed or not.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                        // Only three outcomes reach the caller: 0 with the PIN block, -7001 for a
                        // missing key, and -7999 for any other failure, including -7010 and -2
                        // from calculatePinBlock. Failures always carry 8 zero bytes.
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception |
                NoSuchMethodError |
                UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * 触发获取Pin. </br>
     *
     * @param pinLen        设置pin长度，可设置多个长度
     * @param timeout       设置密码超时时间，单位：秒
     * @param cardNumber    卡号，ISO9564FMT0、ISO9564FMT3、ISO9564FMT4时不能为空
     * @param mKeyIdx       密钥索引
     * @param pinAlgMode    在线加密算法类型
     * @param listener      inputPin回调事件
     * @return inputPin的结果
     * -2 参数错误
     * -1 异常
     */
    @Override
    public int inputOnlinePin(int[] pinLen, int timeout, String cardNumber, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode,
                              final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 ||
                    pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 ||
                    pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                // These formats put the PAN into the block, so they cannot work without a card
                // number.
                if (TextUtils.isEmpty(cardNumber)) {
                    LogUtils.error("CardNumber need non-null");
                    return -2;
                }
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode != 0) {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    } else {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;

                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                                if (tpkIdx == -1) {
                                    listener.onInputResult(-7001, new byte[8]);
                                    Ddi.ddi_pin_input_cancel();
                                    return;
                                }
                            }

                            //处理传进来的pan
                            byte[] pan = new byte[8];
                            byte[] panBlock = cardNumber == null ? new byte[0] : cardNumber.getBytes();
                            LogUtils.debug("panBlock length {}", panBlock.length);
                            String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                            // Same PAN packing as the byte[] overload: the 12 digits before the
                            // last one, when there are at least 13 characters (formats 1 and 2
                            // need no card number). Example: "6222021234567890123" (19 digits)
                            // gives "021234567890".
                            if (cardNo.length() >= 13) {
                                String cardNo2 = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo2), 0, pan, 2, 6);
                            }

                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        //旧的接口不支持SM4、DUKPT
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;
                                    case SM4:
                                    case DUKPT:
                                        ret = -1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                Ddi.ddi_innerkey_open();

                                switch (mAlgMode) {
                                    // AES and SM4 deliberately fall through into the DES case
                                    // after sizing the buffer to 16 bytes. DES uses 8 bytes unless
                                    // the format is ISO9564FMT4, which also needs 16.
                                    case AES:
                                    case SM4:
                                        pinblockdata = new byte[16];
                                    case DES:
                                        if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                            pinblockdata = new byte[16];
                                        }
                                        ret = calculatePinBlock(mAlgMode, pinAlgMode,
                                                0, tpkIdx, cardNumber, pinblockdata);
                                        break;
                                    case DUKPT:
                                        // bdk index
                                        int gId = 0;
                                        int kId = 0;
                                        // Same group split as the byte[] overload: 0..9 go to
                                        // group 0, and 10 and above go to group 1 at mKeyIdx - 10.
                                        if (mKeyIdx < 10) {
                                            gId = 0;
                                            kId = mKeyIdx;
                                        } else {
                                            gId = 1;
                                            kId = mKeyIdx - 10;
                                        }
                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                            if (dukptAESGenerateKeyTypeEnum != null) {
                                                pinblockdata = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(gId, kId, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, panBlock, pinblockdata);
                                            } else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            //如果AES密钥模式枚举值为空，默认2个tdea的密钥模式生成pinblock
                                            if (dukptAESGenerateKeyTypeEnum == null) {
                                                dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                            }
                                            ret = DukptUtils.dukptCalculatePin(gId, kId, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, pan, pinblockdata);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock length {}", pinblockdata.length);
                        }

                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception |
                NoSuchMethodError |
                UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    private int calculatePinBlock(AlgorithmModeEnum algorithmModeEnum,
                                  PinAlgorithmModeEnum pinModeEnum,
                                  int groupId,
                                  int keyIndex,
                                  String cardNumber,
                                  byte[] pinBlock) {
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algorithmModeEnum, pinModeEnum, keyIndex);
        LogUtils.debug("calculatePinBlock cardNumber length:{}", cardNumber == null ? 0 : cardNumber.length());
        int ret;

        //开启pin键盘
        int[] devhandle = new int[10];
        // If the device cannot open, -7010 is returned and nothing is closed.
        ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        int mode = 0;

        switch (algorithmModeEnum) {
            case DES:
                mode = 0;
                break;
            case SM4:
                mode = 3;
                break;
            case AES:
                mode = 4;
                break;
            // Algorithms other than DES, SM4 and AES are rejected with -2.
            default:
                return -2;
        }

        int pinMode = 0;
        if (pinModeEnum != null) {
            switch (pinModeEnum) {
                case ISO9564FMT1:
                    pinMode = 256;
                    break;
                case ISO9564FMT2:
                    pinMode = 512;
                    break;
                case ISO9564FMT3:
                    pinMode = 768;
                    break;
                case ISO9564FMT4:
                    pinMode = 1024;
                    break;
                default:
                    pinMode = 0;
                    break;
            }
        }

        int[] pinblocklen = new int[1];
        // On input this is the capacity of pinBlock. The device may write back the actual length.
        pinblocklen[0] = pinBlock.length;
        // The top bit is always set, the PIN format sits in bits 8..10 and the algorithm in the
        // low bits. Example: AES with ISO9564FMT4 gives 0x80000000 | 0x400 | 4 = 0x80000404.
        // ISO9564FMT0 and a null format both leave pinMode at 0.
        int pinBlockMode = 0x80000000 | pinMode | mode;
        byte[] pan = cardNumber == null ? new byte[0] : cardNumber.getBytes();
        ret = GeneralDdi.ddi_pinpad_getpinblock(devhandle[0], pinBlockMode, groupId, keyIndex, pan.length, pan, pinblocklen, pinBlock);
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        Ddi.ddi_pinpad_closedevice(0, devhandle);
        return ret;
    }

    /**
     * Like calculatePinBlock, but no PAN is passed to the device (length 0, null).
     */
    private int calculatePinBlockP2PE(AlgorithmModeEnum algorithmModeEnum,
                                      PinAlgorithmModeEnum pinModeEnum,
                                      int groupId,
                                      int keyIndex,
                                      byte[] pinBlock) {
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algorithmModeEnum, pinModeEnum, keyIndex);
        int ret;

        //开启pin键盘
        int[] devhandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        int mode = 0;

        switch (algorithmModeEnum) {
            case DES:
                mode = 0;
                break;
            case SM4:
                mode = 3;
                break;
            case AES:
                mode = 4;
                break;
            default:
                return -2;
        }

        int pinMode = 0;
        if (pinModeEnum != null) {
            switch (pinModeEnum) {
                case ISO9564FMT1:
                    pinMode = 256;
                    break;
                case ISO9564FMT2:
                    pinMode = 512;
                    break;
                case ISO9564FMT3:
                    pinMode = 768;
                    break;
                case ISO9564FMT4:
                    pinMode = 1024;
                    break;
                default:
                    pinMode = 0;
                    break;
            }
        }

        int[] pinblocklen = new int[1];
        pinblocklen[0] = pinBlock.length;
        int pinBlockMode = 0x80000000 | pinMode | mode;
        // Exceptions and missing native methods are swallowed so the device is still closed below.
        try {
            ret = Ddi.ddi_pinpad_getpinblock(devhandle[0], pinBlockMode, groupId, keyIndex, 0, null, pinblocklen, pinBlock);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
        }
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        Ddi.ddi_pinpad_closedevice(0, devhandle);
        return ret;
    }

    /**
     * Reset the timeout value for inputPin command given key board inactivity
     *
     * @param seconds the timeout value , range:30-120s
     * @return result of ddi_set_pin_time_out
     */
    public int resetInputPinTimeout(int seconds) {
        LogUtils.debug("resetInputPinTimeout seconds:{}", seconds);
        // Values are clamped into 30..120, e.g. 10 becomes 30 and 200 becomes 120.
        if (seconds < 30) {
            seconds = 30;
        } else if (seconds > 120) {
            seconds = 120;
        }
        GeneralDdi generalDdi = new GeneralDdi();
        int ret = generalDdi.ddi_set_pin_time_out(seconds);
        LogUtils.debug("resetInputPinTimeout ret:{}", ret);
        return ret;
    }

    @Override
    public int inputOnlinePinP2PE(int[] pinLen, int timeout, int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, OnPinPadInputListener listener) {
        try {
            // Bad arguments reset any session state and return -2 without starting input.
            if ((pinLen == null || pinLen.length == 0)
                    || timeout < 0 || mKeyIdx < 0
                    || pinAlgMode == null  || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    // The pin block is computed only when entry finishes with 0. Any other code
                    // cancels input and is passed on with 8 zero bytes.
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // DUKPT does not need a database record, so a missing record is an error
                        // only for the other algorithms.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (null != keyBean) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                                // A stored index of -1 reports -7001 and ends the pin session
                                // before the inner key store is opened.
                                if (tpkIdx == -1) {
                                    listener.onInputResult(-7001,new byte[8]);
                                    Ddi.ddi_pin_input_cancel();
                                    return;
                                }
                            }
                            Ddi.ddi_innerkey_open();

                            switch (mAlgMode) {
                                // SM4 and AES fall through into the DES case on purpose. They get
                                // a 16-byte block. DES gets 8 bytes unless ISO 9564 format 4 is
                                // requested, which also needs 16.
                                case SM4:
                                case AES:
                                    pinblockdata = new byte[16];
                                case DES:
                                    if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                        pinblockdata = new byte[16];
                                    }
                                    ret = calculatePinBlockP2PE(mAlgMode, pinAlgMode, 0, tpkIdx, pinblockdata);
                                    break;
                                case DUKPT:
                                    int groupIdx, keyIdx;
                                    // Indexes below 10 select group 0. Indexes of 10 and above
                                    // select group 1 with 10 subtracted, so 13 becomes group 1,
                                    // key 3.
                                    if (mKeyIdx < 10) {
                                        groupIdx = 0;
                                        keyIdx = mKeyIdx;
                                    } else {
                                        groupIdx = 1;
                                        keyIdx = mKeyIdx - 10;
                                    }
                                    // AES DUKPT needs the key type set beforehand. Without it ret
                                    // stays -1 and the listener receives -7999.
                                    if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                        if (dukptAESGenerateKeyTypeEnum != null) {
                                            pinblockdata = new byte[16];
                                            ret = DukptUtils.dukptCalculatePinP2PE(groupIdx, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, pinblockdata);
                                        } else {
                                            LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            ret = -1;
                                        }
                                    } else {
                                        // For DES DUKPT an unset key type defaults to 2TDEA and is
                                        // stored in the field, so it stays in effect for later
                                        // calls.
                                        if (dukptAESGenerateKeyTypeEnum == null) {
                                            dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                        }
                                        ret = DukptUtils.dukptCalculatePinP2PE(groupIdx, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, pinblockdata);
                                    }
                                    break;
                            }
                            Ddi.ddi_innerkey_close();
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                        }
                        // On the success path the pin input session is always cancelled, whether
                        // or not the pin block was computed.
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);

                        // Only 0 delivers the pin block. -7001 is passed on as is, and every other
                        // failure becomes -7999; both carry 8 zero bytes.
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        }else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputOfflinePin(final int[] pinLen, int timeout, final OnPinPadInputListener listener) {
        try {
            if (listener == null
                    || (pinLen == null || pinLen.length == 0)
                    || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // The external pad takes the first and last entries as min and max, so pinLen must
                // be ascending here. The internal path sorts its own copy instead.
                int min = pinLen[0];
                int max = pinLen[pinLen.length - 1];

                return mExternalPinPad.inputOfflinePin(min, max, timeout, new OnPinPadInputListener() {
                    @Override
                    public void onSendKey(byte keyCode) {
                    }

                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        LogUtils.debug("retCode:{}", retCode);
                        // Offline pin results never carry data; the listener always gets 8 zero
                        // bytes.
                        listener.onInputResult(retCode, new byte[8]);
                    }
                });
            } else {
                return inputPin(pinLen, timeout, new OnInputPinListener() {

                    @Override
                    public void onInputResult(int retCode) {
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                        listener.onSendKey(keyCode);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputPinExternal(int mKeyIdx,
                                int minLen,
                                int maxLen,
                                String pan, int timeout, OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        if (minLen < 4 || maxLen > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (pan == null || pan.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (mAlgMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        mExOnInputPinListener = new OnPinPadInputListener() {
            @Override
            public void onSendKey(byte keyCode) {

            }

            @Override
            public void onInputResult(int retCode, byte[] data) {
                // -6 from the external pad is reported as -7004, the same code cancelInput uses.
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, data);
                // Clearing the field ends the session as far as isInputting is concerned.
                mExOnInputPinListener = null;
            }
        };

        // Takes the 12 PAN digits before the final check digit and packs them as 6 bytes at offset
        // 2, leaving the first two bytes zero. For a 16-digit PAN this is substring(3, 15).
        System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 13, pan.length() - 1)), 0,
                panBlock, 2, 6);
        int result = mExternalPinPad.inputPinExt(mKeyIdx, mAlgMode, minLen, maxLen, panBlock, timeout, mExOnInputPinListener);
        LogUtils.debug("inputPinExt {}", result);

        return result;
    }

    /**
     * Returns "mode" from pinpad.properties on the classpath. It returns 0 when the file or key is
     * missing or empty, or when reading fails.
     */
    private int getPinPadInterfaceMode() {
        try {
            InputStream is = this.getClass().getResourceAsStream("/assets/pinpad.properties");
            if (is != null) {
                Properties pros = new Properties();
                pros.load(is);
                is.close();
                String mode = pros.getProperty("mode");
                if (!TextUtils.isEmpty(mode)) {
                    return Integer.valueOf(mode);
                }
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Ends a pin session. It cancels the timer and drops the listener, which makes isInputting
     * false for the internal pad.
     */
    private void doOnFinishGetPinPress() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mOnInputPinListener = null;

        // The virtual pad is torn down only when no custom layout was set. With a custom layout,
        // pin mode is exited, keys are closed and the flag is cleared, so a layout applies to one
        // session only.
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            if (mPinControl != null) {
                mPinControl.exit_check();
                mPinControl.hide_surface();
                mPinControl.close_pincontrol();
            }
        }
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_exit_pinMode();

            Ddi.ddi_key_close();
            mIsHaveSetPinpadLayout = false;
        }
    }

    private void doOnStartGetPinPress(int[] pinLen, int timeout) {
        // Sorts a copy so the caller's array keeps its order; {6, 4, 12} gives min 4 and max 12.
        // An empty array would throw here, so callers reject it first.
        int[] supportPinLen = Arrays.copyOf(pinLen, pinLen.length);
        Arrays.sort(supportPinLen);
        int min = supportPinLen[0];
        int max = supportPinLen[Math.max(0, supportPinLen.length - 1)];
        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);
        int result = Ddi.ddi_pin_input(min, max, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", result);

        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            // Random mode is set only when a keyboard mode was chosen: 2 for accessibility, 1 for
            // fixed, 0 for anything else.
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            // If the native library lacks this call, the error is logged and input continues
            // without setting the mode.
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }
        // Paired with ddi_key_close in doOnFinishGetPinPress.
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();

        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            mPinControl = new PinControl();
            mPinControl.open_pincontrol();
            mPinControl.set_asterisk_count(min, max);
            int viewMode = getPinPadInterfaceMode();
            // A non-zero mode from pinpad.properties wins. A mode of 0 falls back to the ordinal
            // of the configured view mode, if one is set.
            if (viewMode == 0 && mViewMode != null) {
                viewMode = mViewMode.ordinal();
            }
            mPinControl.set_pinmode(viewMode);
            mPinControl.show_new_pad();
        }
    }

    @Override
    public boolean isInputting() {
        try {
            // An internal session needs both the listener and the timer; an external one needs
            // only its listener.
            if ((mOnInputPinListener != null && mTimer != null)
                    || mExOnInputPinListener != null) {
                return true;
            }

            return false;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean cancelInput() {
        try {
            OnInputPinListener listener = mOnInputPinListener;
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7004);
                mOnInputPinListener = null;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                mExternalPinPad.extPinPadCancel();
                // The external listener receives -7004 with null data and then clears itself.
                if (mExOnInputPinListener != null) {
                    mExOnInputPinListener.onInputResult(-7004, null);
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getRandomNum(byte[] rand) {
        int result = -1;
        if (null == rand || rand.length == 0) return -2;
        try {
            result = Ddi.ddi_security_rand(rand.length, rand);
            // Any non-zero native result is reported as -1. Null or empty input returns -2 before
            // the call.
            if (0 != result) {
                result = -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    @Override
    public byte[] encryptTrackData(int mKeyIdx, byte[] trackData, int trackDataLen) {

        try {
            // trackDataLen must lie between 1 and the array length. Only DES and SM4 are handled;
            // anything else returns null.
            if (mKeyIdx < 0 || trackData == null
                    || trackData.length == 0 || trackData.length < trackDataLen || trackDataLen <= 0) {
                return null;
            }

            boolean sm4FF = false;
            byte[] data;

            byte[] operatData;
            int idx = 0;
            switch (mAlgMode) {
                case DES:
                    if (trackData.length < 9 || trackDataLen < 9 || trackData.length < trackDataLen) return null;

                    data = Arrays.copyOfRange(trackData, 0, trackDataLen);
                    // Encrypts the 8 bytes that end one byte before the last. For 20 bytes that is
                    // bytes 11 to 18, and byte 19 stays in clear.
                    idx = data.length - 9;
                    operatData = Arrays.copyOfRange(data, idx, idx + 8);
                    break;
                case SM4:
                    data = Arrays.copyOfRange(trackData, 0, trackDataLen);
                    // Short SM4 data has all but its last byte padded with 0xFF to 16 bytes. The
                    // result is 17 bytes: the 16 cipher bytes plus the original last byte. Longer
                    // data encrypts the 16 bytes ending one before the last.
                    if (data.length < 17) {
                        operatData = new byte[16];
                        Arrays.fill(operatData, (byte) 0xFF);
                        System.arraycopy(data, 0, operatData, 0, data.length - 1);
                        sm4FF = true;
                    } else {
                        idx = data.length - 17;
                        operatData = Arrays.copyOfRange(data, idx, idx + 16);
                    }
                    break;
                default:
                    return null;
            }

            byte[] enData = calcByWKey(mKeyIdx, WorkKeyTypeEnum.TDKEY, operatData, operatData.length, CalcModeEnum.ENCRYPT);
            if (enData != null) {
                if (sm4FF) {
                    byte[] encSm4Data = new byte[17];
                    System.arraycopy(enData, 0, encSm4Data, 0, enData.length);
                    encSm4Data[16] = data[data.length - 1];
                    return encSm4Data;
                } else {
                    System.arraycopy(enData, 0, data, idx, enData.length);
                }
                return data;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * XORs all 8-byte blocks and expands the result to 16 uppercase hex ASCII bytes. It encrypts
     * the first 8 with the MAC key, XORs the result with the last 8, and encrypts again. It
     * returns the first 8 hex characters of that result as ASCII, or null if any step fails.
     */
    private byte[] ecb(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null) {
            return null;
        }
        // Zero-pads to a multiple of 8, so 13 bytes become 16. Empty data leaves the XOR all
        // zeros.
        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        byte[] tmpXor8 = new byte[8];
        for (int i = 0; i < srcData.length / 8; i++) {
            tmpXor8 = ByteUtils.xor8(tmpXor8, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
            if (tmpXor8 == null) {
                return null;
            }
        }

        byte[] block = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpXor8).toUpperCase());

        byte[] tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,Arrays.copyOfRange(block, 0, 8), 8, keyMode, CalcModeEnum.ENCRYPT);

        if (tmp != null) {
            byte[] xorSecondHalf = ByteUtils.xor8(tmp, Arrays.copyOfRange(block, 8, 16));

            if (xorSecondHalf == null) {
                return null;
            }

            // Clears the intermediate result before the reference is reused.
            Arrays.fill(tmp, (byte) 0x00);
            tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,xorSecondHalf, 8, keyMode, CalcModeEnum.ENCRYPT);
        }

        if (tmp != null) {
            byte[] macAscii = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
            tmp = Arrays.copyOfRange(macAscii, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;
        }
        return null;
    }

    /**
     * SM4 MAC built from the XOR of all zero-padded 16-byte blocks, then two MAC-key encryptions
     * over its hex form. Returns null if any step returns null.
     */
    private byte[] ecbSm4(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] tmp;
        // Rounds up to whole 16-byte blocks with zero fill: 20 becomes 32, 32 stays 32.
        int len = (data.length + 15) / 16 * 16;
        byte[] srcData = new byte[len];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] finalXor16 = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            finalXor16 = ByteUtils.xor16(finalXor16, Arrays.copyOfRange(srcData, 16 * i, 16 * i + 16));
            if (finalXor16 == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(finalXor16));
        // The 16-byte XOR result becomes 32 upper-case ASCII hex digits. The first 16 digits are
        // encrypted, and that result is XORed with the last 16 digits, so the MAC depends on both
        // halves.
        byte[] finalXor16Asc = ByteUtils.string2ASCIIByteArray(
                ByteUtils.byteArray2HexString(finalXor16).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(finalXor16Asc));
        tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                Arrays.copyOfRange(finalXor16Asc, 0, 16), 16, CalcModeEnum.ENCRYPT);
        if (tmp != null) {
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
            byte[] firstXor16 = ByteUtils.xor16(tmp, Arrays.copyOfRange(finalXor16Asc, 16, 32));
            if (firstXor16 == null) {
                return null;
            }
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(firstXor16));
            Arrays.fill(tmp, (byte) 0x00);
            tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,
                    firstXor16, 16, CalcModeEnum.ENCRYPT);
        }
        if (tmp != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
            byte[] result = ByteUtils.string2ASCIIByteArray(
                    ByteUtils.byteArray2HexString(tmp).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(result));
            // Keeps only the first 8 ASCII hex digits of the final block, which are the first 4
            // cipher bytes in hex. For example, a block starting 1A 2B 3C 4D yields the bytes of
            // "1A2B3C4D".
            result = Arrays.copyOfRange(result, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(result));
            return result;
        }
        return null;
    }

    private byte[] cbc(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null) {
            return null;
        }
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            byte[] bOutData = new byte[8];
            // The built-in key hardware is tried first. Any nonzero ret falls back to software CBC
            // with the same MAC key, and either path yields 8 bytes.
            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.CBC, mKeyIdx,
                    WorkKeyTypeEnum.MACKEY, data, bOutData);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", ret);
            if (ret == 0) {
                return bOutData;
            }
            byte[] tmp;
            // Rounds up to whole 8-byte blocks with zero fill, so 13 bytes become 16.
            int len = (data.length + 7) / 8 * 8;
            byte[] srcData = new byte[len];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));
            tmp = new byte[8];
            for (int i = 0; i < srcData.length / 8; i++) {
                byte[] finalXor8 = ByteUtils.xor8(tmp, Arrays.copyOfRange(srcData, 8 * i, 8 * i + 8));
                if (finalXor8 == null) {
                    return null;
                }
                // Wipes the previous chained block before the reference is replaced. On the first
                // pass this clears the zero starting block.
                Arrays.fill(tmp, (byte) 0x00);
                tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, finalXor8, 8, keyMode, CalcModeEnum.ENCRYPT);
            }
            if (tmp != null) {
                LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp));
                return tmp;
            }
            return null;
        } else {
            int len = (data.length + 7) / 8 * 8;
            byte[] srcData = new byte[len];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));
            return mExternalPinPad.calcMacE99(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
        }
    }

    private byte[] cbcSm4(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] tmp;
        int len = (data.length + 15) / 16 * 16;
        byte[] srcData = new byte[len];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        tmp = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            byte[] finalXor16 = ByteUtils.xor16(tmp, Arrays.copyOfRange(srcData, 16 * i, 16 * i + 16));
            if (finalXor16 == null) {
                return null;
            }
            Arrays.fill(tmp, (byte) 0x00);
            tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, finalXor16, 16, CalcModeEnum.ENCRYPT);
        }
        if (tmp != null) {
            // The SM4 chain ends on a 16-byte block, and only its first 8 bytes are returned.
            tmp = Arrays.copyOfRange(tmp, 0, 8);
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;
        }
        return null;
    }

    /**
     * XORs all zero-padded 8-byte blocks together and encrypts the sum once with keyMode. No block
     * is encrypted between the XORs.
     */
    private byte[] mac9606(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null) {
            return null;
        }
        byte[] tmp;
        int len = (data.length + 7) / 8 * 8;
        byte[] srcData = new byte[len];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] finalXor8 = new byte[8];
        for (int i = 0; i < srcData.length / 8; i++) {
            finalXor8 = ByteUtils.xor8(finalXor8, Arrays.copyOfRange(srcData, 8 * i, 8 * i + 8));
            if (finalXor8 == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(finalXor8));
        tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, finalXor8, 8, keyMode, CalcModeEnum.ENCRYPT);
        if (tmp != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;
        }
        return null;
    }

    /**
     * SM4 form of mac9606: XOR the 16-byte blocks, encrypt once and return the first 8 bytes.
     */
    private byte[] mac9606Sm4(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] tmp;
        int len = (data.length + 15) / 16 * 16;
        byte[] srcData = new byte[len];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        byte[] finalXor16 = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            finalXor16 = ByteUtils.xor16(finalXor16, Arrays.copyOfRange(srcData, 16 * i, 16 * i + 16));
            if (finalXor16 == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(finalXor16));
        tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, finalXor16, 16, CalcModeEnum.ENCRYPT);
        if (tmp != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
            tmp = Arrays.copyOfRange(tmp, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;
        }
        return null;
    }

    /**
     * X9.19-style MAC: CBC with the KEY_FIRST part, then the closing decrypt/encrypt. The external
     * pinpad gets the data padded to a multiple of 8 bytes.
     */
    private byte[] x919(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            byte[] bOutData = new byte[8];
            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.X919, mKeyIdx,
                    WorkKeyTypeEnum.MACKEY, data, bOutData);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", ret);
            if (ret == 0) {
                return bOutData;
            }
            byte[] tmp;
            int len = (data.length + 7) / 8 * 8;
            byte[] srcData = new byte[len];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
            tmp = new byte[8];
            for (int i = 0; i < srcData.length / 8; i++) {
                byte[] finalXor8 = ByteUtils.xor8(tmp, Arrays.copyOfRange(srcData, 8 * i, 8 * i + 8));
                if (finalXor8 == null) {
                    return null;
                }
                Arrays.fill(tmp, (byte) 0x00);
                tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, finalXor8, finalXor8.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                // Unlike cbc, a failed block encryption ends the X9.19 chain at once with null.
                if (tmp == null) {
                    return null;
                }
            }
            // Final X9.19 step: the last chained block is decrypted with the KEY_LAST part and
            // encrypted again with KEY_FIRST. If the decrypt returns null, the encrypt is skipped
            // and null is returned.
            tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp, tmp.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
            if (tmp != null) {
                tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp, tmp.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
            }
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;
        } else {
            int len = (data.length + 7) / 8 * 8;
            byte[] srcData = new byte[len];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(srcData));
            return mExternalPinPad.calcMacE919(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
        }
    }

    /**
     * Runs a MAC on the built-in key hardware and writes the result to outData; callers pass an
     * 8-byte buffer. Returns the native code, or -1 or -6 before any device call.
     */
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum modeEnum, int mKeyIdx,
                                            WorkKeyTypeEnum wKeyType, byte[] inData, byte[] outData) {
        LogUtils.debug("ddi_innerkey_ioctl_calc_mac mode:{} mKeyIdx:{} wKeyType:{}", modeEnum, mKeyIdx, wKeyType);
        byte[] buf = new byte[inData.length + 64];
        int[] outLen = new int[1];
        int offset = 0;
        byte alg;
        switch (modeEnum) {
            case CBC:
                alg = 4;
                break;
            case X919:
                alg = 5;
                break;
            case AES_CMAC:
                alg = 6;
                break;
            default:
                // Unsupported modes return -6 before the key store is queried.
                return -6;
        }

        // algorithm byte followed by four zero bytes
        buf[offset++] = alg;
        buf[offset++] = 0;
        buf[offset++] = 0;
        buf[offset++] = 0;
        buf[offset++] = 0;

        int nMacIdx;
        DBUtils dbUtils = new DBUtils();
        // The stored record maps the caller's key index to real hardware indexes. The DB handle is
        // closed before the result is checked. A missing record returns -1.
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            LogUtils.error("key not exist");
            return -1;
        }
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            nMacIdx = keyBean.getTakRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            nMacIdx = keyBean.getTdkRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            nMacIdx = keyBean.getTpkRealIndex();
        } else {
            // Any work key type other than MAC, TD or PIN uses the TEK index.
            nMacIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", nMacIdx);
        // -1 here means no real index is stored for this work key type, and it is returned as the
        // error.
        if (nMacIdx == -1) {
            return -1;
        }

        byte[] idx = ByteUtils.intToBytes(nMacIdx);
        byte[] lengh = ByteUtils.intToBytes(inData.length);
        // After the five header bytes come the 4-byte real key index, the 4-byte data length and
        // the data. With 20 data bytes, offset ends at 33 and is sent as the request length. The
        // 64 spare bytes in buf always hold the 13-byte header.
        System.arraycopy(idx, 0, buf, offset, 4);
        offset += 4;
        System.arraycopy(lengh, 0, buf, offset, 4);
        offset += 4;
        System.arraycopy(inData, 0, buf, offset, inData.length);
        offset += inData.length;

        // The inner key device is opened just for this call and closed after it.
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_ioctl_for_java(9, offset, buf, outLen, outData);
        Ddi.ddi_innerkey_close();

        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, outLen[0]);
        return ret;
    }

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algMode) {
        // A null argument is ignored and the previous mode stays in effect. The other setters here
        // follow the same rule.
        if (algMode == null) {
            return;
        }
        mAlgMode = algMode;
    }

    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        if (cipherMode == null) {
            return;
        }
        mCipherMode = cipherMode;
    }

    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }
        mIv = iv;
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum modeEnum) {
        if (modeEnum == null) {
            return;
        }
        mKeyboardMode = modeEnum;
    }

    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearModeEnum) {
        if (clearModeEnum == null) {
            return;
        }
        mClearMode = clearModeEnum;
        // CLEAR is sent as 0 and any other mode as 1. Native failures are only printed, so
        // mClearMode keeps the new value even if the device was not updated.
        try {
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(mClearMode) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskModeEnum) {
        if (maskModeEnum == null) {
            return;
        }
        mMaskMode = maskModeEnum;
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewModeEnum) {
        if (viewModeEnum == null) {
            return;
        }
        mViewMode = viewModeEnum;
    }

    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum algorithmModeEnum) {
        if (algorithmModeEnum == null) {
            return;
        }
        dukptAlgorithmModeEnum = algorithmModeEnum;
    }

    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum) {
        // Unlike the other setters this accepts null and clears the type, after which AES DUKPT
        // injection returns -1.
        this.dukptAESGenerateKeyTypeEnum = dukptAESGenerateKeyTypeEnum;
    }

    @Override
    public int dukptKeyInject(int mKeyIdx,
                              DukptKeyTypeEnum dukptKeyTypeEnum,
                              byte[] abyData,
                              int nDataLen,
                              byte[] abyKsnData) {
        if (mKeyIdx < 0 ||
                dukptKeyTypeEnum == null ||
                abyData == null) {
            return -2;
        }

        try {
            // Empty data, data shorter than nDataLen or a null KSN return -2. These checks run
            // before the interface flag, so bad arguments report -2 even where the interface is
            // unsupported.
            if (abyData.length == 0 || abyData.length < nDataLen || null == abyKsnData) {
                return -2;
            }

            if (!mIsSupportNewInterface) {
                return -1;
            }

            // Only the upper bound is checked here; negatives were rejected above.
            if (mKeyIdx > MAX_DUKPT_INDEX) {
                return -7002;
            }

            int mGroup; //分组
            int realMKeyIdx; //主秘钥索引

            // Indexes 0 to 9 map to group 0 with the same index. Indexes 10 to 100 map to group 1
            // minus 10, so 25 becomes group 1 key 15.
            if (mKeyIdx < 10) {
                mGroup = 0;
                realMKeyIdx = mKeyIdx;
            } else {
                mGroup = 1;
                realMKeyIdx = mKeyIdx - 10;
            }

            int ksnLength = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksnLength = 12;
            }

            // a short KSN is right-aligned and padded with 0xFF on the left
            byte[] abyKsn = new byte[ksnLength];
            if (abyKsnData.length >= ksnLength) {
                System.arraycopy(abyKsnData, 0, abyKsn, 0, ksnLength);
            } else {
                Arrays.fill(abyKsn, (byte) 0xFF);
                System.arraycopy(abyKsnData, 0, abyKsn, ksnLength - abyKsnData.length, abyKsnData.length);
            }

            LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);

            int result = -1;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                // AES needs a key type from setDukptAESGenerateKeyType, which also accepts null.
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }
                if (isN5SModel()) {
                    LogUtils.debug("====N5S dukpt key inject====");
                    result = N5SDukptUtils.dukptKeyInject(mGroup, realMKeyIdx, dukptKeyTypeEnum, abyData,
                            nDataLen, abyKsnData, dukptAESGenerateKeyTypeEnum);
                    LogUtils.debug("dukpt key inject return:{}", result);
                    return result == 0 ? 0 : -1;
                } else {
                    result = DukptUtils.dukptKeyInject(mGroup, realMKeyIdx, dukptKeyTypeEnum, abyData,
                            nDataLen, abyKsnData, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                Ddi.ddi_dukpt_open();
                // BDK is sent as key type 2 and every other type as 1. Only the first nDataLen
                // bytes of abyData are injected.
                result = Ddi.ddi_dukpt_inject((byte) mGroup, (byte) realMKeyIdx,
                        dukptKeyTypeEnum.equals(DukptKeyTypeEnum.BDK) ? 2 : 1,
                        Arrays.copyOfRange(abyData, 0, nDataLen), (byte) nDataLen,
                        abyKsn, (byte) abyKsn.length);
                Ddi.ddi_dukpt_close();
            }

            LogUtils.debug("dukpt key inject return:{}", result);
            // Any nonzero native result is collapsed to -1.
            return result == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int dukptCipherKeyInject(int mKeyIdx, int to, WorkKeyTypeEnum kcvMode, DukptKeyTypeEnum type, CalcModeEnum cryp, byte[] key, byte[] ksn) {
        int result;
        if (mKeyIdx < 0 || type == null || to < 0 || key == null || ksn == null || cryp == null) {
            return -2;
        }
        try {
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", mKeyIdx, to, type, key.length);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", kcvMode, cryp, ByteUtils.byteArray2HexString(ksn));
            // Only double-length (16) and triple-length (24) keys are accepted. The length byte in
            // tlv04 relies on this limit.
            if (key.length != 16 && key.length != 24) {
                LogUtils.debug("Key length error");
                return -2;
            }
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (mKeyIdx > MAX_DUKPT_INDEX) {
                return -7002;
            }
            byte[] tlv01 = new byte[4];
            Arrays.fill(tlv01, (byte) 0);
            if (mAlgMode == AlgorithmModeEnum.AES) {
                tlv01[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                tlv01[3] = 0x03;
            } else {
                tlv01[3] = 0x00;
            }
            if (mCipherMode == CipherModeEnum.ECB) {
                if (cryp == CalcModeEnum.DECRYPT) {
                    tlv01[0] = (byte) 0x80;
                }
            } else if (mCipherMode == CipherModeEnum.CBC) {
                if (cryp == CalcModeEnum.ENCRYPT) {
                    tlv01[0] = 0x40;
                } else {
                    tlv01[0] = (byte) 0xC0;
                }
            } else {
                LogUtils.debug("CipherModeEnum " + cryp + " is not support");
                return -7999;
            }
            // With kcvMode null, 'to' is passed through unchanged and tlv01[2] stays 0.
            int realIdx = to;
            if (kcvMode != null) {
                tlv01[2] = 1;
                // Maps the logical index to the hardware slot of the chosen work key type. Any
                // type other than MAC, TD or PIN resolves to the TEK slot.
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(to);
                dbUtils.close();
                if (keyBean == null) {
                    return -7001;
                }
                if (kcvMode == WorkKeyTypeEnum.MACKEY) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (kcvMode == WorkKeyTypeEnum.TDKEY) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (kcvMode == WorkKeyTypeEnum.PINKEY) {
                    realIdx = keyBean.getTpkRealIndex();
                } else {
                    realIdx = keyBean.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", realIdx);
                // A stored index of -1 means no key of that type exists under 'to'.
                if (realIdx == -1) {
                    return -7001;
                }
            }
            byte[] tlv02 = ByteUtils.intToBytes2(realIdx);
            // ECB ignores any IV the caller set and overwrites the field with zeros. CBC keeps the
            // IV, but its length must match the block size: 16 for AES and SM4, 8 for DES.
            if (mIv == null || mCipherMode == CipherModeEnum.ECB) {
                if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                    mIv = new byte[16];
                } else {
                    mIv = new byte[8];
                }
            } else {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                if ((mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4)&& mIv.length != 16) {
                    return -2;
                } else if (mAlgMode == AlgorithmModeEnum.DES && mIv.length != 8) {
                    return -2;
                }
            }
            // indexes below 10 belong to group 0, the rest to group 1
            int groupIdx, keyIdx;
            // For example, 12 maps to group 1, slot 2, and 100 maps to group 1, slot 90.
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }
            // KSN is cut or left-padded with 0xFF to 10 bytes
            byte[] ksnTemp = new byte[10];
            // For example, an 8-byte KSN becomes FF FF followed by the 8 bytes, and a 12-byte KSN
            // keeps only its first 10 bytes.
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, ksnTemp, 0, 10);
            } else {
                Arrays.fill(ksnTemp, (byte) 0xFF);
                System.arraycopy(ksn, 0, ksnTemp, 10 - ksn.length, ksn.length);
            }
            // Layout: type, group, slot, key length, key, KSN length, KSN. That is 31 bytes for a
            // 16-byte key and 39 for a 24-byte key.
            byte[] tlv04 = new byte[1 + 1 + 1 + 1 + key.length + 1 + ksnTemp.length];
            int pos = 0;
            tlv04[pos++] = type == DukptKeyTypeEnum.BDK ? (byte) 0 : (byte) 1;//BDK or IPEK
            tlv04[pos++] = (byte) groupIdx;//group
            tlv04[pos++] = (byte) keyIdx;//index
            tlv04[pos++] = (byte) key.length;
            System.arraycopy(key, 0, tlv04, pos, key.length);
            pos += key.length;
            tlv04[pos++] = (byte) ksnTemp.length;
            System.arraycopy(ksnTemp, 0, tlv04, pos, ksnTemp.length);

            int[] devhandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }
            // TLVs: 01 mode flags, 02 decryption key index, 03 IV, 04 DUKPT key block
            byte[] data = new byte[512];
            int i = 0;
            data[i++] = 1;
            data[i++] = 0;
            data[i++] = (byte) tlv01.length;
            System.arraycopy(tlv01, 0, data, i, tlv01.length);
            i += tlv01.length;
            data[i++] = 2;
            data[i++] = 0;
            data[i++] = (byte) tlv02.length;
            System.arraycopy(tlv02, 0, data, i, tlv02.length);
            i += tlv02.length;
            data[i++] = 3;
            data[i++] = 0;
            data[i++] = (byte) mIv.length;
            System.arraycopy(mIv, 0, data, i, mIv.length);
            i += mIv.length;
            data[i++] = 4;
            data[i++] = 0;
            data[i++] = (byte) tlv04.length;
            System.arraycopy(tlv04, 0, data, i, tlv04.length);
            i += tlv04.length;

            LogUtils.debug("DataLen:{} data:{}", i, ByteUtils.byteArray2HexString(data));

            int len[] = new int[1];
            int offset = 1;
            byte[] outData = new byte[128];
            // Only the first i bytes of data are sent. outData and len are not read, so success
            // depends only on ret.
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 15, offset, i, data, len, outData);
            LogUtils.debug("deal cmd ret:{}", ret);

            // The device is closed whether the command succeeded or not.
            Ddi.ddi_pinpad_closedevice(0, devhandle);
            result = ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            result = -1;
        }
        return result ;
    }

    @Override
    public void dukptKsnIncrease(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return;
        }
        try {
            if (!mIsSupportNewInterface) {
                return;
            }
            if (mKeyIdx > MAX_DUKPT_INDEX) {
                return;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()){
                    N5SDukptUtils.dukptKsnIncrease(mKeyIdx);
                } else {
                    DukptUtils.dukptKsnIncrease(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            }else{
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }
                Ddi.ddi_dukpt_open();
                Ddi.ddi_dukpt_add_ksncnt(groupIdx, keyIdx, (byte) 1);
                Ddi.ddi_dukpt_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while the counter is under its limit, -7016 at or past it, and -7001 when no KSN
     * can be read.
     */
    private int checkKsnExceedLimit(int mKeyIdx) {
        byte[] currentKsn = dukptCurrentKsn(mKeyIdx);
        if (currentKsn == null) {
            return -7001;
        }
        LogUtils.debug("checkKsnExceedLimit currentKsn:{}", ByteUtils.byteArray2HexString(currentKsn));
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            // The AES counter is KSN bytes 8 to 11, so the KSN needs at least 12 bytes. The DES
            // branch reads bytes 7 to 9 and needs at least 10.
            byte[] transactionCounter = new byte[4];
            System.arraycopy(currentKsn, 8, transactionCounter, 0, 4);
            LogUtils.debug("checkKsnExceedLimit transactionCounter:{}", ByteUtils.byteArray2HexString(transactionCounter));
            // The limit is compared as upper-case hex text of the same length, which follows
            // numeric order.
            if (ByteUtils.byteArray2HexString(transactionCounter).toUpperCase().compareTo(AES_KSN_LIMIT) >= 0) {
                return -7016;
            }
        } else {
            byte[] transactionCounter = new byte[3];
            System.arraycopy(currentKsn, 7, transactionCounter, 0, 3);
            LogUtils.debug("checkKsnExceedLimit transactionCounter:{}", ByteUtils.byteArray2HexString(transactionCounter));
            if (ByteUtils.byteArray2HexString(transactionCounter).toUpperCase().compareTo(DES_KSN_LIMIT) >= 0) {
                return -7016;
            }
        }
        return 0;
    }

    @Override
    public int dukptKsnIncreaseV2(int mKeyIdx) {
        int result = -1;
        if (mKeyIdx < 0) {
            return -2;
        }
        if (mKeyIdx > MAX_DUKPT_INDEX) {
            return -2;
        }
        try {
            if (!mIsSupportNewInterface) {
                return -1;
            }
            // The limit is checked before advancing, so a KSN already at its limit is never
            // incremented again.
            result = checkKsnExceedLimit(mKeyIdx);
            if (result != 0) {
                return result;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    result = N5SDukptUtils.dukptKsnIncrease(mKeyIdx);
                } else {
                    result = DukptUtils.dukptKsnIncrease(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }
                Ddi.ddi_dukpt_open();
                result = Ddi.ddi_dukpt_add_ksncnt(groupIdx, keyIdx, (byte) 1);
                Ddi.ddi_dukpt_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // An exception keeps the last assigned result. That is -1 if it was thrown before any
            // assignment, such as a KSN too short in checkKsnExceedLimit.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public byte[] dukptCurrentKsn(int mKeyIdx) {
        try {
            LogUtils.debug("dukptCurrentKsn mKeyIdx:{}", mKeyIdx);
            if (mKeyIdx < 0) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (mKeyIdx > MAX_DUKPT_INDEX) {
                return null;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()){
                    return N5SDukptUtils.dukptCurrentKsn(mKeyIdx);
                } else {
                    return DukptUtils.dukptCurrentKsn(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            }else{
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }

                // 24 bytes is the room given to the native call. Only the first ksnLen bytes are
                // returned.
                byte[] ksn = new byte[24];
                int[] ksnLen = new int[1];
                Ddi.ddi_dukpt_open();
                LogUtils.debug("dukptCurrentKsn groupIdx:{} keyIdx:{}", groupIdx, keyIdx);
                int result = Ddi.ddi_dukpt_getksn(groupIdx, keyIdx, ksnLen, ksn);
                LogUtils.debug("dukptCurrentKsn result:{} ksnLen:{}", result, ksnLen[0]);
                Ddi.ddi_dukpt_close();
                if (result == 0) {
                    byte[] data = new byte[ksnLen[0]];
                    System.arraycopy(ksn, 0, data, 0, ksnLen[0]);
                    LogUtils.debug("dukptCurrentKsn ksn:{}", ByteUtils.byteArray2HexString(data));
                    return data;
                } else {
                    return null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyType, byte[] calcData, int calcDataLen) {
        // Defaults to ECB with no IV.
        return dukptEncrypt(mKeyIdx, keyType, calcData, calcDataLen, DesAlgorithmModeEnum.ECB, null);
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyType, byte[] calcData, int calcDataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] IV) {
        try {
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX) {
                return null;
            }
            if (calcData == null || calcData.length == 0 || calcData.length < calcDataLen) {
                return null;
            }
            if (keyType == null) {
                return null;
            }
            if (desAlgorithmModeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                // AES DUKPT cannot derive keys until the key-generation type has been set, so null
                // is returned without calling native code.
                if (dukptAESGenerateKeyTypeEnum != null) {
                    if (isN5SModel()){
                        return  N5SDukptUtils.dukptEncrypt(mKeyIdx, keyType, calcData, calcDataLen, desAlgorithmModeEnum, IV, dukptAESGenerateKeyTypeEnum);
                    } else {
                        return  DukptUtils.dukptEncrypt(mKeyIdx, keyType, calcData, calcDataLen, desAlgorithmModeEnum, IV, dukptAESGenerateKeyTypeEnum);
                    }
                } else {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
            }else{
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }

                // Input is zero-padded to whole 8-byte blocks, and the output has the padded
                // length. For example, 13 bytes become 16.
                byte[] data = new byte[(calcDataLen + 7) / 8 * 8];
                byte[] paddedCalcData = new byte[(calcDataLen + 7) / 8 * 8];
                System.arraycopy(calcData, 0, paddedCalcData, 0, calcDataLen);

                Ddi.ddi_dukpt_open();
                // ECB sends 0 and any other mode sends 1. REQUEST keys send 0 and any other key
                // mode sends 1.
                byte desFlag = (byte) ((DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum)) ? 0 : 1);//des加密算法
                int keyFlag = (keyType.equals(DukptKeyModeEnum.REQUEST)) ? 0 : 1;//密钥类型
                int result = Ddi.ddi_dukpt_encrypt(groupIdx, keyIdx, desFlag, IV, keyFlag, paddedCalcData, paddedCalcData.length, data);
                LogUtils.debug("ddi_dukpt_encrypt result:{}", result);
                Ddi.ddi_dukpt_close();
                if (result == 0) {
                    return data;
                } else {
                    return null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int dukptDeleteKey(boolean isAll, int mKeyIdx) {
        try {
            LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{}", isAll, mKeyIdx);
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX) {
                return -2;
            }
            int result = DukptUtils.dukptDeleteKey(isAll, mKeyIdx);
            LogUtils.debug("dukptDeleteKey result:{}", result);
            if (result == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
            return -1;
        }
    }

    @Override
    public byte[] accountEncrypt(int mKeyIdx, DukptKeyModeEnum keyType, byte[] calcData, int calcDataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] IV) {
        try {
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX) {
                return null;
            }
            if (calcData == null || calcData.length == 0 || calcData.length < calcDataLen) {
                return null;
            }
            if (keyType == null) {
                return null;
            }
            if (desAlgorithmModeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }

            int groupIdx, keyIdx;
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            // REQUEST leaves 0x10 clear and ECB leaves 0x01 clear. For example, a non-REQUEST key
            // in a non-ECB mode gives 0x11.
            int mode = 0;
            if (DukptKeyModeEnum.REQUEST.equals(keyType)) {
                mode = mode | 0x00;
            } else {
                mode = mode | 0x10;
            }

            if (DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum)) {
                mode = mode | 0x00;
            } else {
                mode = mode | 0x01;
            }

            // The input is padded to 8-byte blocks, and the output has the padded length.
            byte[] data = new byte[(calcDataLen + 7) / 8 * 8];
            byte[] paddedCalcData = new byte[(calcDataLen + 7) / 8 * 8];
            System.arraycopy(calcData, 0, paddedCalcData, 0, calcDataLen);

            Ddi.ddi_dukpt_open();
            int result = Ddi.ddi_innerkey_account_encrypt(mode, groupIdx, keyIdx, paddedCalcData, paddedCalcData.length, IV, data);
            Ddi.ddi_dukpt_close();

            if (result == 0) {
                return data;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int inputOnlinePinEps(int[] pinLen, int timeout, byte[] transactionISN, final int mKeyIdx, final OnPinPadInputListener listener) {

        try {
            // The ISN must be exactly 6 bytes because it is copied as the fixed 6-byte value of
            // tag 0x05 in the command buffer below.
            if (transactionISN == null || transactionISN.length != 6) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;

            }
            // The first and last pinLen elements are read as length bounds, so the array may not
            // be empty.
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));

                // External pads take the first and last pinLen entries as the bounds. The result
                // comes back through the wrapper below, not through inputPin.
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length - 1], timeout, transactionISN, new OnPinPadInputListener() {

                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        if (retCode == 0 && data != null && data.length == 8) {
                            // desByWKey only runs the internal path, so switch type around the call
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                            byte[] pb = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, data, data.length, CalcModeEnum.ENCRYPT);
                            // Restores the external routing so later calls still go to the
                            // external pad.
                            mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;

                            LogUtils.debug("pb:{}", ByteUtils.byteArray2HexString(pb));

                            if (pb != null) {
                                listener.onInputResult(retCode, pb);
                            } else {
                                // Callers always get an 8-byte array, zero-filled on any failure,
                                // never null.
                                listener.onInputResult(-1, new byte[8]);
                            }


                        } else {
                            listener.onInputResult(retCode, new byte[8]);
                        }
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                    }
                });
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int tpkIdx = 0;

                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // Under DUKPT a missing key record is allowed and tpkIdx stays 0; any
                        // other mode needs the record.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        if (keyBean != null) {

                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}",tpkIdx);
                        }
                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();

                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int dest_is_sram = 0;
                        // Only element 0 is used as the handle, but the whole array is passed to
                        // closedevice.
                        int[] dev_handle = new int[10];
                        int ret = Ddi.ddi_pinpad_opendevice(dest_is_sram, dev_handle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);
                        if (ret != 0) {
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int dest_algo = 11;
                        byte[] data = new byte[512];
                        int offset = 0;
                        // Command buffer of tag, two-byte length (high byte first), value: tag 01
                        // (len 1), 02 (len 2, second byte is the key slot), 03 (len 1, CBC flag),
                        // optional 04 (IV), 05 (len 6, ISN). Without an IV the length is 4+5+4+9 =
                        // 22; an 8-byte IV adds 3+8, giving 33.
                        data[offset++] = 0x01;
                        data[offset++] = 0x00;
                        data[offset++] = 0x01;
                        data[offset++] = 0x01;
                        data[offset++] = 0x02;
                        data[offset++] = 0x00;
                        data[offset++] = 0x02;
                        data[offset++] = 0x00;
                        // Only the low 8 bits of the slot fit; a tpkIdx of 256 would be sent as 0.
                        data[offset++] = (byte) tpkIdx;
                        data[offset++] = 0x03;
                        data[offset++] = 0x00;
                        data[offset++] = 0x01;
                        data[offset++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
                        // The IV tag is sent only in CBC mode with a non-empty IV; in ECB mode tag
                        // 03 carries 0 and no IV follows.
                        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
                            data[offset++] = 0x04;
                            byte[] ivLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                            data[offset++] = ivLen[0];
                            data[offset++] = ivLen[1];
                            System.arraycopy(mIv, 0, data, offset, mIv.length);
                            offset += mIv.length;
                        }
                        data[offset++] = 0x05;
                        data[offset++] = 0x00;
                        data[offset++] = 0x06;
                        System.arraycopy(transactionISN, 0, data, offset, 6);
                        offset += 6;

                        LogUtils.debug("kekLen:{} data:{}", offset, ByteUtils.byteArray2HexString(data));
                        int flag = 0x01;
                        byte[] tmpResult = new byte[128];
                        int[] actLen = new int[1];
                        ret = Ddi.ddi_pinpad_deal_cmd(dev_handle[0], dest_algo, flag, offset, data, actLen, tmpResult);
                        if (ret != 0) {
                            Ddi.ddi_pinpad_closedevice(0x00, dev_handle);
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        ret = Ddi.ddi_pinpad_closedevice(0x00, dev_handle);
                        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(tmpResult));
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);
                        // Every path after inputPin reports success or failure also calls
                        // ddi_pin_input_cancel, which ends the PIN entry session.
                        ret = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                        byte[] resultBuffer = new byte[8];
                        // The PIN block is taken from response bytes 3 to 10; the first three
                        // bytes are not returned.
                        System.arraycopy(tmpResult, 3, resultBuffer, 0, 8);

                        listener.onInputResult(0, resultBuffer);

                    }else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }


            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {

            e.printStackTrace();
        }
        // Reached only after an exception. Validation failures return -2, and the normal paths
        // return the value from inputPin or the external pad.
        return -1;
    }

    @Override
    public boolean isExistExtPinPad() {
        if (mExternalPinPad == null) {
            return false;
        }
        // A pad counts as present only when the device-info query returns 0.
        int ret = mExternalPinPad.extPinPadGetDeviceInfo();
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int externalPinPadDisp(int row, int col, boolean switchMode, byte[] disp) {
        return mExternalPinPad.pinPadDisp(row, col, switchMode, disp);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    @Override
    public int elecSignature(String printCode, int timeout, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if (printCode == null || listener == null) {
            return -2;
        }

        return mExternalPinPad.signature(printCode, timeout, listener);

    }

    @Override
    public int EpsInputOnlinePin(int[] pinLen, int timeout, final int mKeyIdx, final OnEpsPinPadInputListener listener) {


        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int tpkIdx = 0;

                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            // Failures hand back a zero-filled 10-element handle array so the
                            // listener never gets null.
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        if (keyBean != null) {

                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", tpkIdx);
                        }
                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();

                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        int dest_is_sram = 0;
                        int[] dev_handle = new int[10];
                        int ret = Ddi.ddi_pinpad_opendevice(dest_is_sram, dev_handle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);
                        if (ret != 0) {
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        // On success the device stays open and the handle array goes to the
                        // listener. It is then used by EpsCalPinBlock and closed by
                        // EpsClosePinpad.
                        listener.onInputResult(0, dev_handle);

                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new int[10]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }


            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {

            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public byte[] EpsCalPinBlock(int mKeyIdx, int[] dev_handle, byte[] transactionISN) {
        if (dev_handle == null) {
            return null;
        }
        byte[] pinblock = null;
        int tpkIdx = 0;

        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        // Unlike the input path, a key record is required here even under DUKPT.
        if (keyBean == null) {
            LogUtils.error("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();

            return null;
        }
        if (keyBean != null) {

            tpkIdx = keyBean.getTpkRealIndex();
            LogUtils.debug("tpkIdx {}", tpkIdx);
        }

        int dest_algo = 11;
        byte[] data = new byte[512];
        int offset = 0;
        data[offset++] = 0x01;
        data[offset++] = 0x00;
        data[offset++] = 0x01;
        data[offset++] = 0x01;
        data[offset++] = 0x02;
        data[offset++] = 0x00;
        data[offset++] = 0x02;
        data[offset++] = 0x00;
        data[offset++] = (byte) tpkIdx;
        data[offset++] = 0x03;
        data[offset++] = 0x00;
        data[offset++] = 0x01;
        data[offset++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
            data[offset++] = 0x04;
            byte[] ivLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
            data[offset++] = ivLen[0];
            data[offset++] = ivLen[1];
            System.arraycopy(mIv, 0, data, offset, mIv.length);
            offset += mIv.length;
        }
        data[offset++] = 0x05;
        data[offset++] = 0x00;
        data[offset++] = 0x06;
        // transactionISN needs at least 6 bytes; a shorter or null array makes arraycopy throw.
        System.arraycopy(transactionISN, 0, data, offset, 6);
        offset += 6;

        LogUtils.debug("kekLen:{} data:{}", offset, ByteUtils.byteArray2HexString(data));
        int flag = 0x01;
        byte[] tmpResult = new byte[128];
        int[] actLen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(dev_handle[0], dest_algo, flag, offset, data, actLen, tmpResult);
        if (ret != 0) {
            ret = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
            return null;
        }


        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(tmpResult));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);

        pinblock = new byte[8];
        System.arraycopy(tmpResult, 3, pinblock, 0, 8);
        return pinblock;
    }

    @Override
    public int EpsClosePinpad(int[] dev_handle) {
        // A null handle returns -1 without touching the device. Otherwise 0 is always returned,
        // whatever the close and cancel calls report.
        if (dev_handle == null) {
            return -1;
        }
        int ret = Ddi.ddi_pinpad_closedevice(0x00, dev_handle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        ret = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);


        return 0;
    }

    /**
     * Starts timed key polling for a key component or password entry. Returns 0 once polling
     * starts, -1 while another entry is in progress or on error, and -2 for a null listener. The
     * result code and each echoed key come back through the listener on the timer thread.
     */
    private int inputKeyComponentSecure(final int[] pinLen, int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);

            // The caller's array is sorted in place. A null array throws here, so the catch block
            // reports -7999 and returns -1.
            Arrays.sort(pinLen);

            if(listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (isInputting()) {
                //正在输入密码
                return -1;
            }

            // The listener is stored before input starts so it is in place when the first tick
            // runs.
            mOnInputPinListener = listener;

            //开启键盘输入
            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();
            TimerTask timerTask = null;

            // The Ddi key-polling task is used on physical pinpads, and on virtual ones only once
            // a custom layout has been set; otherwise events come from mPinControl.
            if ((!Model.isVirtualPinPad())||mIsHaveSetPinpadLayout){
                timerTask = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            case -2:
                            case 1: {
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                break;
                            }
                            case -5: {//用户取消
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                break;
                            }
                            // The task is left scheduled, so the next tick polls again.
                            case -3: {//无动作
                                break;
                            }
                            case 0: {//用户按键
                                beep();
                                if (keyCode[0] == 13) {//上报确认按键
                                    // Confirm ends input only when the typed length equals one of
                                    // the allowed lengths; otherwise the key is ignored and
                                    // polling goes on. With {8}, confirming after 7 keys does
                                    // nothing.
                                    for (int pinlen : pinLen) {
                                        if (pinlen == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            // An allowed length of 0 lets an empty entry finish,
                                            // reported as -7003 instead of 0.
                                            listener.onInputResult(mBuffer.toByteArray().length <= 0 ? -7003 : 0);
                                            break;
                                        }
                                    }
                                } else if (keyCode[0] == 24) {
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                } else if (keyCode[0] == -2) {
                                    // A null mClearMode takes the reset branch, because equals on
                                    // the enum constant is false for null.
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        // The listener gets 8 for one key removed and -2 for the
                                        // whole entry cleared; both paths use the same codes.
                                        listener.onSendKey((byte) 8);
                                    } else {
                                        mBuffer.reset();
                                        listener.onSendKey((byte) -2);
                                    }
                                } else {
                                    mBuffer.write(keyCode[0]);
                                    listener.onSendKey(keyCode[0]);
                                }
                                break;
                            }
                            default: {//未定义错误
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                break;
                            }
                        }
                    }
                };
            }else {
                timerTask = new TimerTask() {
                    int ret;
                    int[] eventId = new int[1];
                    int[] bufLen = new int[1];
                    byte[] eventBuf = new byte[1024];


                    @Override
                    public void run() {
                        ret = mPinControl.get_next_event(eventId, bufLen, eventBuf);
                        if(ret > 0){
                            // Only events 4 (key) and 5 (clear) are echoed; 1 cancels, 2 and 3
                            // confirm, 6 ends with -7009 and any other id with -7999. A return of
                            // zero or less means no event yet and is skipped.
                            if(eventId[0] == 4 || eventId[0] == 5){
                                beep();
                                if(eventId[0] == 4){
                                    // The on-screen path stores '*' rather than the digit, so
                                    // mBuffer only counts keys here; the confirm check depends on
                                    // its length alone.
                                    mBuffer.write((byte) '*');
                                    if(PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }
                                    listener.onSendKey((byte) '*');
                                }else{
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        if(PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        listener.onSendKey((byte) 8);
                                    }else{
                                        mBuffer.reset();
                                        if(PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        listener.onSendKey((byte) -2);
                                    }
                                }
                            }else if(eventId[0] == 1){
                                beep();
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            }else if(eventId[0] == 2 || eventId[0] == 3){
                                beep();
                                if(pinLen != null){
                                    for (int pinlen : pinLen){
                                        if(pinlen == mBuffer.toByteArray().length){
                                            // Every ending branch on this path runs exit_check and
                                            // hide_surface before doOnFinishGetPinPress, so the
                                            // on-screen keypad is closed before the listener hears
                                            // the result.
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length <= 0 ? -7003 : 0);
                                            break;
                                        }
                                    }
                                }else {
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(mBuffer.toByteArray().length <= 0 ? -7003 : 0);
                                }
                            }else if(eventId[0] == 6){
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                            }else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                            }
                        }

                    }
                };
            }

            //轮询键盘
            mTimer.schedule(timerTask, 0, 200);
            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();

            if(listener != null) {
                listener.onInputResult(-7999);
            }

            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity pinpadLayout) {
        try {

            // External pinpads have no secure entry layout, so null is returned before any native
            // call.
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (null == pinpadLayout) {
                return null;
            }

            int[] layout = new int[60];
            int index = 0;
            // Position in this array, not the key name, sets which rectangle belongs to which key:
            // 15 slots of 4 ints (left, top, right, bottom), so Key2's left edge goes to
            // layout[4]. Slots 11 and 13 are filled with -1.
            layout[index++] = pinpadLayout.getKey1().left;//Key[0];
            layout[index++] = pinpadLayout.getKey1().top;//Key[1];
            layout[index++] = pinpadLayout.getKey1().right;//Key[2];
            layout[index++] = pinpadLayout.getKey1().bottom;//Key[3];
            layout[index++] = pinpadLayout.getKey2().left;//Key[4];
            layout[index++] = pinpadLayout.getKey2().top;//Key[5];
            layout[index++] = pinpadLayout.getKey2().right;//Key[6];
            layout[index++] = pinpadLayout.getKey2().bottom;//Key[7];
            layout[index++] = pinpadLayout.getKey3().left;//Key[8];
            layout[index++] = pinpadLayout.getKey3().top;//Key[9];
            layout[index++] = pinpadLayout.getKey3().right;//Key[10];
            layout[index++] = pinpadLayout.getKey3().bottom;//Key[11];
            layout[index++] = pinpadLayout.getKeyCancel().left;//Key[12];  CANCEL
            layout[index++] = pinpadLayout.getKeyCancel().top;//Key[13];
            layout[index++] = pinpadLayout.getKeyCancel().right;//Key[14];
            layout[index++] = pinpadLayout.getKeyCancel().bottom;//Key[15];
            layout[index++] = pinpadLayout.getKey4().left;//Key[16];
            layout[index++] = pinpadLayout.getKey4().top;//Key[17];
            layout[index++] = pinpadLayout.getKey4().right;//Key[18];
            layout[index++] = pinpadLayout.getKey4().bottom;//Key[19];
            layout[index++] = pinpadLayout.getKey5().left;//Key[20];
            layout[index++] = pinpadLayout.getKey5().top;//Key[21];
            layout[index++] = pinpadLayout.getKey5().right;//Key[22];
            layout[index++] = pinpadLayout.getKey5().bottom;//Key[23];
            layout[index++] = pinpadLayout.getKey6().left;//Key[24];
            layout[index++] = pinpadLayout.getKey6().top;//Key[25];
            layout[index++] = pinpadLayout.getKey6().right;//Key[26];
            layout[index++] = pinpadLayout.getKey6().bottom;//Key[27];
            layout[index++] = pinpadLayout.getKeyClear().left;//Key[28];  CLEAR
            layout[index++] = pinpadLayout.getKeyClear().top;//Key[29];
            layout[index++] = pinpadLayout.getKeyClear().right;//Key[30];
            layout[index++] = pinpadLayout.getKeyClear().bottom;//Key[31];
            layout[index++] = pinpadLayout.getKey7().left;//Key[32];
            layout[index++] = pinpadLayout.getKey7().top;//Key[33];
            layout[index++] = pinpadLayout.getKey7().right;//Key[34];
            layout[index++] = pinpadLayout.getKey7().bottom;//Key[35];
            layout[index++] = pinpadLayout.getKey8().left;//Key[36];
            layout[index++] = pinpadLayout.getKey8().top;//Key[37];
            layout[index++] = pinpadLayout.getKey8().right;//Key[38];
            layout[index++] = pinpadLayout.getKey8().bottom;//Key[39];
            layout[index++] = pinpadLayout.getKey9().left;//Key[40];
            layout[index++] = pinpadLayout.getKey9().top;//Key[41];
            layout[index++] = pinpadLayout.getKey9().right;//Key[42];
            layout[index++] = pinpadLayout.getKey9().bottom;//Key[43];
            layout[index++] = -1;//Key[44];
            layout[index++] = -1;//Key[45];
            layout[index++] = -1;//Key[46];
            layout[index++] = -1;//Key[47];
            layout[index++] = pinpadLayout.getKey10().left;//Key[48];
            layout[index++] = pinpadLayout.getKey10().top;//Key[49];
            layout[index++] = pinpadLayout.getKey10().right;//Key[50];
            layout[index++] = pinpadLayout.getKey10().bottom;//Key[51];
            layout[index++] = -1;//Key[52];
            layout[index++] = -1;//Key[53];
            layout[index++] = -1;//Key[54];
            layout[index++] = -1;//Key[55];
            layout[index++] = pinpadLayout.getKeyConfirm().left;//Key[56];  ENTER
            layout[index++] = pinpadLayout.getKeyConfirm().top;//Key[57];
            layout[index++] = pinpadLayout.getKeyConfirm().right;//Key[58];
            layout[index++] = pinpadLayout.getKeyConfirm().bottom;//Key[59];

            int ret = SecureKeyEntryUtil.setPinpadLayout(2, layout);
            if (0 != ret) {
                return null;
            }

            // Random-mode errors from missing native methods are only logged, and the layout still
            // counts as set. A null mKeyboardMode leaves the mode untouched.
            try {
                if(mKeyboardMode != null) {

                    switch (mKeyboardMode) {
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        case FIXED:
                            SecureKeyEntryUtil.setRandomMode(1);
                            break;
                        default:
                            SecureKeyEntryUtil.setRandomMode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            // Filled by the native call and returned as is; null is returned on any non-zero
            // result.
            byte[] random = new byte[10];
            int ret1 = SecureKeyEntryUtil.getPinpadLayoutRandom(random);
            if (0 != ret1) {
                return null;
            }
            // Set only after both the layout and the random bytes succeed. It makes a virtual
            // pinpad use the Ddi key-polling task in inputKeyComponentSecure.
            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int initPinPadSecureKeyEntry(boolean isCheckPassword, int keyIndex, PinpadSecureKeyEntry.SecureEntryKeyTypeEnum keyTypeEnum, PinpadSecureKeyEntry.KeyComponentNumEnum keyComponentNumEnum, PinpadSecureKeyEntry.SecureKeyEntryLenEnum secureKeyEntryLenEnum) {

        if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }

        // keyIndex must be in [0, MKEY_EXTERNAL_MAX_INDEX). It is stored only after every check
        // passes.
        if ((keyIndex < 0) || (keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX)) {
            return -2;
        }

        if(keyComponentNumEnum == null || secureKeyEntryLenEnum == null){
            return -2;
        }

        int nKeyComponentNum;
        // Any component count other than COMPONENT_3 is treated as 2.
        if (keyComponentNumEnum == PinpadSecureKeyEntry.KeyComponentNumEnum.COMPONENT_3) {//3个分量
            nKeyComponentNum = 3;
        } else {
            nKeyComponentNum = 2;
        }

        // Component length by key size: DES 16, DES_24 or AES_24 48, anything else 32.
        if(secureKeyEntryLenEnum == PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_DES) {
            mKeyComponentLen = 16;
        } else if(secureKeyEntryLenEnum == PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_DES_24 || secureKeyEntryLenEnum == PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
            mKeyComponentLen = 48;
        } else {
            mKeyComponentLen = 32;
        }
        this.mKeyIndex = keyIndex;

        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(isCheckPassword, keyIndex, keyTypeEnum, nKeyComponentNum);
    }

    @Override
    public int setPinPadSecureKeyEntryMode(PinpadSecureKeyEntry.SecureKeyEntryModeEnum secureKeyEntryMode) {

        if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }

        if (null == secureKeyEntryMode) {
            return -2;
        }

        return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(secureKeyEntryMode);
    }

    @Override
    public int inputSecureManagerPwd(int timeout, final PinpadSecureKeyEntry.ManagerPwdInputMode managerPwdInputMode, final PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener listener) {
        try {
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }

            // A timeout of 0 is accepted; only negative values are rejected.
            if (managerPwdInputMode == null || listener == null || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            // The manager password must be exactly 8 keys before confirm is taken.
            int[] allowedLen = {8};

            // Returns the start code from inputKeyComponentSecure; -1 below is reached only
            // through an exception.
            return inputKeyComponentSecure(allowedLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    // The password is processed only on a 0 result. Ddi input is cancelled in both
                    // branches, and secure key entry mode is left only on failure.
                    if (retCode == 0) {
                        int retCode_ = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputPasswordResult(retCode_);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        //退出安全键盘模式
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputPasswordResult(retCode);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * @param timeout               超时时间
     * @param keyComponentInputMode 密钥分量的输入模式，包括输入A，输入B，输入C
     * @param listener              安全秘钥输入结果回调
     * @return 密钥分量输入的结果    -1 操作失败    -2 参数错误
     */
    @Override
    public int inputSecureKeyComponent(int timeout, KeyComponentInputMode keyComponentInputMode, OnPinpadSecureKeyComponentEntryListener listener) {
        try {
            // An external pinpad is rejected without calling doOnFinishGetPinPress, unlike the
            // parameter errors below.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }

            if (keyComponentInputMode == null || listener == null || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            int[] allowedLen = {mKeyComponentLen};
            return inputKeyComponentSecure(allowedLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        // A maps to mode 1, B to 2, and any other mode to 3.
                        int inputMode = keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A ? 1 :
                                (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B ? 2 : 3);
                        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(inputMode);
                        // A null KCV means the component was not accepted, and the listener then
                        // gets -1 with a null KCV.
                        if (kcv != null) {
                            ret = 0;
                        }
                        // Input is cancelled before the listener runs on both paths, so the
                        // listener is called with the keypad already released.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputKeyComponentResult(ret, kcv);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputKeyComponentResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] writeSecureEntryKey() {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }

        // Mode 0 is used here, whereas single components use 1 to 3; the key is recorded in the
        // database only when a KCV comes back.
        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(0);
        if (kcv != null) {
            // With the default component length of 32 the size argument is 16.
            int mKeyRealIdx = PinPadUtils.getRealIndex(PinPadUtils.KEY_TYPE_MKEY, mKeyComponentLen / 2, mKeyIndex);
            DBUtils dbUtils = new DBUtils();

            dbUtils.addKey(new KeyBean(mKeyIndex, mKeyRealIdx, 0));
            dbUtils.close();
        }

        return kcv;
    }

    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    @Override
    public byte[] injectTR31WK(int mKeyIdx, byte[] tr31Data) {

        LogUtils.debug("injectTR31WK");
        LogUtils.debug("mKeyIdx:{} tr31Data len:{}", mKeyIdx, tr31Data == null ? 0 : tr31Data.length);

        byte[] data = new byte[16];
        int result = SecureKeyEntryUtil.injectTR31WK(mKeyIdx, tr31Data, data);
        LogUtils.debug("injectTR31WK result:{}", result);

        // A positive result is treated as the output length and the 16-byte buffer is cut to it;
        // zero or negative gives null.
        if (result > 0) {
            byte[] resultData = Arrays.copyOf(data, result);
            return resultData;
        }

        return null;
    }

    @Override
    public int dukptKeyInjectWithTR31(int ttkIndex, int dukptKeyIndex, byte[] tr31Block) {
        if (tr31Block == null || tr31Block.length <= 0 || ttkIndex < 0 || dukptKeyIndex < 0) {
            return -2;
        }

        // Only indexes 0 to 19 fit the two banks of ten; anything else is rejected before the
        // device is opened.
        if (dukptKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || dukptKeyIndex >= 20) {
            return -7002;
        }

        try {
            int result = -1;
            int MODE = 0;
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] data = new byte[512];
            int count = 0;
            // Each field is written as a tag byte, a two-byte length with the high byte first,
            // then the value; single-byte values therefore carry the length bytes 0 and 1.
            data[count++] = 1;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) ttkIndex;

            //[Base KEY f]
            data[count++] = 2;
            data[count++] = 0;
            data[count++] = 1;
            // DUKPT slots are split into two banks of ten: the flag picks the bank and the id
            // below is the offset inside it, so index 13 is sent as flag 0x01, id 3.
            if (dukptKeyIndex < 10) {
                data[count++] = 0x00;
            } else {
                data[count++] = 0x01;
            }

            //[Base KEY id]
            data[count++] = 3;
            data[count++] = 0;
            data[count++] = 1;
            if (dukptKeyIndex < 10) {
                data[count++] = (byte) (dukptKeyIndex);
            } else {
                data[count++] = (byte) (dukptKeyIndex - 10);
            }

            //[Encrypted Block]
            int keyDataLen = tr31Block.length;
            data[count++] = 4;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            // The fixed header takes 15 bytes, so a block longer than 497 bytes does not fit in
            // the 512-byte buffer; the resulting exception is returned as -1.
            System.arraycopy(tr31Block, 0, data, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("injectIpekWithTR31 Len:{}", count);
            result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x13, 1, count, data, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
            if (result == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] calHmac(int mKeyIdx, byte[] data) {
        if (data == null || data.length <= 0 || mKeyIdx < 0 || mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return null;
        }

        try {
            DBUtils dbUtils = new DBUtils();
            // A key unknown to the database is checked in hardware first and, if present, recorded
            // with its real index equal to mKeyIdx.
            if (dbUtils.queryBymKeyIndex(mKeyIdx) == null) {
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();

                if (result != 0) {
                    dbUtils.close();
                    return null;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    KeyBean keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                }
            }
            dbUtils.close();

            int MODE = 0;
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }

            byte[] tmpData = new byte[512];
            int count = 0;
            tmpData[count++] = 1;
            tmpData[count++] = 0;
            tmpData[count++] = 1;
            tmpData[count++] = (byte) mKeyIdx;

            //[key Block]
            tmpData[count++] = 2;
            tmpData[count++] = 0;
            tmpData[count++] = 1;
            tmpData[count++] = 0;

            //[Data Block]
            int keyDataLen = data.length;
            tmpData[count++] = 3;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            tmpData[count++] = blockLen[0];
            tmpData[count++] = blockLen[1];
            System.arraycopy(data, 0, tmpData, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("HMAC Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(tmpData, count)));
            byte[] tmpResult = new byte[256];
            int[] len = new int[1];
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x15, 1, count, tmpData, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);

            if (result == 0) {
                LogUtils.debug("HAMC tmpResult {}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("HAMC len {}", len[0]);

                // A response of three bytes or fewer carries no HMAC; for example a length of 35
                // yields a 32-byte value.
                if (len[0] <= 3) {
                    Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                    return null;
                }

                // the first 3 bytes of the response precede the HMAC value
                byte[] hmac = new byte[len[0] - 3];
                System.arraycopy(tmpResult, 3, hmac, 0, len[0] - 3);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
                return hmac;
            } else {
                LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int writeAesWkey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] keyData, int keyDataLen) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0) {
                return -2;
            }

            // The key length must be a non-zero multiple of 8 and no longer than the array, e.g.
            // 16 or 24 pass, 12 fails.
            if (keyDataLen < 8 || (keyDataLen % 8) > 0 || keyDataLen > keyData.length) {
                return -7008;
            }

            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            LogUtils.debug("writeWKey keyData len {},keyType {}", keyDataLen, wKeyType);

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);

            // Without a database record the key is accepted only if the new interface is supported
            // and the hardware reports the master key present; it is then recorded with real index
            // equal to mKeyIdx.
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();

                if (result != 0) {
                    dbUtils.close();
                    return -7001;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                }
            }

            Ddi.ddi_innerkey_open();
            // each master key index owns four consecutive work key slots: tak, tpk, tdk, tek
            int realIdx = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx += PinPadUtils.TAK_INDEX_OFFSET;
                // The bean is only updated in memory here and is saved at the success branch, so a
                // failed write leaves the stored real indexes unchanged.
                keyBean.setTakRealIndex(realIdx);
                LogUtils.debug("wKey is tak,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx += PinPadUtils.TPK_INDEX_OFFSET;
                keyBean.setTpkRealIndex(realIdx);
                LogUtils.debug("wKey is tpk,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx += PinPadUtils.TDK_INDEX_OFFSET;
                keyBean.setTdkRealIndex(realIdx);
                LogUtils.debug("wKey is tdk,idx {}", realIdx);
            } else {
                realIdx += PinPadUtils.TEK_INDEX_OFFSET;
                keyBean.setTekRealIndex(realIdx);
                LogUtils.debug("wKey is tek,idx {}", realIdx);
            }

            int MODE = 0;
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
                Ddi.ddi_innerkey_close();
                return -1;
            }

            int result = -1;
            byte[] tmpData = new byte[512];
            int count = 0;
            tmpData[count++] = 1;
            tmpData[count++] = 0;
            tmpData[count++] = 1;
            tmpData[count++] = (byte) keyBean.getmKeyRealIndex();

            //[key Block]
            tmpData[count++] = 2;
            tmpData[count++] = 0;
            tmpData[count++] = 1;
            tmpData[count++] = 0;

            //[block Block]
            tmpData[count++] = 5;
            tmpData[count++] = 0;
            tmpData[count++] = 1;
            if (mCipherMode == CipherModeEnum.CBC) {
                tmpData[count++] = 1;
            } else {
                tmpData[count++] = 0;
            }

            //[Index block]
            tmpData[count++] = 6;
            tmpData[count++] = 0;
            tmpData[count++] = 1;
            tmpData[count++] = (byte) (realIdx);

            //[CV Block]
            tmpData[count++] = 7;
            tmpData[count++] = 0;
            tmpData[count++] = 1;
            tmpData[count++] = 0;

            //[Data Block]
            tmpData[count++] = 8;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            tmpData[count++] = blockLen[0];
            tmpData[count++] = blockLen[1];
            System.arraycopy(keyData, 0, tmpData, count, keyDataLen);
            count += keyDataLen;

            if (mCipherMode == CipherModeEnum.CBC) {
                // A missing or short IV is replaced by eight zero bytes and kept in mIv, so later
                // CBC writes reuse it; only the first 8 bytes are ever sent.
                if (mIv == null || mIv.length < 8) {
                    mIv = new byte[8];  // 零向量
                    Arrays.fill(mIv, (byte) 0x00);
                }
                //[IV Block]
                tmpData[count++] = 9;
                tmpData[count++] = 0;
                tmpData[count++] = 8; // iv 8byte
                System.arraycopy(mIv, 0, tmpData, count, 8);
                count += 8;
            }

            //[KCV Block]
            byte[] kcv = new byte[16];
            Arrays.fill(kcv, (byte) 0x00);
            tmpData[count++] = 10;
            tmpData[count++] = 0;
            tmpData[count++] = (byte) kcv.length;
            System.arraycopy(kcv, 0, tmpData, count, kcv.length);
            count += kcv.length;

            LogUtils.debug("wk Len:{}", count);
            byte[] tmpResult = new byte[256];
            int[] len = new int[1];
            result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x15, 2, count, tmpData, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            if (result == 0) {
                dbUtils.addKey(keyBean);
                dbUtils.close();
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
                Ddi.ddi_innerkey_close();
                return 0;
            } else {
                dbUtils.close();
                Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                Ddi.ddi_innerkey_close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String usInjectRsaPK(byte[] pk) {
        if (pk == null || pk.length == 0) {
            LogUtils.error("pk data is null");
            return null;
        }

        LogUtils.debug("usInjectRsaPK pk.length:{}", pk.length);
        int[] devhandle = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, devhandle[0]);
        if (ret != 0) {
            LogUtils.debug("pinpad open device fail");
            return null;
        }

        int count = 0;
        // Layout is tag 0x01, a two-byte length from short2ByteArrayHigh, then the key, e.g. a
        // 270-byte key gives 273 bytes.
        byte[] data = new byte[3 + pk.length];
        byte[] len = ByteUtils.short2ByteArrayHigh((short) pk.length);
        data[count++] = 0x01;
        data[count++] = len[0];
        data[count++] = len[1];
        System.arraycopy(pk, 0, data, count, pk.length);
        count += pk.length;
        LogUtils.debug("DataLen:{} data:{}", count, ByteUtils.byteArray2HexString(data));

        byte[] outData = new byte[512];
        int[] outLen = new int[1];
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 30, 1, count, data, outLen, outData);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{} outLen:{}", ret, outLen[0]);
        // Closed before ret is checked so the handle is released on success and failure alike.
        Ddi.ddi_pinpad_closedevice(0, devhandle);

        if (ret == 0) {
            outData = Arrays.copyOfRange(outData, 0, outLen[0]);
            LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
            Map<Byte, String> map = PinPadUtils.parseDealCmdTlvData(outData);
            // Joins the values of tags 0x02 and 0x03 with the 0x1C separator character.
            return map.get((byte)0x02) + '\u001c' + map.get((byte)0x03);
        }

        return null;
    }

    @Override
    public int usInjectCipherKey(int mkeyIndex, DukptKeyTypeEnum keyTypeEnum,
                                 DukptAESGenerateKeyTypeEnum algMode,
                                 byte[] ksn, byte[] dukptData) {
        final int stdMaxNum = 19;

        if (mkeyIndex > stdMaxNum || keyTypeEnum == null ||
                algMode == null || ksn == null || dukptData == null) {
            LogUtils.error("Parameters error");
            return -2;
        }

        int[] devhandle = new int[10];
        // set groupId and keyIndex according to the key index
        int groupId, keyIndex;
        // Indexes 0 to 9 go to group 0 and 10 to 19 to group 1, e.g. 13 becomes group 1, key 3.
        if (mkeyIndex < 10) {
            groupId = 0;
            keyIndex = mkeyIndex;
        }
        else {
            groupId = 1;
            keyIndex = mkeyIndex - 10;
        }
        int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, devhandle[0]);
        if (ret != 0) {
            LogUtils.debug("pinpad open device fail");
            return -7999;
        }

        int count = 0;
        // The four one-byte tags take 16 bytes and KSN and key data each add a 3-byte header, e.g.
        // a 10-byte KSN and 16-byte key give count 48 in an 80-byte buffer; the KSN length is sent
        // as a single byte.
        byte[] data = new byte[64 + dukptData.length];
        // inject cipher key GroupIndex
        data[count++] = 0x10;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = (byte) groupId;

        // inject cipher key KeyIndex
        data[count++] = 0x11;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = (byte) keyIndex;

        // derive key algorithm
        data[count++] = 0x12;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = (byte)algMode.getValue();

        // key type
        data[count++] = 0x13;
        data[count++] = 0;
        data[count++] = 1;
        // IPEK is sent as 1 and every other key type as 2.
        data[count++] = (byte) (keyTypeEnum == DukptKeyTypeEnum.IPEK ? 0x01 : 0x02);

        // KSN
        data[count++] = 0x14;
        data[count++] = 0;
        data[count++] = (byte)ksn.length;
        System.arraycopy(ksn, 0, data, count, ksn.length);
        count += ksn.length;

        // encrypted key data
        data[count++] = 0x15;
        byte[] lens = ByteUtils.short2ByteArrayHigh((short) dukptData.length);
        data[count++] = lens[0];
        data[count++] = lens[1];
        System.arraycopy(dukptData, 0, data, count, dukptData.length);
        count += dukptData.length;
        LogUtils.debug("DataLen:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, count)));
        byte[] outData = new byte[128];
        int[] outLen = new int[1];
        // Passes count rather than data.length so the unused tail of the buffer is not sent.
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 30, 2, count, data, outLen, outData);
        LogUtils.debug("deal cmd ret:{} outLen:{}", ret, outLen[0]);
        Ddi.ddi_pinpad_closedevice(0, devhandle);

        if (ret != 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns null for an external pinpad, null or empty data, dataLen beyond data, an unknown key
     * index, an unset work key, a non-zero native status or any thrown error; a negative dataLen
     * makes arraycopy throw, which the catch also turns into null.
     */
    private byte[] aesByWKey(int keyIdx, WorkKeyTypeEnum workKeyType, byte[] data, int dataLen, CalcModeEnum modeEnum) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }
        try {
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));
            if (data == null || data.length == 0) {
                return null;
            } else if (dataLen > data.length) {
                return null;
            }
            // Rounds dataLen up to a multiple of 16 and leaves the tail zero, e.g. dataLen 20
            // gives a 32-byte block with 12 zero bytes.
            byte[] fixedData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, fixedData, 0, dataLen);
            //检查是否需要16字节对齐，不够则自动填0补齐

            DBUtils dbUtils = new DBUtils();
            KeyBean mKeyBean = dbUtils.queryBymKeyIndex(keyIdx);
            // Closed before the null check so the database is released on every path.
            dbUtils.close();
            if (mKeyBean == null) {
                return null;
            }

            // Any type other than MACKEY, TDKEY or PINKEY, null included, falls back to the TEK
            // index.
            int realIndex;
            if (workKeyType == WorkKeyTypeEnum.MACKEY) {
                realIndex = mKeyBean.getTakRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
                realIndex = mKeyBean.getTdkRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
                realIndex = mKeyBean.getTpkRealIndex();
            } else { //默认给加密密钥
                realIndex = mKeyBean.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}", realIndex);
            if (realIndex == -1) {
                return null;
            }
            byte[] aesResult = new byte[fixedData.length];
            //初始化IV向量
            if (mIv == null || mIv.length < 16) {
                mIv = new byte[16];
                Arrays.fill(mIv, (byte) 0);
            }

            Ddi.ddi_innerkey_open();
            int aesStatus;
            LogUtils.debug("fixData {}", ByteUtils.byteArray2HexString(fixedData));
            if (modeEnum == CalcModeEnum.ENCRYPT) {  //加密
                // The mode byte is the ordinal of CipherModeEnum, so reordering that enum changes
                // the mode sent to the native call.
                aesStatus = Ddi.ddi_innerkey_aes_encrypt(1, realIndex, (byte) mCipherMode.ordinal(), mIv, fixedData, fixedData.length, aesResult);
            } else {
                aesStatus = Ddi.ddi_innerkey_aes_decrypt(1, realIndex, 0, (byte) mCipherMode.ordinal(), mIv, fixedData, fixedData.length, aesResult);
            }
            Ddi.ddi_innerkey_close();
            if (aesStatus == 0) {
                LogUtils.debug("aesResult {}", ByteUtils.byteArray2HexString(aesResult));
                return aesResult;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("aesByWk error", e);
            return null;
        }
    }

    private void doOnStartGetInputCardNoPress(int[] validInputPinLengthArr, int tm) {
        // Sorts a copy so the caller's array keeps its order; an empty array would throw on the
        // first index, e.g. {3, 4} gives min 3 and max 4.
        int[] tempLen = Arrays.copyOf(validInputPinLengthArr, validInputPinLengthArr.length);
        Arrays.sort(tempLen);
        //最小长度
        int min = tempLen[0];
        //最大长度
        int max = tempLen[Math.max(0, tempLen.length - 1)];

        LogUtils.debug("doOnStartGetInputCardNoPress min {}", min);
        LogUtils.debug("doOnStartGetInputCardNoPress max {}", max);
        int ret = Ddi.ddi_pin_input(min, max, tm, 0);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            if (mKeyboardMode != null) {
                // FIXED maps to 1, ACCESSIBILITY to 2 and any other mode to 0; a null mode leaves
                // the native setting unchanged.
                switch (mKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        // A fresh buffer per session so digits from an earlier entry never carry over.
        mBuffer = new AutoIncreaseBuffer();
    }

    private int inputCardNumber(int timeoutMills, OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputCardNumber, timeout:{}", timeoutMills);
            //支持的输入长度
            int[] fpinLen = {13, 14, 15, 16, 17, 18, 19};
            if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
                fpinLen = new int[]{4};
            } else if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV) {
                fpinLen = new int[]{3, 4};
            }
            final int[] validInputPinLengthArr = fpinLen;
            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            } else if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;

            doOnStartGetInputCardNoPress(validInputPinLengthArr, timeoutMills);

            // Polls the key state immediately and then every 100 ms; listener callbacks run on the
            // Timer thread.
            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                int ret;
                byte[] keyCode = new byte[2];

                @Override
                public void run() {
                    Arrays.fill(keyCode, (byte) 0);
                    ret = Ddi.ddi_pin_input_press(keyCode);
                    LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                    switch (ret) {
                        case 0:
                            beep();

                            // Enter is reported only when the buffer length matches an allowed
                            // length; otherwise it is ignored and polling continues, and ending
                            // the session is left to the listener.
                            if (keyCode[0] == 0x0d) {
                                for (int len : validInputPinLengthArr) {
                                    if (len == mBuffer.toByteArray().length) {

                                        listener.onInputResult(
                                                mBuffer.toByteArray().length > 0 ?
                                                        0
                                                        :
                                                        -7003);

                                        break;
                                    }
                                }
                            } else if (keyCode[0] == 0x18) {              //取消
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else if (keyCode[0] == (byte) 0xfe) {
                                // BACKSPACE mode drops one digit and echoes 0x08; any other clear
                                // mode empties the buffer and echoes 0xfe.
                                if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                    mBuffer.backspace();
                                    listener.onSendKey((byte) 0x08);
                                } else {
                                    mBuffer.reset();
                                    listener.onSendKey((byte) 0xfe);
                                }

                            } else {
                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                            }
                            break;

                        // Native -5 is reported like a cancel key, as -7004.
                        case -5:
                            beep();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                            break;
                        // Native 1 and -2 are both reported as -7009.
                        case 1:
                        case -2:
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);
                            break;

                        case -3:
                            //no key pressed yet
                            break;
                        default:
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7999);
                    }
                }
            };
            mTimer.schedule(task, 0, 100);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputCardNumber(int timeoutMills, OnPinPadCardNumberInputListener listener) {
        try {
            // Entry needs an internal pinpad, P2PE mode with a configuration, a listener, a
            // non-negative timeout and a set layout; otherwise the input is torn down and -2
            // returned.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL || !P2PEUtils.isP2PEMode()
                    || P2PEUtils.getP2peConfiguration() == null || listener == null || timeoutMills < 0 || !mIsHaveSetPinpadLayout) {
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                doOnFinishGetPinPress();
                return -2;
            }
            return inputCardNumber(timeoutMills, new OnInputPinListener() {
                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("inputCardNumber onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        CardInfoEntity cardInfoEntity = new CardInfoEntity();
                        byte[] pbCardNumLen = new byte[128];
                        byte[] pbCardNum = new byte[128];
                        // The first byte of pbCardNumLen gives the number of ASCII digits placed
                        // in pbCardNum.
                        int ddiResult = Ddi.ddi_sys_input_card_read(pbCardNumLen, pbCardNum);
                        LogUtils.debug("inputCardNumber ddi_sys_input_card_read retCode:{}", ddiResult);
                        // The entry screen is closed and the session ended before branching, so
                        // every outcome below leaves input stopped.
                        Ddi.ddi_pin_input_cancel(); //退出密码界面
                        doOnFinishGetPinPress();

                        // -40 means the number is not returned in clear, so card data comes from
                        // the P2PE flow instead.
                        if (ddiResult == -40) { //走P2PE加密流程
                            LogUtils.debug("inputCardNumber return P2PE");
                            //如果是P2PE模式则走P2PE流程
                            if (P2PEUtils.isP2PEMode()) {
                                LogUtils.debug("inputCardNumber P2PE Process");
                                P2PECardEntryModeEnum cardEntryModeEnum = P2PECardEntryModeEnum.MODE_MANUAL;
                                cardInfoEntity = P2PEUtils.processP2PEGetCardData(cardEntryModeEnum, null);
                                if (cardInfoEntity != null) {
                                    cardInfoEntity.setInCardBin(false);
                                    cardInfoEntity.setICC(false);
                                    cardInfoEntity.setCardExistslot(null);
                                    listener.onInputResult(0, cardInfoEntity);
                                    return;
                                }
                                LogUtils.debug("================P2PE process failed=================");
                                listener.onInputResult(-1, null);
                                return;
                            } else {
                                LogUtils.debug("================Do not support P2PE=================");
                                listener.onInputResult(-1, null);
                                return;
                            }

                        } else if(ddiResult == -41 || ddiResult == -16) { //卡bin或APP白名单流程
                            LogUtils.debug("inputCardNumber in CARDBIN or APP_WHITELIST");
                            byte[] cardNo = new byte[pbCardNumLen[0]];
                            System.arraycopy(pbCardNum, 0, cardNo, 0, pbCardNumLen[0]);
                            LogUtils.debug("inputCardNumber cardno len:{}", cardNo.length);
                            cardInfoEntity.setCardNo(ByteUtils.asciiByteArray2String(cardNo));
                            if(ddiResult == -41) {
                                cardInfoEntity.setInCardBin(true);//打上是否是卡bin卡的标识
                            }
                            else if(ddiResult == -16) {
                                cardInfoEntity.setAppInSredWhiteList(true); //打上是否是APP白名单卡的标识
                            }
                            listener.onInputResult(0, cardInfoEntity);
                            return;
                        } else {
                            //默认返回-1
                            listener.onInputResult(-1, null);
                        }
                    } else { //非正常返回
                        // Failure codes from the poller, such as -7004 or -7009, are passed
                        // through unchanged.
                        Ddi.ddi_pin_input_cancel(); //退出密码界面
                        listener.onInputResult(retCode, null);
                    }
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int setManualEntryTypeMode(P2PEManualEntryTypeEnum manualEntryTypeEnum) {
        if (manualEntryTypeEnum == null) {
            return -1;
        }
        // Changes which input lengths the next card entry accepts; null is rejected with -1.
        this.manualEntryTypeEnum = manualEntryTypeEnum;
        return 0;
    }

    @Override
    public int manualInput(int timeout, final OnPinPadManualInputListener listener) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL
                    || !P2PEUtils.isP2PEMode()
                    || P2PEUtils.getP2peConfiguration() == null
                    || listener == null
                    || timeout < 0
                    || !mIsHaveSetPinpadLayout) {
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                // -2 means rejected input. This path also requires an internal pin pad, P2PE mode
                // with a configuration, and a layout set beforehand. The finish hook runs here
                // too.
                doOnFinishGetPinPress();
                return -2;
            }
            return inputCardNumber(timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("manualInput onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        ManualInputInfoEntity inputInfoEntity = new ManualInputInfoEntity();
                        byte[] len = new byte[128];
                        byte[] data = new byte[256];
                        int ret = Ddi.ddi_sys_input_card_read(len, data);
                        LogUtils.debug("manualInput ddi_sys_input_card_read retCode:{}", ret);
                        // On a successful read, input is cancelled and the finish hook runs before
                        // the listener is called on every branch.
                        Ddi.ddi_pin_input_cancel();
                        doOnFinishGetPinPress();
                        // -40 sends the read through the P2PE path. -41 and -16 carry a plain card
                        // number in data and differ only in which flag is set. Any other code
                        // reports -1.
                        if (ret == -40) {
                            LogUtils.debug("manualInput return P2PE");
                            if (!P2PEUtils.isP2PEMode()) {
                                LogUtils.debug("================Do not support P2PE=================");
                                listener.onInputResult(-1, null);
                                return;
                            }
                            LogUtils.debug("manualInput P2PE Process");
                            inputInfoEntity = P2PEUtils.processP2PEGetCardData(manualEntryTypeEnum);
                            if (inputInfoEntity != null) {
                                listener.onInputResult(0, inputInfoEntity);
                            } else {
                                LogUtils.debug("================P2PE process failed=================");
                                listener.onInputResult(-1, null);
                            }
                        } else if (ret == -41 || ret == -16) {
                            LogUtils.debug("inputCardNumber in CARDBIN or APP_WHITELIST");
                            // The first byte of len gives how many bytes of data hold the ASCII
                            // card number.
                            byte[] cardno = new byte[len[0]];
                            System.arraycopy(data, 0, cardno, 0, len[0]);
                            LogUtils.debug("inputCardNumber cardno len:{}", cardno.length);
                            inputInfoEntity.setCardNo(ByteUtils.asciiByteArray2String(cardno));
                            if (ret == -41) {
                                inputInfoEntity.setInCardBin(true);
                            } else if (ret == -16) {
                                inputInfoEntity.setAppInSredWhiteList(true);
                            }
                            listener.onInputResult(0, inputInfoEntity);
                        } else {
                            listener.onInputResult(-1, null);
                        }
                    } else {
                        // The input error code is passed to the listener unchanged, with no
                        // entity.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError exception) {
            exception.printStackTrace();
        }
        // Reached only when an exception or linkage error is caught. Otherwise the result of
        // inputCardNumber is returned.
        return -1;
    }

    @Override
    public byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity p2PECustomizedEncryptionEntity) {
        if (p2PECustomizedEncryptionEntity == null || p2PECustomizedEncryptionEntity.getDataEncryptionRules() == null) {
            return null;
        }

        if (!P2PEUtils.isP2PEMode()) {
            LogUtils.debug("================Do not support P2PE=================");
            return null;
        }

        return P2PEUtils.sredGetCustomizedCipherText(p2PECustomizedEncryptionEntity);
    }

    @Override
    public byte[] dukptDecrypt(int mKeyIdx, DesAlgorithmModeEnum mode, DukptKeyModeEnum dukptKeyModeEnum, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, byte[] in, int inlen, byte[] iv) {
        byte[] out = null;

        try {
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, dukptKeyModeEnum, dukptAESGenerateKeyTypeEnum);
            // The key index must be 0 to 100 inclusive, and inlen may not exceed the length of in.
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX || in == null || in.length == 0 || in.length < inlen
                    || dukptKeyModeEnum == null || dukptAESGenerateKeyTypeEnum == null) {
                return null;
            }

            // Returns null unless the new-interface flag is set. It starts false.
            if (!mIsSupportNewInterface) {
                return null;
            }

            out = DukptUtils.dukptDecrypt(mKeyIdx, mode, dukptKeyModeEnum, in, inlen, iv, dukptAESGenerateKeyTypeEnum);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return out;
    }

    @Override
    public byte[] dukptDecryptV2(int mKeyIdx, DesAlgorithmModeEnum mode, DukptKeyModeEnum dukptKeyModeEnum, byte[] in, int inlen, byte[] iv) {
        byte[] out = null;

        try {
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, dukptKeyModeEnum, dukptAESGenerateKeyTypeEnum);
            // Unlike dukptDecrypt, this checks and passes the dukptAESGenerateKeyTypeEnum field,
            // not a parameter, so it returns null until that field is non-null.
            if (mKeyIdx < 0 || mKeyIdx > MAX_DUKPT_INDEX || in == null || in.length == 0 || in.length < inlen
                    || dukptKeyModeEnum == null || dukptAESGenerateKeyTypeEnum == null) {
                return null;
            }

            if (!mIsSupportNewInterface) {
                return null;
            }

            out = DukptUtils.dukptDecrypt2(mKeyIdx, mode, dukptKeyModeEnum, in, inlen, iv, dukptAESGenerateKeyTypeEnum);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return out;
    }

    @Override
    public int rsaLoadKey(int keyIdx, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        LogUtils.debug("rsaLoadKey---keyIdx:{} keyTypeEnum:{} keyLenEnum:{}", keyIdx, keyTypeEnum, keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_LOAD_BY_DATA, keyTypeEnum, keyLenEnum, keyData);
    }

    @Override
    public int rsaGenerateKeyPair(int keyIdx, RSAKeyLenEnum keyLenEnum) {
        LogUtils.debug("rsaGenerateKeyPair---keyIdx:{} keyLenEnum:{}", keyIdx, keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_AUTO_GENERATE, null, keyLenEnum, null);
    }

    private int rsaLoadKey(int keyIdx, RSAKeyLoadModeEnum loadModeEnum, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        try {
            LogUtils.debug("rsaLoadKey---keyIdx:{} loadModeEnum:{} keyTypeEnum:{} keyLenEnum:{}", keyIdx, loadModeEnum, keyTypeEnum, keyLenEnum);
            // RSA key slots are 0 to 9. Results: -2 for rejected arguments, -4 when the device
            // cannot be opened, 0 on success, -1 for anything else.
            if (keyIdx < 0 || keyIdx > MAX_RSA_INDEX || loadModeEnum == null || keyLenEnum == null) {
                LogUtils.error("rsaLoadKey keyIdx/loadMode/keyLenEnum invalid");
                return -2;
            }

            int mode = 0;
            if (keyTypeEnum != null) {
                mode |= keyTypeEnum.getValue();
            }
            // Length bits: 1024 sets 0x0004, 2048 adds nothing, and 4096 sets 0x0008. They are
            // ORed with the key type value.
            if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_1024) {
                mode |= 0x0004; //1024 bit
            } else if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_2048){
                mode |= 0x0000; //2048 bit
            } else if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_4096){
                mode |= 0x0008; //4096 bit
            }

            if (loadModeEnum == RSAKeyLoadModeEnum.RSA_LOAD_BY_DATA) {
                // Loading by data needs both the key type and the key bytes. Generation passes
                // neither.
                if (keyTypeEnum == null || keyData == null) {
                    LogUtils.error("rsaLoadKey keyTypeEnum/keyData invalid");
                    return -2;
                }
                mode |= 0x0000; //load
            } else {
                // Bit 31 asks the device to generate and load the key. Example: generating a
                // 1024-bit pair with no key type gives 0x80000000 | 0x0004 = 0x80000004, logged as
                // -2147483644.
                mode |= 0x80000000; //generate and load
            }

            LogUtils.debug("rsaLoadKey mode:{}", mode);
            int[] devHandle = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -4;
            }
            // With no key data, a length of 0 is sent.
            ret = GeneralDdi.ddi_pinpad_create_loadrsadata(devHandle[0], mode, 0, keyIdx, keyData == null ? 0 : keyData.length, keyData);
            LogUtils.debug("ddi_pinpad_loadrsadata ret:{}", ret);
            Ddi.ddi_pinpad_closedevice(0, devHandle);
            if (ret == 0) {
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaLoadKey error", e);
        }
        return -1;
    }

    @Override
    public byte[] rsaGetPublicKey(int keyIdx) {
        try {
            LogUtils.debug("rsaGetPublicKey---keyIdx:{} ", keyIdx);
            if (keyIdx < 0 || keyIdx > MAX_RSA_INDEX) {
                LogUtils.error("rsaGetPublicKey keyIdx invalid");
                return null;
            }

            int mode = 0;
            int[] devHandle = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }

            // 4096 bytes is the largest output accepted. The result is trimmed to the length the
            // device reports, and an empty result returns null.
            byte[] data = new byte[4096];
            int[] datalen = new int[1];
            ret = Ddi.ddi_pinpad_getrsadata(devHandle[0], mode, 0, keyIdx, datalen, data);
            LogUtils.debug("ddi_pinpad_getrsadata ret:{} outLen:{}", ret, datalen[0]);
            Ddi.ddi_pinpad_closedevice(0, devHandle);
            if (ret == 0 && datalen[0] > 0) {
                return Arrays.copyOfRange(data, 0, datalen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaGetPublicKey error", e);
        }
        return null;
    }

    @Override
    public byte[] rsaCalcData(int keyIdx, RSAKeyTypeEnum keyTypeEnum, CalcModeEnum calcModeEnum, boolean isNoPadding, byte[] data) {
        try {
            LogUtils.debug("rsaCalcData---keyIdx:{} keyTypeEnum:{} calcModeEnum:{} isNoPadding:{}", keyIdx, keyTypeEnum, calcModeEnum, isNoPadding);
            if (keyIdx < 0 || keyIdx > MAX_RSA_INDEX || keyTypeEnum == null || calcModeEnum == null || data == null) {
                LogUtils.error("rsaCalcData keyIdx/data/keyTypeEnum invalid");
                return null;
            }

            int mode = keyTypeEnum.getValue();
            // The same bit 0x0004 means encrypt for a public key and decrypt for a private key.
            // Example: a private key, DECRYPT and no padding gives the key type value | 0x000C.
            if (keyTypeEnum == RSAKeyTypeEnum.RSA_PUBLIC) {
                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                    mode |= 0x0004; //encrypt
                }
            } else {
                if (calcModeEnum == CalcModeEnum.DECRYPT) {
                    mode |= 0x0004; //decrypt
                }
            }

            if (isNoPadding) {
                mode |= 0x0008; //no padding
            }
            LogUtils.debug("rsaCalcData mode:{}", mode);

            int[] devHandle = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }

            // The output is trimmed to the reported length. Zero length or a non-zero status
            // returns null.
            byte[] outData = new byte[4096];
            int[] outLen = new int[1];
            ret = Ddi.ddi_pinpad_rsacaldata(devHandle[0], mode, 0, keyIdx, data.length, data, outLen, outData);
            LogUtils.debug("ddi_pinpad_rsacaldata ret:{} outLen:{}", ret, outLen[0]);
            Ddi.ddi_pinpad_closedevice(0, devHandle);
            if (ret == 0 && outLen[0] > 0) {
                return Arrays.copyOfRange(outData, 0, outLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaCalcData error", e);
        }

        return null;
    }

    @Override
    public int PccInputOnlinePin(final int[] pinLen, int timeout, final String cardNumber, final int groupId, final int keyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0
                    || timeout < 0
                    || keyIdx < 0
                    || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }

            // Only ISO9564 formats 0, 3 and 4 require a card number. The others are accepted
            // without one.
            if ((pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) && TextUtils.isEmpty(cardNumber)) {
                LogUtils.error("CardNumber need non-null");
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);

                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        byte[] panBlock = cardNumber == null ? new byte[0] : cardNumber.getBytes();
                        LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));

                        // The inner key session stays open around the pin block calculation and is
                        // closed before input is cancelled.
                        Ddi.ddi_innerkey_open();

                        switch (mAlgMode) {
                            case SM4:
                            case AES:
                                pinblockdata = new byte[16];
                            // SM4 and AES have no break: they set a 16-byte buffer and fall
                            // through into the DES case, which computes the block. Under DES only
                            // ISO9564 format 4 widens the buffer to 16 bytes; other formats keep
                            // 8.
                            case DES:
                                if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                    pinblockdata = new byte[16]; //输出为2组8字节
                                }
                                ret = calculatePinBlock(mAlgMode, pinAlgMode, groupId, keyIdx, cardNumber, pinblockdata);
                                break;
                            case DUKPT:
                                if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                    pinblockdata = new byte[16];
                                    if (dukptAESGenerateKeyTypeEnum != null) {
                                        ret = DukptUtils.dukptCalculatePin(groupId, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, panBlock, pinblockdata);
                                    } else {
                                        LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                        ret = -1;
                                    }
                                } else {
                                    pinblockdata = new byte[8];
                                    if (dukptAESGenerateKeyTypeEnum == null) {
                                        // DES DUKPT defaults the key type to 2TDEA and stores it
                                        // in the field, so later calls keep 2TDEA until the field
                                        // is set again. AES DUKPT gets no default and fails with
                                        // -1 instead.
                                        dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                    }
                                    ret = DukptUtils.dukptCalculatePin(groupId, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, panBlock, pinblockdata);
                                }
                                break;
                            default:
                                break;
                        }
                        Ddi.ddi_innerkey_close();
                        LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblockdata));
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        // -7001 is passed through. Every other failure, including an algorithm
                        // mode with no case, becomes -7999. Failures carry 8 zero bytes instead of
                        // a pin block.
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError exception) {
            exception.printStackTrace();
        }
        return -1;
    }

    private boolean isN5SModel() {
        String model = Utils.getProperty("ro.product.model", "");
        // ro.xgd.type falls back to the product model when absent, and the match is
        // case-insensitive.
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);
        if ("N5s".equalsIgnoreCase(xgdmodel)) {
            LogUtils.debug("======N5S======");
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the device command returns 0. A caught Exception leaves -1 and gives
     * false. Linkage errors are not caught here, unlike in the other methods.
     */
    private boolean isSupportTR31NewAPI(int devHandle) {
        int mode = 34;
        int cmd = 4;
        int result = -1;
        try {
            result = Ddi.ddi_pinpad_deal_cmd(devHandle, mode, cmd, 0, new byte[0], new int[0], new byte[0]);
            LogUtils.debug("isSupportTR31NewAPI result:{}", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result == 0;
    }

    @Override
    public int injectKBPK(int kbpkIndex, byte[] keyData, int keyDataLen) {

        // keyDataLen is checked on its own, so a keyDataLen above keyData.length makes the
        // arraycopy below throw, and the catch turns that into -1.
        if (keyData == null || keyData.length < 8 || keyData.length > 32 || keyDataLen > 32 || keyDataLen < 8 || kbpkIndex < 0 || kbpkIndex > 9) {
            return -2;
        }
        {
            int ret;
            try {
                int[] iHandle = new int[10];
                int openMode = 0;
                ret = Ddi.ddi_pinpad_opendevice(openMode, iHandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                if (ret != 0) {
                    return -7010;
                }

                int deCmd = TR31_MODE_KBPK;
                // This call probes for command 0x24. A 0 result switches both the KBPK write and
                // the TR-31 import from 0x1f to 0x24.
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], TR31_MODE_NEW, 4, 0, new byte[]{}, new int[]{}, new byte[]{});
                LogUtils.debug("isSupportTR31NewAPI result:{}", ret);
                if (ret == 0) {
                    LogUtils.debug("=========injectKBPK use new Mode===========");
                    deCmd = TR31_MODE_NEW;
                }
                //control
                byte[] cmdData = new byte[512];
                int index = 0;
                // Each field is a tag byte, a two-byte big-endian length and the value. For
                // example, tag 0x03 has length 0x0001 and value kbpkIndex.
                cmdData[index++] = 0x01;   //usage
                cmdData[index++] = 0x00;
                cmdData[index++] = 0x01;
                if (mAlgMode == AlgorithmModeEnum.AES) {
                    cmdData[index++] = 0x03;
                } else {
                    cmdData[index++] = 0x01;
                }
                cmdData[index++] = 0x02;   //mode of use
                cmdData[index++] = 0x00;
                cmdData[index++] = 0x01;
                cmdData[index++] = 0x04;

                cmdData[index++] = 0x03;
                cmdData[index++] = 0x00;
                cmdData[index++] = 0x01;
                cmdData[index++] = (byte) kbpkIndex;

                cmdData[index++] = 0x04;
                cmdData[index++] = 0x00;
                // A single low length byte is enough because keyDataLen is at most 32, so the high
                // byte stays 0x00.
                cmdData[index++] = (byte) (keyDataLen & 0xff);
                System.arraycopy(keyData, 0, cmdData, index, keyDataLen);   //KBPK value
                index += keyDataLen;

                LogUtils.debug("injectKBPK Len:{}", index);
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], deCmd, 0x01, index, cmdData, new int[]{}, new byte[]{});
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(openMode, iHandle));
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
            // Any nonzero device result is reported to the caller as -1. The -7010 result comes
            // only from a failed open.
            return ret == 0 ? 0 : -1;
        }

    }

    @Override
    public int injectTr31Key(int kbpkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv) {

        if (tr31Block == null || tr31Block.length <= 0 || kbpkIndex < 0 || mKeyIdx < 0) {
            return -2;
        }
        // This accepts a kcv of any length from 3 up. The array is filled in place once the import
        // succeeds.
        if (kcv == null || (kcv.length < 4 && kcv.length != 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }
        {
            int ret;
            boolean isStore = false;
            byte keyUsage = 0;
            try {
                int openMode = 0;
                int[] iHandle = new int[10];
                byte[] tmpResult = new byte[128];
                int[] len = new int[1];
                ret = Ddi.ddi_pinpad_opendevice(openMode, iHandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                if (ret != 0) {
                    return -7010;
                }
                int deCmd = TR31_MODE_KBPK;
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], TR31_MODE_NEW, 4, 0, new byte[]{}, new int[]{}, new byte[]{});
                LogUtils.debug("isSupportTR31NewAPI result:{}", ret);
                if (ret == 0) {
                    LogUtils.debug("=========injectKBPK use new Mode===========");
                    deCmd = TR31_MODE_NEW;
                }
                //Query key usage
                if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                    byte[] cmdData = new byte[512];
                    int index = 0;
                    cmdData[index++] = (byte) 0x20;
                    cmdData[index++] = ByteUtils.short2ByteArrayHigh((short) tr31Block.length)[0];
                    cmdData[index++] = ByteUtils.short2ByteArrayHigh((short) tr31Block.length)[1];
                    System.arraycopy(tr31Block, 0, cmdData, index, tr31Block.length); //KEY
                    index += tr31Block.length;
                    LogUtils.debug("Query key usage Len:{} data:{}", index, ByteUtils.byteArray2HexString(Arrays.copyOf(cmdData, index)));
                    ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], deCmd, 0x03, index, cmdData, len, tmpResult);
                    LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}", ret);
                    LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                    LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}", len[0]);
                    if (ret != 0) {
                        LogUtils.debug("Query key usage failed");
                        Ddi.ddi_pinpad_closedevice(openMode, iHandle);
                        return -1;
                    }
                    //parse outData key
                    if (len[0] >= 4) {
                        byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                        String tmpKeyUsage = tlvData.get((byte) 0x21);
                        if (tmpKeyUsage == null || tmpKeyUsage.length() <= 0) {
                            LogUtils.debug("Query key usage failed");
                            Ddi.ddi_pinpad_closedevice(openMode, iHandle);
                            return -1;
                        }
                        LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}", tmpKeyUsage);
                        // Only the first byte of the tag 0x21 value is used as the usage code.
                        keyUsage = ByteUtils.hexString2ByteArray(tmpKeyUsage)[0];
                        LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                    }
                }
                byte[] cmdData = new byte[512];
                int index = 0;
                cmdData[index++] = 0x10;
                cmdData[index++] = 0x00;
                cmdData[index++] = 0x01;
                cmdData[index++] = (byte) kbpkIndex;
                cmdData[index++] = 0x11;
                cmdData[index++] = 0x00;
                cmdData[index++] = 0x01;
                if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                    if (mKeyIdx < 10) {
                        cmdData[index++] = 0x00;
                    } else {
                        cmdData[index++] = 0x01;
                    }
                } else {
                    cmdData[index++] = 0x00;
                }
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                // With no stored record, both indexes start as mKeyIdx. The record is written back
                // only when isStore is set.
                if (keyBean == null) {
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                }
                cmdData[index++] = 0x12;//key index (according to the defined index to distinguish different TMK\TPK\TAK)
                cmdData[index++] = 0x00;
                cmdData[index++] = 0x01;
                if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                    if (mKeyIdx < 10) {
                        cmdData[index++] = (byte) (mKeyIdx);
                    } else {
                        cmdData[index++] = (byte) (mKeyIdx - 10);
                    }
                } else {
                    // Each mKeyIdx owns four slots starting at mKeyIdx*4. For mKeyIdx 3, TAK is
                    // 12, TPK is 13 and TDK is 14, while a TMK stays at 3.
                    int realIdx = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY;//treating keyindex as Tmk first, 2 for tdk,and 1 for tpk  and so on
                    if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_TMK) {
                        isStore = true;
                        realIdx = mKeyIdx;
                        keyBean.setmKeyIndex(realIdx);
                        keyBean.setmKeyRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tmk,idx {}", realIdx);

                    } else if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_TDK) {
                        isStore = true;
                        realIdx = realIdx + PinPadUtils.TDK_INDEX_OFFSET;
                        keyBean.setTdkRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tdk,idx {}", realIdx);

                    } else if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_TPK) {
                        isStore = true;
                        realIdx = realIdx + PinPadUtils.TPK_INDEX_OFFSET;
                        keyBean.setTpkRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tpk,idx {}", realIdx);

                    } else if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC1_TDES || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC1 || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC2
                            || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC3 || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC4 || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC5
                            || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC6 || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_CMAC || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_HMAC) {
                        isStore = true;
                        realIdx = realIdx + PinPadUtils.TAK_INDEX_OFFSET;
                        keyBean.setTakRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tak,idx {}", realIdx);
                    } else {
                        realIdx = mKeyIdx;
                    }

                    // Only the low 8 bits are sent. From mKeyIdx 64 upward, the TDK slot (64*4+2 =
                    // 258) wraps around.
                    cmdData[index++] = (byte) (realIdx);
                }
                cmdData[index++] = 0x13;//keyblock length
                // The block length goes out big-endian. The short cast means a block longer than
                // 32767 bytes gives a wrong length.
                cmdData[index++] = ByteUtils.short2ByteArrayHigh((short) tr31Block.length)[0];
                cmdData[index++] = ByteUtils.short2ByteArrayHigh((short) tr31Block.length)[1];
                System.arraycopy(tr31Block, 0, cmdData, index, tr31Block.length);
                index += tr31Block.length;

                // Tags 0x16 and 0x17 are sent only with command 0x24. Command 0x1f gets the block
                // without them.
                if (deCmd == TR31_MODE_NEW) {
                    cmdData[index++] = 0x16;//Key Encrypting algorithm
                    cmdData[index++] = 0x00;
                    cmdData[index++] = 0x01;
                    cmdData[index++] = 0x01;
                    cmdData[index++] = 0x17;//Key Encrypting mode
                    cmdData[index++] = 0x00;
                    cmdData[index++] = 0x01;
                    cmdData[index++] = 0x00;
                }

                LogUtils.debug("injectTr31Key Len:{} data:{}", index, ByteUtils.byteArray2HexString(Arrays.copyOf(cmdData, index)));
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], deCmd, 0x02, index, cmdData, len, tmpResult);
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(openMode, iHandle));

                if (ret == 0) {
                    // A reply without tag 0x14 leaves kcv unchanged, but the call still returns 0.
                    if (len[0] >= 6) {
                        byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                        String sKcv = tlvData.get((byte) 0x14);
                        if (sKcv != null) {
                            byte[] bKcv = ByteUtils.hexString2ByteArray(sKcv);
                            int tmpLen;
                            // The copy uses the shorter of the two lengths, so neither the device
                            // value nor the caller's array overflows.
                            if (kcv.length > bKcv.length) {
                                tmpLen = bKcv.length;
                            } else {
                                tmpLen = kcv.length;
                            }
                            System.arraycopy(bKcv, 0, kcv, 0, tmpLen);
                            LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                        }
                    }
                    //update idx to db
                    if (isStore) {
                        dbUtils.addKey(keyBean);
                    }
                    dbUtils.close();
                    return 0;
                } else {
                    dbUtils.close();
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

    }


    @Override
    public int injectTr31Key(KBPKTypeEnum typeEnum, int kbpkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv) {
        LogUtils.debug("injectTr31Key typeEnum:{},kbpkIndex:{},mKeyIdx:{},kcv:{}", typeEnum, kbpkIndex, mKeyIdx, ByteUtils.byteArray2HexString(kcv));
        // A null typeEnum throws NullPointerException at this switch. Any enum value not listed
        // here returns -1.
        switch (typeEnum) {
            case KBPK:
                return injectTr31Key(kbpkIndex, mKeyIdx, tr31Block, kcv);
            case TMK:
                return injectTr31KeyWithTMK(kbpkIndex, mKeyIdx, tr31Block, kcv);
            case IPEK:
                return injectTr31KeyWithIPEK(kbpkIndex, mKeyIdx, tr31Block, kcv);

        }
        return -1;
    }

    @Override
    public int injectTr31Key(int kbpkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv, byte[] ksn) {
        // Return codes: -2 for bad arguments, -7010 when the device will not open, and -1 when the
        // command fails or throws.
        if (tr31Block == null || tr31Block.length <= 0 || kbpkIndex < 0 || mKeyIdx < 0) {
            return -2;
        }
        // kcv is an output buffer and must be 3 or 4 bytes; bytes 3 to 6 of the response are
        // written into it.
        if (kcv == null || (kcv.length != 4 && kcv.length != 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        int nRet;
        int[] nHandle = new int[10];
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];
        byte[] data = new byte[512];
        byte[] bLen;
        int tr31Mode = TR31_MODE_KBPK;

        try {
            nRet = Ddi.ddi_pinpad_opendevice(0, nHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", nRet);
            if (nRet != 0) {
                return -7010;
            }

            // Probe with empty data: a 0 return means the pinpad takes the newer TR-31 command
            // 0x24, and then tags 0x16 and 0x17 are also appended below.
            nRet = Ddi.ddi_pinpad_deal_cmd(nHandle[0], TR31_MODE_NEW, 0x04, 0, new byte[0], new int[0], new byte[0]);
            LogUtils.debug("isSupportTR31NewAPI result:{}", nRet);
            if (nRet == 0) {
                LogUtils.debug("=========injectKBPK use new Mode===========");
                tr31Mode = TR31_MODE_NEW;
            }

            int i = 0;
            //KBPK
            data[i++] = (byte) 0x10;
            data[i++] = 0;
            data[i++] = 1;
            data[i++] = (byte) kbpkIndex;
            data[i++] = (byte) 0x11;
            data[i++] = 0;
            data[i++] = 1;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                // In DUKPT mode, indexes 0-9 go to group 0 and 10 and up to group 1; the index tag
                // below then subtracts 10, so mKeyIdx 12 gives group 1, index 2.
                if (mKeyIdx < 10) {
                    data[i++] = (byte) 0x00;
                } else {
                    data[i++] = (byte) 0x01;
                }
            } else {
                data[i++] = (byte) 0x00;
            }

            //tr31 key index
            data[i++] = (byte) 0x12;
            data[i++] = 0;
            data[i++] = 1;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (mKeyIdx < 10) {
                    data[i++] = (byte) mKeyIdx;
                } else {
                    data[i++] = (byte) (mKeyIdx - 10);
                }
            } else {
                data[i++] = (byte) mKeyIdx;
            }

            //tr31 block
            int tr31Len = tr31Block.length;
            data[i++] = (byte) 0x13;
            // Lengths are sent as two big-endian bytes, so 300 becomes 0x01 0x2C.
            byte[] bTr31Len = ByteUtils.short2ByteArrayHigh((short) tr31Len);
            data[i++] = bTr31Len[0];
            data[i++] = bTr31Len[1];
            // data is 512 bytes and 15 header bytes come first. A block over 497 bytes, or one
            // that no longer fits once the KSN and extra tags are added, throws inside the try,
            // and the method returns -1.
            System.arraycopy(tr31Block, 0, data, i, tr31Len);
            i += tr31Len;

            // A KSN shorter than 10 bytes is left out with no error.
            if (ksn != null && ksn.length >= 10) {
                data[i++] = (byte) 0x15;
                bLen = ByteUtils.short2ByteArrayHigh((short) ksn.length);
                data[i++] = bLen[0];
                data[i++] = bLen[1];
                System.arraycopy(ksn, 0, data, i, ksn.length);
                i += ksn.length;
            }

            if (tr31Mode == TR31_MODE_NEW) {
                data[i++] = (byte) 0x16;
                data[i++] = 0;
                data[i++] = 1;
                data[i++] = 1;

                data[i++] = (byte) 0x17;
                data[i++] = 0;
                data[i++] = 1;
                data[i++] = 0;
            }

            LogUtils.debug("injectTr31Key Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));
            nRet = Ddi.ddi_pinpad_deal_cmd(nHandle[0], tr31Mode, 0x02, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", nRet);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, nHandle));

            if (nRet == 0) {
                // The KCV is copied from response offset 3 only when the response is at least 11
                // bytes long. Otherwise kcv stays unchanged but the method still returns 0.
                if (len[0] >= 11) {
                    System.arraycopy(tmpResult, 3, kcv, 0, kcv.length);
                    LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                }

                //添加数据库表，KeyBean(mKeyIdx, mKeyIdx, 0)
                if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                    dbUtils.close();
                }

                return 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike injectTr31Key, the key block here goes under tag 0x15 and uses command 0x15/0x03. kcv
     * must be at least 5 bytes.
     */
    private int injectTr31KeyWithIPEK(int ipekIndex, int mKeyIdx, byte[] keyBlock, byte[] kcv) {
        if (keyBlock == null || keyBlock.length <= 0 || ipekIndex < 0 || mKeyIdx < 0) {
            return -2;
        }
        if (kcv == null || (kcv.length < 5)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        int nRet;
        int i;
        int[] nHandle = new int[10];
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];
        byte[] data = new byte[512];
        byte[] bLen;
        byte gid;
        byte kid;
        int tr31Mode = 0x15;

        try {
            nRet = Ddi.ddi_pinpad_opendevice(0, nHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", nRet);
            if (nRet != 0) {
                return -7010;
            }

            if (ipekIndex < 10) {
                gid = 0;
                kid = (byte) ipekIndex;
            } else {
                gid = 1;
                kid = (byte) (ipekIndex - 10);
            }
            //tr31 block
            i = 0;
            int keyBlockLen = keyBlock.length;
            bLen = ByteUtils.short2ByteArrayHigh((short) keyBlockLen);
            //KBPK
            data[i++] = 0x10;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = 0x01;

            data[i++] = (byte) 0x11;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = gid;

            data[i++] = (byte) 0x12;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = kid;

            data[i++] = (byte) 0x13;
            data[i++] = 0x00;
            data[i++] = 0x01;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (mKeyIdx < 10) {
                    data[i++] = (byte) 0x00;
                } else {
                    data[i++] = (byte) 0x01;
                }
            } else {
                data[i++] = (byte) 0x00;
            }

            //mapKeyIndex
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if (keyBean == null) {
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
            }

            data[i++] = (byte) 0x14;
            data[i++] = 0x00;
            data[i++] = 0x01;
            if (mKeyIdx < 10) {
                data[i++] = (byte) mKeyIdx;
            } else {
                data[i++] = (byte) (mKeyIdx - 10);
            }

            data[i++] = (byte) 0x15;
            data[i++] = bLen[0];
            data[i++] = bLen[1];
            System.arraycopy(keyBlock, 0, data, i, keyBlockLen);
            i += keyBlockLen;
            LogUtils.debug("injectTr31Key Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));
            nRet = Ddi.ddi_pinpad_deal_cmd(nHandle[0], tr31Mode, 0x03, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", nRet);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, nHandle));
            if (nRet == 0) {
                // The response is parsed as TLV, and tag 0x16 holds the KCV as hex. Only
                // min(kcv.length, returned length) bytes are copied, and any trailing kcv bytes
                // keep their old values.
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> map = PinPadUtils.parseDealCmdTlvData(outData);
                    String sKcv = map.get((byte) 0x16);
                    if (sKcv != null) {
                        byte[] bKcv = ByteUtils.hexString2ByteArray(sKcv);
                        int copyLen = Math.min(kcv.length, bKcv.length);
                        System.arraycopy(bKcv, 0, kcv, 0, copyLen);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                    }
                }

                // dbUtils is closed on both the success and failure returns.
                dbUtils.close();
                return 0;
            }
            dbUtils.close();
            return -1;

        } catch (Exception e) {
            LogUtils.error("injectTr31KeyWithIPEK Exception:{}", e);
            return -1;
        }
    }

    /**
     * Returns -2 for bad arguments, -7010 if the pinpad cannot be opened, -1 on command failure or
     * any exception, and 0 on success. kcv is an output buffer.
     */
    @Override
    public int injectTr31KeyWithTMK(int tmkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv) {
        if(tr31Block == null || tr31Block.length <= 0 || tmkIndex < 0 || mKeyIdx < 0){
            return -2;
        }
        // kcv must be 3 or 4 bytes; it receives the device's check value.
        if(kcv == null || (kcv.length != 4 && kcv.length != 3)){
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        boolean saveToDb = false;
        try {
            int openMode = 0;
            int CMDID_BASE = TR31_MODE_TMK;
            int CMDID_BASE_NEW = TR31_MODE_NEW;
            int QUERY_BASE = TR31_MODE_KBPK;
            int[] handle = new int[10];
            byte[] cmdInData;
            int cmdInDatLen;
            byte[] cmdOutData = new byte[128];
            int[] cmdOutDatLen = new int[1];
            int tr31Mode = CMDID_BASE;
            int injectMode = 3;

            int ret = Ddi.ddi_pinpad_opendevice(openMode, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",ret);
            if (ret != 0) {
                return -7010;
            }

            // A zero return from this probe (sub-command 4, no data) selects the 0x24 command set
            // for both the query and the injection. Tags then shift down by two: index 0x12, block
            // 0x13, KCV 0x14, instead of 0x14, 0x15, 0x16.
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], CMDID_BASE_NEW, 4, 0,new byte[0],new int[0],new byte[0]);
            LogUtils.debug("isSupportTR31NewAPI result:{}",ret);
            if (ret == 0) {
                LogUtils.debug("=========injectKBPK use new Mode===========");
                tr31Mode = CMDID_BASE_NEW;
                QUERY_BASE = CMDID_BASE_NEW;
            }

            byte keyUsage = 0;
            // Key usage is queried only for DES and AES. The DUKPT path never reads keyUsage.
            if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                /*query key usage*/
                cmdInData = new byte[512];
                cmdInDatLen = 0;
                int len = tr31Block.length;
                // The block length is sent as two bytes, high byte first. Blocks over 509 bytes do
                // not fit the 512-byte buffer; the resulting exception is caught and -1 returned.
                byte[] lbyte = ByteUtils.short2ByteArrayHigh((short) len);
                cmdInData[cmdInDatLen++] = (byte) 0x20;
                cmdInData[cmdInDatLen++] = lbyte[0];
                cmdInData[cmdInDatLen++] = lbyte[1];
                System.arraycopy(tr31Block, 0, cmdInData, cmdInDatLen, len);
                cmdInDatLen += len;
                LogUtils.debug("Query key usage Len:{} data:{}",cmdInDatLen,ByteUtils.byteArray2HexString(Arrays.copyOf(cmdInData,cmdInDatLen)));
                ret = Ddi.ddi_pinpad_deal_cmd(handle[0], QUERY_BASE, 3, cmdInDatLen,
                        cmdInData, cmdOutDatLen, cmdOutData);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}",ret);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}",ByteUtils.byteArray2HexString(cmdOutData));
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}",cmdOutDatLen[0]);

                if (ret != 0) { //调用失败
                    LogUtils.debug("Query key usage failed");
                    return -1;
                }else{
                    // With fewer than 4 output bytes, keyUsage stays 0 and the key is handled as a
                    // TMK below.
                    if (cmdOutDatLen[0] >= 4) {
                        byte[] outData = Arrays.copyOfRange(cmdOutData, 0, cmdOutDatLen[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        Map<Byte, String> tlvDataMap = PinPadUtils.parseDealCmdTlvData(outData);
                        String tmpKeyUsage = tlvDataMap.get((byte)0x21);
                        if(tmpKeyUsage !=null && tmpKeyUsage.length() > 0) {
                            LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}",tmpKeyUsage);
                            // Only the first byte of tag 0x21's value is used.
                            keyUsage = ByteUtils.hexString2ByteArray(tmpKeyUsage)[0];
                            LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}",keyUsage);
                        }else{
                            LogUtils.debug("Query key usage failed");
                            return -1;
                        }
                    }
                }
            }

            //build the key injection command
            cmdInData = new byte[512];
            cmdInDatLen = 0;
            // The new layout is tag 0x10 = TMK index, then 0x11 = mode. The old layout starts with
            // tags 0x10 and 0x11 set to zero, then 0x12 = TMK index and 0x13 = mode. Each value
            // here is one byte with length 00 01.
            if (tr31Mode == CMDID_BASE_NEW) {
                injectMode = 2;
                //master key index
                cmdInData[cmdInDatLen++] = (byte) 0x10;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) tmkIndex;

                //algorithm mode
                cmdInData[cmdInDatLen++] = (byte) 0x11;
            } else {
                cmdInData[cmdInDatLen++] = (byte) 0x10;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;

                cmdInData[cmdInDatLen++] = (byte) 0x11;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;

                //master key index
                cmdInData[cmdInDatLen++] = (byte) 0x12;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) tmkIndex;

                //algorithm mode
                cmdInData[cmdInDatLen++] = (byte) 0x13;
            }
            cmdInData[cmdInDatLen++] = (byte) 0x00;
            cmdInData[cmdInDatLen++] = (byte) 0x01;
            //0x01 only for DUKPT keys with index 10 or above
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                // DUKPT indexes 10 and above are sent with mode 1 and the index reduced by 10. For
                // example, 12 becomes mode 1, index 2.
                if (mKeyIdx < 10) {
                    cmdInData[cmdInDatLen++] = (byte) 0x00;
                } else {
                    cmdInData[cmdInDatLen++] = (byte) 0x01;
                }
            } else {
                cmdInData[cmdInDatLen++] = (byte) 0x00;
            }
            DBUtils dbUtils = new DBUtils();
            //work key index route
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if (keyBean == null){
                keyBean = new KeyBean(mKeyIdx,mKeyIdx,0);
            }
            cmdInData[cmdInDatLen++] = (byte) (tr31Mode == CMDID_BASE_NEW ? 0x12 : 0x14);
            cmdInData[cmdInDatLen++] = (byte) 0x00;
            cmdInData[cmdInDatLen++] = (byte) 0x01;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (mKeyIdx < 10) {
                    cmdInData[cmdInDatLen++] = (byte) mKeyIdx;
                } else {
                    cmdInData[cmdInDatLen++] = (byte) (mKeyIdx - 10);
                }
            } else {
                int saveKeyIdx = 0;
                // Work keys share one slot group of four per mKeyIdx: TAK +0, TPK +1, TDK +2. For
                // example, mKeyIdx 3 gives TAK 12, TPK 13, TDK 14. A TMK keeps mKeyIdx itself.
                if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_TMK) { //TMK
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx;
                    keyBean.setmKeyIndex(saveKeyIdx);
                    keyBean.setmKeyRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tmk,idx {}",saveKeyIdx);
                } else if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_TDK) { //TDK
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY + PinPadUtils.TDK_INDEX_OFFSET;
                    keyBean.setTdkRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tdk,idx {}",saveKeyIdx);
                } else if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_TPK) { //TPK
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY + PinPadUtils.TPK_INDEX_OFFSET;
                    keyBean.setTpkRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tpk,idx {}",saveKeyIdx);
                } else if (keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC1_TDES
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC1
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC2
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC3
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC4
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC5
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_MAC6
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_CMAC
                        || keyUsage == PinPadUtils.TR31_KEY_USAGE_TYPE_HMAC) { //TAK 05 06 07 08 09 0a 0b 0c 0d
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY + PinPadUtils.TAK_INDEX_OFFSET;
                    keyBean.setTakRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tak,idx {}",saveKeyIdx);
                } else {
                    // Other usages are injected at mKeyIdx and are not recorded.
                    saveKeyIdx = mKeyIdx;
                }
                cmdInData[cmdInDatLen++] = (byte) saveKeyIdx;
            }

            //key ciphertext block
            cmdInData[cmdInDatLen++] = (byte) (tr31Mode == CMDID_BASE_NEW ? 0x13 : 0x15);
            byte[] lbyte = ByteUtils.short2ByteArrayHigh((short) tr31Block.length);
            cmdInData[cmdInDatLen++] = lbyte[0];
            cmdInData[cmdInDatLen++] = lbyte[1];
            System.arraycopy(tr31Block, 0, cmdInData, cmdInDatLen, tr31Block.length);
            cmdInDatLen += tr31Block.length;
            // The new command set takes two more one-byte tags, 0x16 and 0x17, both zero.
            if (tr31Mode == CMDID_BASE_NEW) {
                cmdInData[cmdInDatLen++] = (byte) 0x16;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;

                cmdInData[cmdInDatLen++] = (byte) 0x17;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
            }
            LogUtils.debug("injectTr31Key Len:{} data:{}", cmdInDatLen,ByteUtils.byteArray2HexString(Arrays.copyOf(cmdInData,cmdInDatLen)));
            // The injection sub-command is 2 for the new command set and 3 for the old one.
            ret =  Ddi.ddi_pinpad_deal_cmd(handle[0], tr31Mode, injectMode, cmdInDatLen,
                    cmdInData, cmdOutDatLen, cmdOutData);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}",ByteUtils.byteArray2HexString(cmdOutData));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}",cmdOutDatLen[0]);

            // The device is closed before the result is checked, so both outcomes below run after
            // close.
            LogUtils.debug("ddi_pinpad_closedevice ret:{}",Ddi.ddi_pinpad_closedevice(openMode, handle));

            if (ret != 0) {
                dbUtils.close();
                return -1;
            }else{
                // The KCV is written into the caller's array, min(kcv.length, returned length)
                // bytes. If the output is under 6 bytes or the tag is absent, kcv is left
                // untouched and 0 is still returned.
                if (cmdOutDatLen[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(cmdOutData, 0, cmdOutDatLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvDataMap = PinPadUtils.parseDealCmdTlvData(outData);

                    String tmpKcv = tlvDataMap.get((byte) (tr31Mode == CMDID_BASE_NEW ? 0x14 : 0x16));
                    if(tmpKcv != null) {
                        byte[] bKcv = ByteUtils.hexString2ByteArray(tmpKcv);
                        int copyLen = 0;
                        if (kcv.length > bKcv.length) {
                            copyLen = bKcv.length;
                        } else {
                            copyLen = kcv.length;
                        }
                        System.arraycopy(bKcv, 0, kcv, 0, copyLen);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}",ByteUtils.byteArray2HexString(kcv));

                    }
                }
                // The database is written only after the device accepted the key, and only for the
                // TMK, TDK, TPK and TAK usages.
                if (saveToDb) {
                    dbUtils.addKey(keyBean);
                }
                dbUtils.close();
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String tr34GetVersion() {
        LogUtils.debug("tr34GetVersion----");
        return Tr34Process.tr34GetVerion();
    }

    @Override
    public byte[] tr34BindCertRequest() {
        LogUtils.debug("tr34BindCertRequest----");
        return Tr34Process.tr34BindRequest();
    }

    @Override
    public int tr34BindCertResponse(byte[] inData) {
        LogUtils.debug("tr34BindCertResponse----");
        // Null or empty input returns -2 without calling Tr34Process.
        if(inData == null ||inData.length <= 0 ){
            return -2;
        }
        return Tr34Process.tr34BindResponse(inData);
    }

    @Override
    public byte[] tr34UnbindCertRequest(int randomLen) {
        LogUtils.debug("tr34UnbindCertRequest----randomLen:{}",randomLen);
        //Limit the randomLen
        if(randomLen < 0 || randomLen > 127){
            return null;
        }
        return Tr34Process.tr34UbindRequest(randomLen);
    }

    @Override
    public int tr34UnbindCertResponse(byte[] inData) {
        LogUtils.debug("tr34UnbindCertResponse----");
        if(inData == null||inData.length <= 0 ){
            return -2;
        }
        return Tr34Process.tr34UbindResponse(inData);
    }

    @Override
    public byte[] tr34RemoteKeyLoadRequest(int randomLen) {
        LogUtils.debug("tr34RemoteKeyLoadRequest----randomLen:{}", randomLen);
        // The random length must be 0-127. Anything outside that range returns null without
        // calling Tr34Process.
        if (randomLen < 0 || randomLen > 127) {
            return null;
        }
        return Tr34Process.tr34KeyToken2PassRequest(randomLen);
    }

    @Override
    public byte[] tr34RemoteKeyLoadResponse(int[] keyIdxArray, byte[] inData) {
        LogUtils.debug("tr34RemoteKeyLoadResponse----keyIdxArray:{}", Arrays.toString(keyIdxArray));
        // Null or empty inputs return null before any TR-34 processing.
        if (keyIdxArray == null || keyIdxArray.length <= 0 || inData == null || inData.length <= 0) {
            return null;
        }
        return Tr34Process.tr34KeyToken2PassResponse(keyIdxArray, inData);
    }

    @Override
    public int getBlindPinPadCapability() {

        // Stays -1 if the native call throws, including an Error such as a missing library.
        int ret = -1;
        try {
            ret = Ddi.ddi_sys_pin_blind_support();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("getBlindPinPadCapability----ret:{}", ret);
        return ret;
    }

    @Override
    public boolean isP2PEMode() {

        int isP2PE = -1;
        try {
            isP2PE = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PEMode isP2PE :{}", isP2PE);
        // Only a state of 0 means P2PE mode. Any other value or a failed call reads as false.
        return isP2PE == 0 ? true : false;
    }

    @Override
    public boolean isP2PEAppInWhitelist() {
        int iswhitelist = -1;
        try {
            iswhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PEAppInWhitelist iswhitelist :{}", iswhitelist);
        // Only 0 means whitelisted. A failed native call reads as false.
        return iswhitelist == 0 ? true : false;
    }

    public RSAPublicKey parseRSAPublicKey(byte[] asn1KeyData)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects DER SubjectPublicKeyInfo bytes. Other encodings throw InvalidKeySpecException.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(asn1KeyData);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(keySpec);
    }

    @Override
    public byte[] getTransportKey(int transportKeyIndex, TransportKeyTypeEnum transportKeyTypeEnum,
                                  String rsaPublicKey, TransportKeyEncryptionPaddingModeEnum paddingModeEnum, byte[] kcv) {

        // Returns null on any bad argument, device failure or missing cipher tag.
        // transportKeyIndex must be 0-9, and rsaPublicKey is a hex string.
        if (kcv == null || rsaPublicKey == null || rsaPublicKey.length()<=0 ||
                transportKeyIndex < 0 || transportKeyIndex > 9 || transportKeyTypeEnum == null || paddingModeEnum == null) {
            LogUtils.debug("getTransportKey parameter error");
            return null;
        }
        int MODE = 0;
        try {
            int[] len = new int[1];
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }
            // The hex must decode to DER X.509 SubjectPublicKeyInfo, or an exception is thrown,
            // caught below, and null is returned.
            RSAPublicKey rsaPublicKeyStruct = parseRSAPublicKey(ByteUtils.hexString2ByteArray(rsaPublicKey));
            if (rsaPublicKeyStruct == null) {
                LogUtils.debug("===============getTransportKey public key format error===========");
                return null;
            }

            // The byte length comes from the hex digits of the modulus. For a 2048-bit modulus
            // that is 512 digits, so 256 bytes, and blockLen is 0x01 0x00.
            String rsaPublicModulus = rsaPublicKeyStruct.getModulus().toString(16);
            int rsaPublicLen = (rsaPublicModulus.getBytes().length) / 2;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) rsaPublicLen);

            LogUtils.debug("getTransportKey rsaPublicLen:{}", rsaPublicLen);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(blockLen));
            LogUtils.debug("getTransportKey rsaPublicModulus:{}", rsaPublicModulus);

            // send data
            byte[] tmpResult = new byte[512];
            byte[] data = new byte[1024];
            int i = 0;
            data[i++] = 0x01;
            data[i++] = blockLen[0];
            data[i++] = blockLen[1];
            System.arraycopy(ByteUtils.hexString2ByteArray(rsaPublicModulus), 0, data, i, rsaPublicLen);
            i += rsaPublicLen;
            data[i++] = 0x02;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)transportKeyIndex;
            data[i++] = 0x03;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // Each field is tag, two-byte big-endian length, value. The enum ordinals go to the
            // device as-is, so reordering the constants of TransportKeyTypeEnum or
            // TransportKeyEncryptionPaddingModeEnum changes the command.
            data[i++] = (byte)transportKeyTypeEnum.ordinal();
            data[i++] = 0x06;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)paddingModeEnum.ordinal();

            LogUtils.debug("getTransportKey Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));

            // Command 0x22 with sub-command 1 requests the transport key. Only devHandle[0] is
            // passed on.
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x22, 1, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len:{}", len[0]);

            // The device is closed before the reply is parsed, whatever the command returned.
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
            if (ret == 0) {
                // Replies shorter than 6 bytes are treated as no result, and null is returned.
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                    if(tlvData.size() > 0){
                        String tmp = tlvData.get((byte)0x05);
                        if(tmp != null){
                            // The KCV is written into the caller's array. Only min(kcv.length,
                            // reply length) bytes are copied, and any remaining caller bytes keep
                            // their old values.
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);

                            int kcvLen = 0;
                            if(kcv.length > bKcv.length ) {
                                kcvLen = bKcv.length;
                            } else {
                                kcvLen = kcv.length;
                            }
                            System.arraycopy(bKcv, 0, kcv, 0, kcvLen);
                            LogUtils.debug("getTransportKey kcvLen:{}", kcvLen);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(kcv));
                        }
                        // Tag 0x04 carries the encrypted transport key. Without it the method
                        // returns null even when a KCV was copied.
                        tmp = tlvData.get((byte)0x04);
                        if(tmp != null){
                            LogUtils.debug("getTransportKey tmp 0x04:{}", tmp);
                            byte[] cipher = ByteUtils.hexString2ByteArray(tmp);
                            LogUtils.debug("getTransportKey cipher:{}", ByteUtils.byteArray2HexString(cipher));
                            return cipher;
                        }
                    }
                }
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int dukptKeyInjectByTransportKey(int transportKeyIndex, int dukptKeyIndex,
                                            DukptAESGenerateKeyTypeEnum generateKeyType, DukptKeyTypeEnum keyType,
                                            CipherTypeEnum cipherType, byte[] encryptedKey, byte[] ksn,
                                            byte[] kcvIPEK) {

        // Returns -2 for bad arguments, -1 if the device cannot be opened or a call throws, the
        // device status on command failure, and 0 on success. The transport key index is 0-9 and
        // the DUKPT index is 0-19.
        if (keyType == null || encryptedKey == null || generateKeyType == null ||
                encryptedKey.length <= 0 || generateKeyType == null || transportKeyIndex < 0 ||
                transportKeyIndex > 9 || dukptKeyIndex < 0 || dukptKeyIndex > 19 || cipherType == null ||
                kcvIPEK == null) {
            return -2;
        }
        int MODE = 0;
        try {
            int[] len = new int[1];
            int[] devHandle = new int[10];// output
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -1;
            }

            // send data
            byte[] data = new byte[512];
            byte[] tmpResult = new byte[128];
            int i = 0;
            data[i++] = 0x01;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // Indexes 0-19 are split into a bank (tag 0x01) and a slot 0-9 (tag 0x02). For
            // example, 13 gives bank 1, slot 3.
            if (dukptKeyIndex < 10) {
                data[i++] = 0x00;
            }else{
                data[i++] = 0x01;
            }
            data[i++] = 0x02;
            data[i++] = 0x00;
            data[i++] = 0x01;
            if (dukptKeyIndex < 10) {
                // DUKPT index
                data[i++] = (byte)dukptKeyIndex;
            }else{
                // DUKPT index
                data[i++] = (byte)(dukptKeyIndex-10);
            }
            data[i++] = 0x03;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)generateKeyType.ordinal();

            data[i++] = 0x04;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // IPEK is sent as 1, and every other key type as 2.
            if(keyType == DukptKeyTypeEnum.IPEK){
                data[i++] = 0x01;
            }else{
                data[i++] = 0x02;
            }
            // The KSN field is sent only for a KSN of at least 10 bytes. Otherwise tag 0x05 is
            // left out entirely.
            if(ksn != null && ksn.length >= 10) {
                data[i++] = 0x05;
                byte[] ksnLen = ByteUtils.short2ByteArrayHigh((short)ksn.length);
                data[i++] = ksnLen[0];
                data[i++] = ksnLen[1];
                System.arraycopy(ksn, 0,  data, i, ksn.length);
                i += ksn.length;
            }

            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)encryptedKey.length);
            LogUtils.debug("getTransportKey rsaPublicLen:{}", encryptedKey.length);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(blockLen));

            data[i++] = 0x06;
            data[i++] = blockLen[0];
            data[i++] = blockLen[1];
            System.arraycopy(encryptedKey, 0, data, i, encryptedKey.length);
            i += encryptedKey.length;

            data[i++] = 0x07;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // The cipherType ordinal goes to the device as-is, so its constant order must not
            // change.
            data[i++] = (byte)cipherType.ordinal();

            data[i++] = 0x08;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)transportKeyIndex;

            LogUtils.debug("dukptKeyInjectByTransportKey Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));

            // Sub-command 2 of command 0x22 injects the DUKPT key.
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x22, 2, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
            if (ret == 0) {
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                    if(tlvData.size() > 0){
                        String tmp = tlvData.get((byte)0x09);
                        if(tmp != null){
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);

                            int kcvLen = 0;
                            if(kcvIPEK.length > bKcv.length ) {
                                kcvLen = bKcv.length;
                            } else {
                                kcvLen = kcvIPEK.length;
                            }
                            System.arraycopy(bKcv, 0, kcvIPEK, 0, kcvLen);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(kcvIPEK));
                        }
                    }
                }
            } else {
                // A non-zero device status is passed back unchanged. A missing KCV tag still
                // counts as success (0).
                return ret;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] readDeviceCert(int certIndex, int certType) {
        try {
            if (certIndex < 0 || certType < 0) {
                LogUtils.debug("readDeviceCert Param_In_Invalid");
                return null;
            }

            // The certificate is read into a 4 KB buffer and returned trimmed to the reported
            // length. Failure or a zero length gives null.
            byte[] data = new byte[4*1024];
            int[] dataLen = new int[1];
            int rlt = Ddi.ddi_get_rki_cert(certIndex,certType,dataLen,data);
            LogUtils.debug("ddi_get_rki_cert rlt:{}", rlt);
            LogUtils.debug("ddi_get_rki_cert dataLen[0]:{}", dataLen[0]);
            if(rlt == 0 && dataLen[0] > 0){
                byte[] certData = new byte[dataLen[0]];
                System.arraycopy(data, 0, certData, 0, dataLen[0]);
                return certData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

@Override
public int saveDeviceCert(int certIndex, int certType, int data_len,byte[] data) {
    try {
        // data_len must be 1 to data.length. Invalid arguments give -2, and any device failure or
        // exception gives -1.
        if (certIndex < 0 || certType < 0|| data_len <= 0 || data == null || data.length <= 0 || data_len > data.length) {
            return -2;
        }

        int rlt = Ddi.ddi_save_rki_cert(certIndex,certType,data_len,data);
        LogUtils.debug("ddi_save_rki_cert rlt:{}", rlt);
        if(rlt == 0){
            return 0;
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return -1;
}

    enum LocalEvent {
        NORMAL,
        CONFIRM,
        CANCEL,
        CLEAR,
        TIMEOUT,
        ERROR
    }
}
