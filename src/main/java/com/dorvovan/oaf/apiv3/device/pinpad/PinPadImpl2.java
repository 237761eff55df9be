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

class PinPadImpl2 implements PinPad {
    private Context mContext;
    private ExternalPinPad mExternalPinPad;
    private PinPadTypeEnum mPinPadTypeEnum;
    private boolean mIsHaveSetPinpadLayout;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;
    private ImportMkey mImportMkey;
    private PinControl mPinControl = null;
    private boolean mIsSupportNewInterface = false;
    private Timer mTimer;
    private AutoIncreaseBuffer mBuffer;
    private SoundManager mSoundManager;
    private OnInputPinListener mOnInputPinListener;
    private OnPinPadInputListener mExOnInputPinListener;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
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

    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

    private int mKeyComponentLen = 32;

    private int mKeyIndex = 0;

    private byte[] mIv;

    interface OnInputPinListener {
        void onInputResult(int retCode);
        void onSendKey(byte key);
    }

    PinPadImpl2(Context context) {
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

        return -1;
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
                return -1;
            }

            int result = NetsKeyUtil.writeKek(kekIdx, keyData, keyDataLen, keyBean.getmKeyRealIndex(), algorithmEnum);
            if (result == 0) {
                dbUtils.addKey(new KeyBean(kekIdx, kekIdx, 0));
                dbUtils.close();
                return 0;
            }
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
            result = mImportMkey.byCom(0, timeout);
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

}
