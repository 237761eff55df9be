package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

class PinPadImpl2 implements PinPad {

    private ExternalPinPad mExternalPinPad;
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private PinPadTypeEnum mPinPadTypeEnum;
    private byte[] mIv;

    @Override
    public int inputOnlinePinEps(int[] pinLen, int timeout, byte[] transactionISN, final int mKeyIdx, final OnPinPadInputListener listener) {

        try {
            // The ISN must be exactly 6 bytes because it is copied as the fixed 6-byte value of
            // tag 0x05 in the command buffer below.
            if (transactionISN == null || transactionISN.length != 6) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;

            }
            // The first and last pinLen elements are read as length bounds, so the array may not
            // be empty.
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));

                // External pads take the first and last pinLen entries as the bounds. The result
                // comes back through the wrapper below, not through inputPin.
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length - 1], timeout, transactionISN, new OnPinPadInputListener() {

                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        if (retCode == 0 && data != null && data.length == 8) {
                            // desByWKey only runs the internal path, so switch type around the call
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                            byte[] pb = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, data, data.length, CalcModeEnum.ENCRYPT);
                            // Restores the external routing so later calls still go to the
                            // external pad.
                            mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;

                            LogUtils.debug("pb:{}", ByteUtils.byteArray2HexString(pb));

                            if (pb != null) {
                                listener.onInputResult(retCode, pb);
                            } else {
                                // Callers always get an 8-byte array, zero-filled on any failure,
                                // never null.
                                listener.onInputResult(-1, new byte[8]);
                            }


                        } else {
                            listener.onInputResult(retCode, new byte[8]);
                        }
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                    }
                });
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int tpkIdx = 0;

                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // Under DUKPT a missing key record is allowed and tpkIdx stays 0; any
                        // other mode needs the record.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        if (keyBean != null) {

                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}",tpkIdx);
                        }
                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();

                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int dest_is_sram = 0;
                        // Only element 0 is used as the handle, but the whole array is passed to
                        // closedevice.
                        int[] dev_handle = new int[10];
                        int ret = Ddi.ddi_pinpad_opendevice(dest_is_sram, dev_handle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);
                        if (ret != 0) {
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int dest_algo = 11;
                        byte[] data = new byte[512];
                        int offset = 0;
                        // Command buffer of tag, two-byte length (high byte first), value: tag 01
                        // (len 1), 02 (len 2, second byte is the key slot), 03 (len 1, CBC flag),
                        // optional 04 (IV), 05 (len 6, ISN). Without an IV the length is 4+5+4+9 =
                        // 22; an 8-byte IV adds 3+8, giving 33.
                        data[offset++] = 0x01;
                        data[offset++] = 0x00;
                        data[offset++] = 0x01;
                        data[offset++] = 0x01;
                        data[offset++] = 0x02;
                        data[offset++] = 0x00;
                        data[offset++] = 0x02;
                        data[offset++] = 0x00;
                        // Only the low 8 bits of the slot fit; a tpkIdx of 256 would be sent as 0.
                        data[offset++] = (byte) tpkIdx;
                        data[offset++] = 0x03;
                        data[offset++] = 0x00;
                        data[offset++] = 0x01;
                        data[offset++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
                        // The IV tag is sent only in CBC mode with a non-empty IV; in ECB mode tag
                        // 03 carries 0 and no IV follows.
                        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
                            data[offset++] = 0x04;
                            byte[] kekLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                            data[offset++] = kekLen[0];
                            data[offset++] = kekLen[1];
                            System.arraycopy(mIv, 0, data, offset, mIv.length);
                            offset += mIv.length;
                        }
                        data[offset++] = 0x05;
                        data[offset++] = 0x00;
                        data[offset++] = 0x06;
                        System.arraycopy(transactionISN, 0, data, offset, 6);
                        offset += 6;

                        LogUtils.debug("kekLen:{} data:{}", offset, ByteUtils.byteArray2HexString(data));
                        int flag = 0x01;
                        byte[] tmpResult = new byte[128];
                        int[] actLen = new int[1];
                        ret = Ddi.ddi_pinpad_deal_cmd(dev_handle[0], dest_algo, flag, offset, data, actLen, tmpResult);
                        if (ret != 0) {
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        ret = Ddi.ddi_pinpad_closedevice(0x00, dev_handle);
                        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(tmpResult));
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);
                        // Every path after inputPin reports success or failure also calls
                        // ddi_pin_input_cancel, which ends the PIN entry session.
                        ret = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                        byte[] resultBuffer = new byte[8];
                        // The PIN block is taken from response bytes 3 to 10; the first three
                        // bytes are not returned.
                        System.arraycopy(tmpResult, 3, resultBuffer, 0, 8);

                        listener.onInputResult(0, resultBuffer);

                    }else {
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
        }
        // Reached only after an exception. Validation failures return -2, and the normal paths
        // return the value from inputPin or the external pad.
        return -1;
    }

    @Override
    public boolean isExistExtPinPad() {
        if (mExternalPinPad == null) {
            return false;
        }
        // A pad counts as present only when the device-info query returns 0.
        int ret = mExternalPinPad.extPinPadGetDeviceInfo();
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int externalPinPadDisp(int row, int col, boolean switchMode, byte[] disp) {
        return mExternalPinPad.pinPadDisp(row, col, switchMode, disp);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    @Override
    public int elecSignature(String printCode, int timeout, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if (printCode == null || listener == null) {
            return -2;
        }

        return mExternalPinPad.signature(printCode, timeout, listener);

    }

    /**
     * Callback for internal PIN entry; retCode 0 means entry finished and the PIN block can be
     * computed.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
    }

    @Override
    public int EpsInputOnlinePin(int[] pinLen, int timeout, final int mKeyIdx, final OnEpsPinPadInputListener listener) {


        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int tpkIdx = 0;

                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            // Failures hand back a zero-filled 10-element handle array so the
                            // listener never gets null.
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        if (keyBean != null) {

                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", tpkIdx);
                        }
                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();

                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        int dest_is_sram = 0;
                        int[] dev_handle = new int[10];
                        int ret = Ddi.ddi_pinpad_opendevice(dest_is_sram, dev_handle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);
                        if (ret != 0) {
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        // On success the device stays open and the handle array goes to the
                        // listener. It is then used by EpsCalPinBlock and closed by
                        // EpsClosePinpad.
                        listener.onInputResult(0, dev_handle);

                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new int[10]);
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

    @Override
    public byte[] EpsCalPinBlock(int mKeyIdx, int[] dev_handle, byte[] transactionISN) {
        if (dev_handle == null) {
            return null;
        }
        byte[] pinblock = null;
        int tpkIdx = 0;

        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        // Unlike the input path, a key record is required here even under DUKPT.
        if (keyBean == null) {
            LogUtils.error("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();

            return null;
        }
        if (keyBean != null) {

            tpkIdx = keyBean.getTpkRealIndex();
            LogUtils.debug("tpkIdx {}", tpkIdx);
        }

        int dest_algo = 11;
        byte[] data = new byte[512];
        int offset = 0;
        data[offset++] = 0x01;
        data[offset++] = 0x00;
        data[offset++] = 0x01;
        data[offset++] = 0x01;
        data[offset++] = 0x02;
        data[offset++] = 0x00;
        data[offset++] = 0x02;
        data[offset++] = 0x00;
        data[offset++] = (byte) tpkIdx;
        data[offset++] = 0x03;
        data[offset++] = 0x00;
        data[offset++] = 0x01;
        data[offset++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
            data[offset++] = 0x04;
            byte[] kekLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
            data[offset++] = kekLen[0];
            data[offset++] = kekLen[1];
            System.arraycopy(mIv, 0, data, offset, mIv.length);
            offset += mIv.length;
        }
        data[offset++] = 0x05;
        data[offset++] = 0x00;
        data[offset++] = 0x06;
        // transactionISN needs at least 6 bytes; a shorter or null array makes arraycopy throw.
        System.arraycopy(transactionISN, 0, data, offset, 6);
        offset += 6;

        LogUtils.debug("kekLen:{} data:{}", offset, ByteUtils.byteArray2HexString(data));
        int flag = 0x01;
        byte[] tmpResult = new byte[128];
        int[] actLen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(dev_handle[0], dest_algo, flag, offset, data, actLen, tmpResult);
        if (ret != 0) {
            ret = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
            return null;
        }


        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(tmpResult));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", dev_handle[0]);

        pinblock = new byte[8];
        System.arraycopy(tmpResult, 3, pinblock, 0, 8);
        return pinblock;
    }

    @Override
    public int EpsClosePinpad(int[] dev_handle) {
        // A null handle returns -1 without touching the device. Otherwise 0 is always returned,
        // whatever the close and cancel calls report.
        if (dev_handle == null) {
            return -1;
        }
        int ret = Ddi.ddi_pinpad_closedevice(0x00, dev_handle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        ret = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);


        return 0;
    }

}
