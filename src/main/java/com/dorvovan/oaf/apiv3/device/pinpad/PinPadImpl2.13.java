package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

class PinPadImpl2 implements PinPad {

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

            int[] supperLen = {mKeyComponentLen};
            return inputKeyComponentSecure(supperLen, timeout, new OnInputPinListener() {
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
            int mKeyRealIdx = PinPadUtils.getRealIndex(0, mKeyComponentLen / 2, mKeyIndex);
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
        if (data == null || data.length <= 0 || mKeyIdx < 0 || mKeyIdx > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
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
                    return null;
                }

                // the first 3 bytes of the response precede the HMAC value
                byte[] hmac = new byte[len[0] - 3];
                System.arraycopy(tmpResult, 3, hmac, 0, len[0] - 3);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
                return hmac;
            } else {
                LogUtils.debug("ddi_pin_input_cancel result:{}", result);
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
            int realIdx = mKeyIdx * 4;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx += 0;
                // The bean is only updated in memory here and is saved at the success branch, so a
                // failed write leaves the stored real indexes unchanged.
                keyBean.setTakRealIndex(realIdx);
                LogUtils.debug("wKey is tak,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx += 1;
                keyBean.setTpkRealIndex(realIdx);
                LogUtils.debug("wKey is tpk,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx += 2;
                keyBean.setTdkRealIndex(realIdx);
                LogUtils.debug("wKey is tdk,idx {}", realIdx);
            } else {
                realIdx += 3;
                keyBean.setTekRealIndex(realIdx);
                LogUtils.debug("wKey is tek,idx {}", realIdx);
            }

            int MODE = 0;
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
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
     * While false, a work key write for a master index missing from the database always fails with
     * -7001.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * ECB is the default; CBC adds an IV field to work key writes and sets the mode byte to 1.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;
    private PinPadTypeEnum mPinPadTypeEnum;
    private int mKeyComponentLen = 32;
    private int mKeyIndex = 0;

    /**
     * Callback for keypad input: onInputResult gets 0 on success or the failure code, and
     * onSendKey reports each key press.
     */
    interface OnInputPinListener {

        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
    }
}
