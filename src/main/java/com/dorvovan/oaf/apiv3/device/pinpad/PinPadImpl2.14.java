package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl2 implements PinPad {
    private PinKeyboardClearModeEnum mClearMode;
    private boolean mIsHaveSetPinpadLayout;
    private PinKeyboardModeEnum mKeyboardMode;
    private Timer mTimer;
    //== 加密算法模式，默认ECB
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private PinPadTypeEnum mPinPadTypeEnum;
    private byte[] mIv;

    /**
     * onSendKey echoes each key as pressed and onInputResult delivers the single final code of a
     * session.
     */
    interface OnInputPinListener {
        void onSendKey(byte key);

        void onInputResult(int retCode);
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

    private AutoIncreaseBuffer mBuffer;
    private OnInputPinListener mOnInputPinListener;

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

    /**
     * Card number entry by default, so 13 to 19 digits are accepted until the mode is changed.
     */
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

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
                            LogUtils.debug("inputCardNumber cardno:{}", ByteUtils.byteArray2HexString(cardNo));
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

}
