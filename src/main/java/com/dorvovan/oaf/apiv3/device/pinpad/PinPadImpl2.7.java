package com.dorvovan.oaf.apiv3.device.pinpad;

import android.text.TextUtils;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

/**
 * pin模块接口实现类
 */
class PinPadImpl2 implements PinPad {

    /**
     * Chooses between the older ddi_pin_getonlinepinblock path (DES only) and the inner-key and
     * pinpad paths.
     */
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * Used as the IV for the DES and SM4 inner-key PIN block calls in the byte[] overload.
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
         * @param keyCode 按键值
         */
        void onSendKey(byte keyCode);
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
                            byte[] panBlock = cardNumber.getBytes();
                            LogUtils.debug("panBlock length {}", panBlock.length);
                            String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                            // Same PAN packing as the byte[] overload: the 12 digits before the
                            // last one. cardNumber must have at least 13 characters or substring
                            // throws. Example: "6222021234567890123" (19 digits) gives
                            // "021234567890".
                            String cardNo2 = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                            System.arraycopy(ByteUtils.hexString2ByteArray(cardNo2), 0, pan, 2, 6);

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
        LogUtils.debug("calculatePinBlock cardNumber length:{}", cardNumber.length());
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
        int retMode = 0x80000000 | pinMode | mode;
        byte[] pan = cardNumber.getBytes();
        ret = GeneralDdi.ddi_pinpad_getpinblock(devhandle[0], retMode, groupId, keyIndex, pan.length, pan, pinblocklen, pinBlock);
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
        int retMode = 0x80000000 | pinMode | mode;
        // Exceptions and missing native methods are swallowed so the device is still closed below.
        try {
            ret = Ddi.ddi_pinpad_getpinblock(devhandle[0], retMode, groupId, keyIndex, 0, null, pinblocklen, pinBlock);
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
}
