package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * PinPad implementation whose MAC methods use either the built-in key hardware through Ddi or
 * mExternalPinPad, chosen by mPinPadTypeEnum. The setters only store or forward configuration.
 */
class PinPadImpl2 implements PinPad {

    //是否支持新接口标识
    private boolean mIsSupportNewInterface = false;

    //算法模式
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    //DUKPT秘钥算法模式
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    //DUKPT秘钥生成秘钥类型
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    //分组模块
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    //向量数据
    private byte[] mIv;
    //数字键盘模式
    private PinKeyboardModeEnum mKeyboardMode;
    //数字键盘清除模式
    private PinKeyboardClearModeEnum mClearMode;
    //数字键盘PIN掩码模式
    private PinKeyboardPinMaskModeEnum mMaskMode;
    //数字键盘显示模式
    private PinKeyboardViewModeEnum mViewMode;

    //PIN键盘设备
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;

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
            if (mKeyIdx > 100) {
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
}
