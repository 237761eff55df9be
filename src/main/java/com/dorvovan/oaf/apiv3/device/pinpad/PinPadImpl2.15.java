package com.dorvovan.oaf.apiv3.device.pinpad;

import android.text.TextUtils;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;
import java.util.Arrays;

/**
 * PinPad backed by Ddi native calls. Methods return -2 or null for rejected arguments and -1 or
 * null when a native call fails or throws.
 */
class PinPadImpl2 implements PinPad {

    /**
     * manualInput rejects the call until this is true.
     */
    private boolean mIsHaveSetPinpadLayout;

    private boolean mIsSupportNewInterface = false;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;

    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * Internal callback from the native input loop. onInputResult gets 0 when entry completed.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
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
                            LogUtils.debug("inputCardNumber cardno:{}", ByteUtils.byteArray2HexString(cardno));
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
            if (mKeyIdx < 0 || mKeyIdx > 100 || in == null || in.length == 0 || in.length < inlen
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
            if (mKeyIdx < 0 || mKeyIdx > 100 || in == null || in.length == 0 || in.length < inlen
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
            if (keyIdx < 0 || keyIdx > 9 || loadModeEnum == null || keyLenEnum == null) {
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
            if (keyIdx < 0 || keyIdx > 9) {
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
            if (keyIdx < 0 || keyIdx > 9 || keyTypeEnum == null || calcModeEnum == null || data == null) {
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
                        byte[] panBlock = cardNumber.getBytes();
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
}
