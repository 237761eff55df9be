package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;

/**
 * PinPad implementation that drives the built-in pin pad through Ddi native calls, or hands off to
 * an ExternalPinPad when the type is EXTERNAL.
 */
class PinPadImpl2 implements PinPad {
    
    private OnPinPadInputListener mExOnInputPinListener;
    private OnInputPinListener mOnInputPinListener;
    private AutoIncreaseBuffer mBuffer;
    private ExternalPinPad mExternalPinPad;
    private Timer mTimer;
    
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardViewModeEnum mViewMode;
    private boolean mIsHaveSetPinpadLayout;
    
    private PinControl mPinControl = null;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private PinPadTypeEnum mPinPadTypeEnum;
    
    interface OnInputPinListener {
        void onSendKey(byte key);
        void onInputResult(int retCode);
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
            doOnFinishGetPinPress();
            if (mOnInputPinListener != null) {
                mOnInputPinListener.onInputResult(-7004);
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
            byte[] tmpXor81 = ByteUtils.xor8(tmp, Arrays.copyOfRange(block, 8, 16));

            if (tmpXor81 == null) {
                return null;
            }

            // Clears the intermediate result before the reference is reused.
            Arrays.fill(tmp, (byte) 0x00);
            tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY,tmpXor81, 8, keyMode, CalcModeEnum.ENCRYPT);
        }

        if (tmp != null) {
            byte[] block1 = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
            tmp = Arrays.copyOfRange(block1, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;
        }
        return null;
    }
}
