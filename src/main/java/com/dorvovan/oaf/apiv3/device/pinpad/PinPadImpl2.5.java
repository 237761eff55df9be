package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pin pad operation
 */
class PinPadImpl2 implements PinPad {

    private boolean mIsSupportNewInterface = false;
    private OnHoverListener onHoverListener = null;

    private AutoIncreaseBuffer mBuffer;
    private boolean mIsHaveSetPinpadLayout;
    private PinKeyboardModeEnum mKeyboardMode;
    private Timer mTimer;
    private PinPadTypeEnum mPinPadTypeEnum;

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
}
