package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl2 implements PinPad {

    private AutoIncreaseBuffer mBuffer;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinPadTypeEnum mPinPadTypeEnum;
    private boolean mIsHaveSetPinpadLayout;

    private SoundManager mSoundManager;
    interface OnInputPinListener
    {
        void onSendKey(byte key);
        void onInputResult(int retCode);
    }
    private OnInputPinListener mOnInputPinListener;

    private Timer mTimer;

    private PinControl mPinControl = null;

    private OnHoverListener onHoverListener = null;

    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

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
            int setPinType = 8;

            if (P2PEManualEntryTypeEnum.EXPIRE_DATE == manualEntryTypeEnum) {
                setPinType = 10;
            } else if (P2PEManualEntryTypeEnum.CVV == manualEntryTypeEnum) {
                setPinType = 9;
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

}
