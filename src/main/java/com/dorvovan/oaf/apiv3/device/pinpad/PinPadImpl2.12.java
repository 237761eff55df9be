package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pinpad that drives secure key entry through Ddi and PinControl. The external type is refused by
 * every secure-entry method shown here.
 */
class PinPadImpl2 implements PinPad {

    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private int mKeyComponentLen = 32;//密钥分量长度
    private boolean mIsHaveSetPinpadLayout;

    private Timer mTimer;
    private OnInputPinListener mOnInputPinListener;
    private AutoIncreaseBuffer mBuffer;
    private PinControl mPinControl = null;
    private int mKeyIndex = 0;
    private PinPadTypeEnum mPinPadTypeEnum;

    interface OnInputPinListener{
        void onInputResult(int retCode);
        void onSendKey(byte keyCode);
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
            int[] supperlen = {8};

            // Returns the start code from inputKeyComponentSecure; -1 below is reached only
            // through an exception.
            return inputKeyComponentSecure(supperlen, timeout, new OnInputPinListener() {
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
}
