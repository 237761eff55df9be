/*
 * Drives an external PIN pad and an electronic signature pad over one serial channel by building
 * byte frames and passing them to ExternalComm or ElectronicSignComm. Master keys are loaded into
 * slots 0..20, and work keys are unwrapped into index slots worked out from the master index and
 * key type. Those slots are then used for DES, SM4, MAC and PIN-entry commands. Both frame helpers
 * share one CommInterface, which by default reads and writes a Ddi serial port chosen from the
 * device model. Most methods return 0 on success, -2 for rejected parameters and null for failed
 * byte results.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.Des;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ElectronicSignComm;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Every public-facing operation checks the master key index against MASTER_KEY_MAX_IDX (inclusive,
 * so 21 slots) before building any frame.
 */
class ExternalPinPad {

    private static final byte[] gTran_key = new byte[]{'0', '0', '0', '0', '0', '0', '0', '0'};
    private static  final  int MASTER_KEY_MAX_IDX = 20;
    private static  final  int DES_LEN = 8;
    private static  final  int TDES_LEN = 16;
    private static  final  int TRIPLE_DES_LEN = 24;

    private static final int F900_COM = 0;
    private static final int N86_COM = 101;
    /**
     * Frame layer for all key, crypto, PIN and display commands; it is built over mCommInterface,
     * so it must be created after that field is final for the instance.
     */
    private ExternalComm mPinPadFrame;
    /**
     * Separate frame layer for the signature pad; it shares the same CommInterface and port as
     * mPinPadFrame.
     */
    private ElectronicSignComm mElectronicSignComm;

    /**
     * Port number handed to every Ddi call; set by initConCfg or by the comNo constructor.
     */
    private int                       mCom;
    /**
     * True between a successful signature start and its callback, so extPinPadCancel cancels the
     * signing exchange instead of sending a PIN pad cancel frame.
     */
    private boolean                   mIsSignning      = false;
    private StrComAttr                mComCfg          = new StrComAttr();
    /**
     * Default transport that wraps the Ddi serial functions on mCom with mComCfg; a constructor
     * may replace it.
     */
    private CommInterface mCommInterface = new CommInterface() {
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            return Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public int commWrite(byte[] data, int len) {
            return Ddi.ddi_com_write(mCom, data, len);
        }

        @Override
        public int commRead(byte[] data, int len) {
            LogUtils.debug("len:{}", len);
            // Ddi's -1 is reported as 0 bytes read, any other non-positive value becomes -1, and a
            // positive count passes through, e.g. 0 from Ddi returns -1.
            int ret =  Ddi.ddi_com_read(mCom, data, len);
            if(ret == -1){
                return 0;
            }else if (ret <= 0){
                return -1;
            }else {
                return ret;
            }
        }

        @Override
        public void commClearBuffer() {
            LogUtils.debug("clear buffer");
            Ddi.ddi_com_clear(mCom);
        }

        @Override
        public void commClose() {
            Ddi.ddi_com_close(mCom);
        }
    };


    /**
     * Default constructor takes port and line settings from initConCfg.
     */
    ExternalPinPad() {
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
        mElectronicSignComm = new ElectronicSignComm(mCommInterface);
    }

    /**
     * Uses an explicit port; with a null config the defaults from initConCfg apply, but mCom is
     * still overwritten by comNo afterwards.
     */
    ExternalPinPad(int comNo, SerialCfgEntity serialCfgEntity) {
        if (serialCfgEntity == null) {
            initConCfg();
        } else {
            mComCfg.setBaud(serialCfgEntity.getBaudRate());
            // Parity letters map n to 0, o to 1, e to 2, and any other letter to 1.
            switch (serialCfgEntity.getParity()) {
                case'n' :
                    mComCfg.setParity(0);
                    break;
                case'o' :
                    mComCfg.setParity(1);
                    break;
                case'e':
                    mComCfg.setParity(2);
                    break;
                default :
                    mComCfg.setParity(1);
                    break;
            }

            mComCfg.setDatabits(serialCfgEntity.getDataBits());
            mComCfg.setStopbits(serialCfgEntity.getStopBits());
        }
        mCom = comNo;
        mPinPadFrame = new ExternalComm(mCommInterface);
        mElectronicSignComm = new ElectronicSignComm(mCommInterface);
    }
    /**
     * A null commInterface keeps the Ddi-backed one; since initConCfg is not called here, mCom
     * stays 0 and mComCfg keeps its default-constructed values.
     */
    ExternalPinPad(CommInterface commInterface) {
        if(null != commInterface){
            mCommInterface = commInterface;
        }
        mPinPadFrame = new ExternalComm(mCommInterface);
        mElectronicSignComm = new ElectronicSignComm(mCommInterface);
    }

    /**
     * Sets 38400 baud, 8 data bits, no parity, 1 stop bit, and picks the port from the model: N86
     * gives 101, N82 gives 1, anything else 0.
     */
    private void initConCfg() {
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);
        String model = Utils.getProperty("ro.product.model", "");
        // The ro.xgd.type property wins, and ro.product.model is the fallback when it is unset.
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);
        if ("N86".equals(xgdmodel)) {
            mCom = N86_COM;
        } else if ("N82".equals(xgdmodel)) {
            mCom = 1;
        } else {
            mCom = F900_COM;
        }

    }

    /**
     * Loads a plaintext master key in two frames: a mode frame, then the key frame; the key frame
     * is not sent if the mode frame fails.
     */
    int writeMasterKey(int mKeyIdx, byte[] mk) {
        byte[] sendData = new byte[128];
        int ret;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (null == mk) {
            LogUtils.debug("mk null");
            return -2;
        }
        // Only 8, 16 or 24 byte keys are accepted; anything else returns -2 before any frame is
        // sent.
        if (mk.length != DES_LEN && mk.length != TDES_LEN && mk.length != TRIPLE_DES_LEN) {
            LogUtils.debug("mk len err {}", mk.length);
            return -2;
        }
        // The mode frame payload is nine 0xFF bytes.
        Arrays.fill(sendData, 0, 9, (byte) 0xFF);
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xEE, Arrays.copyOf(sendData, 9), null, 10);
        LogUtils.debug("UPDATE_MK_MODE {}", ret);
        if (ret != 0) {
            return ret;
        }
        // An 8-byte key goes to slot mKeyIdx, and 16 or 24 byte keys go to mKeyIdx + 103, e.g.
        // index 2 with a 16-byte key uses slot 105, the same slot calcByMasterKey addresses with
        // mKeyIdx + 0x67.
        if ( mk.length == DES_LEN) {
            sendData[0] = (byte) mKeyIdx;
        } else {
            sendData[0] = (byte) (mKeyIdx + 103);
        }
        System.arraycopy(mk, 0, sendData, 1, mk.length);
        // The payload is the slot byte followed by the key, so its length is key length + 1, e.g.
        // 17 for a 16-byte key.
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xFB, Arrays.copyOf(sendData, mk.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", ret);
        return ret;
    }

    /**
     * Same two-frame sequence as writeMasterKey, except the mode frame starts with 0x03 followed
     * by eight 0xFF bytes.
     */
    int writeEncMasterKey(int mKeyIdx, byte[] mk) {
        byte[] sendData = new byte[128];
        int ret;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (null == mk) {
            LogUtils.debug("mk null");
            return -2;
        }
        if (mk.length != DES_LEN && mk.length != TDES_LEN && mk.length != TRIPLE_DES_LEN) {
            LogUtils.debug("mk len err {}", mk.length);
            return -2;
        }
        sendData[0] = 0x03;
        Arrays.fill(sendData, 1, 9,  (byte)0xFF);
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xEE, Arrays.copyOf(sendData, 9),null,10);
        LogUtils.debug("UPDATE_MK_MODE {}", ret);
        if (ret != 0) {
            return ret;
        }
        if (mk.length == DES_LEN) {
            sendData[0] = (byte) mKeyIdx;
        } else {
            sendData[0] = (byte) (mKeyIdx + 103);
        }
        System.arraycopy(mk, 0, sendData, 1, mk.length);
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xFB, Arrays.copyOf(sendData, mk.length + 1), null, 10);
        LogUtils.debug("UPDATE_MK {}", ret);
        return ret;
    }

    /**
     * Decrypts mkCipher with the master key at decKeyIdx through calcByMasterKey and stores the
     * result at mKeyIdx; a failed decrypt returns -1, and a result that is not 8, 16 or 24 bytes
     * is rejected with -2 by the inner writeMasterKey.
     */
    int  writeMasterKey(int mKeyIdx, byte[] mkCipher, int decKeyIdx, AlgorithmModeEnum algMode) {
        if(mKeyIdx < 0 || mKeyIdx > MASTER_KEY_MAX_IDX
                || decKeyIdx < 0 || decKeyIdx > MASTER_KEY_MAX_IDX){
            LogUtils.error("mk idx err");
            return -2;
        }
        if(null == mkCipher) {
            LogUtils.debug("mk cipher null");
            return -2;
        }
        byte [] key = calcByMasterKey(decKeyIdx, mkCipher, mkCipher.length, algMode, CalcModeEnum.DECRYPT);
        if(null == key){
            return -1;
        }
        return  writeMasterKey(mKeyIdx, key);
    }

    /**
     * Installs a work key in two frames: the first unwraps the key under master slot mKeyIdx into
     * the temporary indices 0x2A and 0x2B, and the second copies 0x2A into the computed work key
     * slot.
     */
    int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] wk, AlgorithmModeEnum algMode) {
        byte[] sendData = new byte[128];
        // First temporary destination; the second block of the first frame uses the next value,
        // 0x2B.
        byte tmpIndex = (byte) 0x2A;
        int ret;
        int pos = 0;
        int keyDataLen;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (null == wk) {
            LogUtils.debug("wk null");
            return -2;
        }
        keyDataLen = wk.length;
        if(keyDataLen != DES_LEN && keyDataLen != TDES_LEN && keyDataLen != TRIPLE_DES_LEN) {
            LogUtils.debug("wk len err {}", keyDataLen);
            return -2;
        }
        //check
        if (AlgorithmModeEnum.SM4 == algMode) {
            // SM4 needs exactly 16 bytes, which is stricter than the general 8/16/24 check above.
            if (wk.length != 16) {
                LogUtils.debug("wk len err {}", keyDataLen);
                return -2;
            }
            sendData[pos++] = 0x01;//算法标识，可变
            sendData[pos++] = 0x11;
            sendData[pos++] = 0x10;//sm4 key length
            sendData[pos++] = 0x20;//key tag
        }
        // Every use of a work key addresses the 3DES area, so an 8-byte key is stored there too.
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        // The source master slot follows the same rule as writeMasterKey: mKeyIdx for 8-byte keys,
        // mKeyIdx + 103 otherwise.
        sendData[pos++] = wk.length == DES_LEN ? (byte) mKeyIdx : (byte) (mKeyIdx + 103);
        sendData[pos++] = (byte) keyDataLen;
        System.arraycopy(wk, 0, sendData, pos, keyDataLen);
        pos += keyDataLen;
        if (AlgorithmModeEnum.SM4 == algMode) {
            sendData[pos++] = 0x10;//IV length
            // The IV bytes are only skipped, so they stay zero because sendData is a fresh
            // zero-filled array.
            pos += 16; // IV data
        } else {
            sendData[pos++] = 0x08;//IV length
            pos += 8; // IV data
        }
        // The first block ends with its destination index; the same key block is then repeated for
        // the second destination. For a 16-byte 3DES key each block is 28 bytes, 56 in all, and
        // SM4 adds a 4-byte header and 16-byte IVs for 76 bytes, all within 128.
        sendData[pos++] = tmpIndex;
        sendData[pos++] = wk.length == DES_LEN ? (byte) mKeyIdx : (byte) (mKeyIdx + 103);
        sendData[pos++] = (byte) keyDataLen;
        System.arraycopy(wk, 0, sendData, pos, keyDataLen);
        pos += keyDataLen;
        if (AlgorithmModeEnum.SM4 == algMode) {
            sendData[pos++] = 0x10;//IV length
            pos += 16; // IV data
        } else {
            sendData[pos++] = 0x08;//IV length
            pos += 8; // IV data
        }
        sendData[pos++] = ++tmpIndex;
        if (AlgorithmModeEnum.SM4 == algMode) {
            ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, pos), null, 10);
        } else {
            ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xF9, Arrays.copyOf(sendData, pos), null, 10);
        }
        LogUtils.debug("DECRYPT_WK {}", ret);
        // If the unwrap frame fails, the copy frame is skipped and that error is returned.
        if (ret != 0) {
            return ret;
        }

        // The buffer is reused, so it is zeroed before the copy frame is built.
        Arrays.fill(sendData, (byte) 0x00);
        pos = 0;
        if (AlgorithmModeEnum.SM4 == algMode) {
            sendData[pos++] = 0x01;//算法标识，可变
            sendData[pos++] = 0x11;
            sendData[pos++] = 0x10;//sm4 key length
            sendData[pos++] = 0x21;//key tag
        }
        // Copy payload pairs each source index with a destination; both entries name 0x2A as the
        // source and realIdx as the destination.
        sendData[pos++] = 0x2A;
        sendData[pos++] = (byte) realIdx;
        sendData[pos++] = 0x2A;
        sendData[pos++] = (byte) realIdx;
        if (AlgorithmModeEnum.SM4 == algMode) {
            // SM4 goes through sectionFrameData with a longer wait value than the 3DES path.
            ret = mPinPadFrame.sectionFrameData((byte) 0x15, (byte) 0xDC, Arrays.copyOf(sendData, pos), null, 1000);
        } else {
            ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xF8, Arrays.copyOf(sendData, pos), null, 30);
        }
        LogUtils.debug("UPDATE_WK {}", ret);
        return ret;
    }

    /**
     * Runs single-block DES or 3DES on data with a work key; returns dataLen bytes, or null on a
     * bad index, null data, short data or a failed frame.
     */
    byte[] desByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, DesKeyModeEnum desKeyModeEnum, CalcModeEnum calcMode) {
        int pos = 0;
        int ret;
        byte desType = 0x00;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        // Sixteen spare bytes cover the 4-byte header in front of the data.
        byte[] sendData = new byte[dataLen + 16];
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);


        // Mode byte bits: 0x80 selects encryption (clear means decrypt), 0x01 selects KEY_FIRST
        // and 0x02 selects KEY_LAST, e.g. encrypt with KEY_LAST gives 0x82.
        if (calcMode == CalcModeEnum.ENCRYPT) {
            desType = (byte)(desType | 0x80);
        }
        if (desKeyModeEnum == DesKeyModeEnum.KEY_FIRST) {
            desType = (byte)(desType | 0x1);
        } else if (desKeyModeEnum == DesKeyModeEnum.KEY_LAST) {
            desType = (byte)(desType | 0x2);
        }
        // The reply carries one leading byte before the data; it is dropped on return without
        // being checked.
        byte[] outData = new byte[dataLen + 1];
        sendData[pos++] = desType;
        sendData[pos++] = (byte) realIdx;
        sendData[pos++] = 1;
        sendData[pos++] = 0;
        System.arraycopy(data, 0, sendData, pos, dataLen);
        pos += dataLen;
        ret = mPinPadFrame.sendExtendFrameData((byte) 0x12, (byte) 0xDD, (byte) 0x21, Arrays.copyOf(sendData, pos), 30, outData);
        if (ret != 0) {
            LogUtils.debug("desByWorkKey {}", ret);
            return null;
        }
        return Arrays.copyOfRange(outData, 1, outData.length);
    }

    /**
     * Computes a MAC with the work key for mKeyIdx via extended command 0x22; the reply is 9
     * bytes, and the 8 after the first byte are returned.
     */
    byte[] calcMacE99(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen) {
        LogUtils.debug("External Pinpad calcMacE99 keyIndex:{}",mKeyIdx);
        int pos = 0;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        byte[] sendData = new byte[dataLen + 16];
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        byte[] outData = new byte[9];
        // Payload is the work key slot followed directly by the first dataLen bytes of data, with
        // no padding added here.
        sendData[pos++] = (byte) realIdx;
        System.arraycopy(data, 0, sendData, pos, dataLen);
        pos += dataLen;
        int ret = mPinPadFrame.sendExtendFrameData((byte) 0x15, (byte) 0xDD, (byte) 0x22, Arrays.copyOf(sendData, pos), 30, outData);
        LogUtils.debug("calcMacE99 ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
        if (ret != 0) {
            return null;
        }
        return Arrays.copyOfRange(outData, 1, outData.length);
    }

    /**
     * Same layout as calcMacE99 but with extended command 0x26.
     */
    byte[] calcMacE919(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen) {
        LogUtils.debug("External Pinpad calcMacE919 keyIndex:{}",mKeyIdx);
        int pos = 0;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        byte[] sendData = new byte[dataLen + 16];
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        byte[] outData = new byte[9];
        sendData[pos++] = (byte) realIdx;
        System.arraycopy(data, 0, sendData, pos, dataLen);
        pos += dataLen;
        int ret = mPinPadFrame.sendExtendFrameData((byte) 0x15, (byte) 0xDD, (byte) 0x26, Arrays.copyOf(sendData, pos), 30, outData);
        LogUtils.debug("calcMacE919 ret:{}", ret);
        if (ret != 0) {
            return null;
        }
        return Arrays.copyOfRange(outData, 1, outData.length);
    }

    /**
     * SM4 encryption or decryption with a work key; unlike desByWorkKey, the mode byte here is
     * 0x01 for DECRYPT and 0x00 for ENCRYPT.
     */
    byte[] sm4ByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        int pos = 0;
        int ret;
        byte desType = 0x00;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        byte[] sendData = new byte[dataLen + 16];
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        if (calcMode == CalcModeEnum.DECRYPT) {
            desType = (byte)(desType | 0x01);
        }
        // The reply has a 5-byte prefix ahead of the dataLen result bytes, and the prefix is cut
        // off on return.
        byte[] outData = new byte[dataLen + 4 + 1];
        sendData[pos++] = 0x01;//算法标识，可变
        sendData[pos++] = 0x11;
        sendData[pos++] = 0x10;//sm4 key length
        sendData[pos++] = 0x26;//key tag

        sendData[pos++] = desType;
        sendData[pos++] = (byte) realIdx;
        sendData[pos++] = 1;
        sendData[pos++] = 0x10;
        System.arraycopy(data, 0, sendData, pos, dataLen);
        pos += dataLen;
        ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC,Arrays.copyOf(sendData, pos), outData, 30);
        LogUtils.debug("sm4ByWorkKey ret {}", ret);
        if (ret != 0) {
            return null;
        }
        return Arrays.copyOfRange(outData, 5, outData.length);
    }

    /**
     * Encrypts or decrypts with a master key directly, always addressing slot mKeyIdx + 0x67, e.g.
     * index 3 gives 106; data is zero-padded to the algorithm block size before sending.
     */
    byte[] calcByMasterKey(int mKeyIdx, byte[] data, int dataLen, AlgorithmModeEnum algMode, CalcModeEnum calcMode) {
        int ret;
        int pos = 0;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (null == data) {
            LogUtils.debug("data null");
            return null;
        }
        if (data.length < dataLen) {
            LogUtils.debug("data.length < dataLen");
            return null;
        }
        int realIdx;
        // Twenty-four spare bytes cover the largest header (8 bytes) plus up to 15 padding bytes.
        byte[] sendData = new byte[dataLen + 24];
        realIdx = mKeyIdx + 0x67;
        byte[] fixData;
        if (AlgorithmModeEnum.SM4 == algMode) {
            // e.g. dataLen 10 pads to 16 here, and also to 16 on the 8-byte path below.
            fixData = new byte[((dataLen + 15) / 16) * 16]; // pad to a multiple of 16 bytes
            System.arraycopy(data, 0, fixData, 0, dataLen);
            sendData[pos++] = 0x01;//算法标识，可变
            sendData[pos++] = 0x11;
            sendData[pos++] = 0x10;//sm4 key length
            sendData[pos++] = 0x25;//key tag
            sendData[pos++] = (byte) (calcMode == CalcModeEnum.DECRYPT ? 0x01 : 0x00);
            sendData[pos++] = (byte) realIdx;
            sendData[pos++] = 0x01;
            sendData[pos++] = 0x00;
        } else {
            // DES and 3DES pad to a multiple of 8, e.g. 20 bytes become 24.
            fixData = new byte[((dataLen + 7) / 8) * 8];
            System.arraycopy(data, 0, fixData, 0, dataLen);
            sendData[pos++] = 0x00;
            sendData[pos++] = 0x01;
            sendData[pos++] = (byte) realIdx;
        }

        System.arraycopy(fixData, 0, sendData, pos, fixData.length);
        pos += fixData.length;
        byte[] outData;
        int start = 1;
        if (AlgorithmModeEnum.SM4 == algMode) {
            // Only dataLen result bytes are kept even when the padded input was longer.
            outData = new byte[dataLen + 4 + 1];
            ret = mPinPadFrame.sendFrameData((byte) 0x15, (byte) 0xDC,
                    Arrays.copyOf(sendData, pos), outData, 30);
        } else {
            outData = new byte[dataLen + 1];
            byte exCmd = calcMode == CalcModeEnum.DECRYPT ? (byte) 0x42 : (byte) 0x41;
            ret = mPinPadFrame.sendExtendFrameData((byte) 0x12, (byte) 0xDD, exCmd,
                    Arrays.copyOf(sendData, pos), 30, outData);
        }
        // The status byte sits just before the returned data: index 0 for DES and index 4 for
        // every other mode, and it must be 0 for a result to be returned.
        if (algMode != AlgorithmModeEnum.DES) {
            start = 5;
        }
        if (ret != 0 || outData[start - 1] != 0) {
            LogUtils.debug("desByWorkKey {}", ret);
            return null;
        }
        return Arrays.copyOfRange(outData, start, outData.length);
    }


    /**
     * Starts an asynchronous online PIN entry under the PIN key derived from mKeyIdx; the result
     * arrives through listener, and the return value only reports whether the request frame was
     * sent.
     */
    int inputPinExt(int mKeyIdx, AlgorithmModeEnum algModeEnum, int minLen, int maxLen,byte[] panBlock, int timeout, OnPinPadInputListener listener) {
        int ret;
        int pos;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        // PIN length must satisfy 4 <= minLen <= maxLen <= 12, and the timeout must not be
        // negative.
        if (minLen > maxLen || minLen < 4 || maxLen > 12 || timeout < 0 || null == listener) {
            LogUtils.error("param error");
            return -2;
        }
        byte[] rand = new byte[8];
        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {

                // A transport error reaches the listener with no data; unlike the offline and EPS
                // paths, no cancel frame is sent here.
                if (retCode != 0) {
                    listener.onInputResult(retCode, null);
                    return;
                }

                // With a null data array, the listener is not called at all.
                if (null != data) {
                    // First reply byte 0 means no PIN was entered (reported as -7003), 1 means a
                    // PIN block follows, and any other value is reported as success with null
                    // data.
                    switch (data[0]) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            // Replies longer than 16 bytes carry a 16-byte PIN block; shorter ones
                            // carry 8 bytes, so data must have at least 9 bytes.
                            if (data.length > 16) {
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            } else {
                                listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };
        byte[] sendData = new byte[128];
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < rand.length; i++) {
            rand[i] = (byte) (random.nextInt(255));
        }
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realIdx);

        Arrays.fill(sendData,(byte) 0x00);
        pos = 0;
        sendData[pos++] = (byte) realIdx;
        // SM4 layout: slot, 0x04, a 16-byte field whose last 8 bytes are the PAN block, then three
        // trailing bytes, 21 bytes in all; panBlock must have at least 8 bytes in either branch.
        if (algModeEnum == AlgorithmModeEnum.SM4) {
            LogUtils.debug("Alg SM4 pin");
            sendData[pos++] = 0x04;
            System.arraycopy(panBlock, 0, sendData, pos + 8, 8);
            pos = pos + 16;
            sendData[pos++] = 0x01;
            sendData[pos++] = 0x04;
            sendData[pos++] = 0x12;
        }else {
            // DES layout: slot, 0x00 and the 8-byte PAN block, 10 bytes in all.
            sendData[pos++] = 0x00;
            System.arraycopy(panBlock, 0, sendData, pos, 8);
            pos += 8;
        }
        // Unread bytes are cleared first, so leftovers from an earlier exchange are not taken as
        // this command's reply.
        mCommInterface.commClearBuffer();
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xE9, Arrays.copyOf(sendData, pos), timeout, onFrameListener);
        LogUtils.debug("CMD_PIN_MODE {}", ret);
        return ret;
    }

    /**
     * Cancels whichever exchange is active: the signing exchange when mIsSignning is set,
     * otherwise PIN pad input.
     */
    void extPinPadCancel() {
        int ret;
        if (mIsSignning) {
            mElectronicSignComm.cancel();
        } else {
            ret = mPinPadFrame.sendFrameData((byte) 0x13, (byte) 0x8C, null, null, 1);
            LogUtils.debug("CMD_CANCEL {}", ret);
            // When no acknowledgement comes within the wait, the frame layer is given one chance
            // to receive the reply still queued for the cancelled command.
            ret =  mPinPadFrame.receiveAckFrame(500);
            if(ret != 0) {
                LogUtils.debug("Ack err ");
                byte[] outData = new byte[64];
                // drain the pending response frame
                mPinPadFrame.receiveFrameData(outData, 300);
            }
            // Local cancel of the frame layer is done in every non-signing case, whether or not
            // the pad acknowledged.
            mPinPadFrame.cancel();
        }
    }

    /**
     * Returns only the send result; no device info is read back here.
     */
    int extPinPadGetDeviceInfo() {
        int ret = mPinPadFrame.sendFrameData((byte) 0x13, (byte) 0xBE, null, null, 1);
        LogUtils.debug("CMD_GET_DEVICE_INFO {}", ret);
        return ret;
    }

    /**
     * Requests the serial number with sub-command 0x04; the reply must echo 0x04 and carry status
     * 0 in its second byte, otherwise null is returned.
     */
    String extPinPadGetSn() {
        int ret, pos = 0;
        byte[] sendData = new byte[16];
        byte[] outData = new byte[64];
        sendData[pos++] = (byte) 0x04;
        ret = mPinPadFrame.sectionFrameData((byte) 0x12, (byte) 0xDB,
                Arrays.copyOf(sendData, pos), outData, 1000);
        String sn = null;
        LogUtils.debug("extPinPadGetSn {}", ret);
        if (ret == 0 && outData[0] == 0x4 && outData[1] == 0x0) {
            // The serial number is taken from reply bytes 2 through 12, 11 bytes, decoded as
            // UTF-8.
            sn = new String(Arrays.copyOfRange(outData, 2,13), StandardCharsets.UTF_8);
        }
        return sn;
    }

    /**
     * Work key slot = mKeyIdx * 8 + base + 1 + type offset, with base 0x36 for 3DES and 0xA0
     * otherwise, and offsets MAC 0, PIN 1, TD 2 and ENC 3. e.g. mKeyIdx 2 on 3DES gives MAC 71,
     * PIN 72, TD 73 and ENC 74; each master index owns 8 consecutive numbers.
     */
    private int getWorkIdxByMasterIdx(int mKeyIdx, WorkKeyTypeEnum wKeyType, boolean is3Des) {
        int realIdx;
        if (is3Des) {
            realIdx = mKeyIdx * 4 + 0x36;
        } else {
            realIdx = mKeyIdx * 4 + 0xA0;
        }
        realIdx += 1;
        if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx += (mKeyIdx * 4 + 1);
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx += (mKeyIdx * 4 + 0);
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx += (mKeyIdx * 4 + 0x2);
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", mKeyIdx, realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            realIdx += (mKeyIdx * 4 + 0x3);
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", mKeyIdx, realIdx);
        } else {
            // Any other key type returns -2 instead of a slot number.
            LogUtils.debug("Not support update {}", wKeyType);
            return -2;
        }
        return realIdx;
    }

    /*
     * param: line start with 1
     * */
    int  pinPadDisp(int line, int starColumn, boolean isOpenLight, byte[] content) {
        // Shows content on the pad display: it sends one frame, waits for an acknowledgement, then
        // clears and closes the port through mCommInterface; returns -1 if either the send or the
        // ack fails.
        int pos = 0;
        byte[] sendData = new byte[128];
        if (line < 1 || null == content) {
            return -2;
        }
        // Payload: 0xA0, zero-based line, start column, 0x04, light flag, content, then a 0
        // terminator, so content can be at most 122 bytes to fit the buffer; the column is not
        // range-checked.
        sendData[pos++] = (byte) 0xA0;
        sendData[pos++] = (byte) (line - 1);
        sendData[pos++] = (byte) starColumn;
        sendData[pos++] = 0x4;
        if (isOpenLight) {
            sendData[pos++] = 0x1;
        } else {
            sendData[pos++] = 0x0;
        }
        System.arraycopy(content, 0, sendData, pos, content.length);
        pos += content.length;
        sendData[pos++] = 0x00;
        int ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(sendData, pos));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }
        ret = mPinPadFrame.receiveAckFrame(100);
        if(ret != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }
        // The port is closed only on success, so a later command depends on the frame layer
        // opening it again.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        return ret;
    }
    /**
     * Runs a signature capture in two stages: a synchronous init frame, then an asynchronous sign
     * frame whose reply arrives through the listener.
     */
    int  signature(String signCode, int timeout, OnSignatureListener listener) {
        int ret;
        byte[] outData = new byte[8];
        OnFrameListener onFrameListener;
        LogUtils.debug("Enter signature");
        // Init sends 0xD0 with payload 0x01 and expects reply type 0xE0; any failure returns
        // before signing state is set.
        ret = mElectronicSignComm.dealFrameData((byte) 0xD0, new byte[]{0x01}, (byte) 0xE0, outData, 1);
        if(ret != 0){
            LogUtils.error("Init err{}", ret);
            return ret;
        }
        // Set before the sign frame is sent, so extPinPadCancel can reach the signing exchange
        // while it runs.
        mIsSignning = true;
        onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                // Signing is marked finished first, so a cancel issued from inside the listener
                // does not target the finished exchange.
                mIsSignning = false;
                byte[] tmp = null;
                if(retCode == 0) {
                    // On success the first 3 reply bytes are dropped before the data goes to the
                    // listener; on failure the listener gets null.
                    tmp = Arrays.copyOfRange(data, 3, data.length);
                }
                listener.onSignatureResult(retCode, tmp);
                byte[] noOutput = null;
                // After the listener returns, a 0xA3 frame expecting 0xB3 is sent, and its result
                // is not checked.
                mElectronicSignComm.dealFrameData((byte) 0xA3, null, (byte)0xB3, noOutput, 1000);
            }
        };

        // signCode is encoded with the platform default charset.
        ret = mElectronicSignComm.dealFrameData((byte)0xA2, signCode.getBytes(), (byte) 0xB2, onFrameListener, timeout);
        // If the sign frame cannot be started, the flag is reset so cancels go back to the PIN pad
        // path.
        if(ret != 0){
            LogUtils.error("call sign err{}", ret);
            mIsSignning = false;
        }
        return ret;
    }
    /**
     * Offline PIN entry: sends 8 random bytes to the pad, then asks for PIN input; on success the
     * encrypted PIN and the same random bytes are handed to both EMV kernels before the listener
     * is told.
     */
    int  inputOfflinePin(int minLen, int maxLen, int timeout, OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}",minLen,maxLen);
        int ret;
        int pos = 0;
        // Only maxLen, timeout and listener are validated here.
        if (maxLen > 12 || timeout < 0 || null == listener) {
            LogUtils.error("param error");
            return -2;
        }
        byte[] rand = new byte[8];
        // nextInt(255) yields 0..254, so each random byte is one of 255 values.
        Random random = new SecureRandom();
        for (int i = 0; i < rand.length; i++) {
            rand[i] = (byte) (random.nextInt(255));
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                if (retCode != 0) {
                    // On a transport error, the pad is sent a cancel before the error is reported.
                    extPinPadCancel();
                    listener.onInputResult(retCode, null);
                    return;
                }
                if (null != data) {
                    switch (data[0]) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            if (data.length > 16) {
                                // Both EmvCore and EmvL2 receive the same random bytes and PIN
                                // block, so either kernel can use the offline cipher.
                                EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                                EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                               listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                            } else {
                                EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                                EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                               listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                            }
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };
        // The random bytes must reach the pad before the PIN request; if that send fails, no PIN
        // request is made.
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0x8B, rand, null,  10);
        LogUtils.debug("send data ret:{}",ret);
        if (ret != 0) {
            return ret;
        }
        byte []sendData = new byte[2];
        // Request payload is maxLen followed by 0x55.
        sendData[pos++] = (byte) maxLen;
        sendData[pos] = (byte) 0x55;
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xE9, Arrays.copyOf(sendData, 2), timeout, onFrameListener);
        LogUtils.debug("inputOfflinePin ret:{}",ret);
        return ret;
    }

    /**
     * Same two-frame flow as inputOfflinePin, but the 8-byte reply is decrypted locally with the
     * random bytes as the DES key and rebuilt into a byte string for the listener.
     */
    int  inputOnlinePinEps(int minLen, int maxLen, int timeout, byte[] transactionISN, OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}",minLen,maxLen);
        int ret;
        int pos = 0;
        if (maxLen > 12 || timeout < 0 || null == listener) {
            LogUtils.error("param error");
            return -2;
        }
        byte[] rand = new byte[8];
        Random random = new SecureRandom();
        for (int i = 0; i < rand.length; i++) {
            rand[i] = (byte) (random.nextInt(255));
        }
        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                if (retCode != 0) {
                    extPinPadCancel();
                    listener.onInputResult(retCode, null);
                    return;
                }
                if (null != data) {
                    switch (data[0]) {
                        case 0:
                            LogUtils.debug("PinPad_No_Pin_Input");
                            listener.onInputResult(-7003, null);
                            break;
                        case 1:
                            LogUtils.debug("PinPad_Input OK");
                            byte []cipherPin = Arrays.copyOfRange(data, 1, 9);
                            // The decrypted block holds the PIN length in byte 0 and the PIN
                            // digits from byte 1.
                            byte []pin =  Des.des_decrypt(rand,cipherPin);
                            int len = pin[0];
                            String strPin = ByteUtils.byteArray2HexString(Arrays.copyOfRange(pin,1,pin.length));
                            // The result is "1234", exactly six PIN digits, then the ASCII text of
                            // transactionISN, converted from hex. e.g. a PIN 5678 (len 4) gives
                            // 1234 + 00 + 5678 + ISN; longer PINs are cut to their first six
                            // digits.
                            StringBuilder sb = new StringBuilder("1234");
                            if(len >= 6){
                                sb.append(strPin.substring(0,6));
                            }else {
                                for(int i = 0; i < 6 - len; i++){
                                    sb.append("0");
                                }
                                sb.append(strPin.substring(0,len));
                            }
                            // transactionISN is read as ASCII and joined as-is, so its characters
                            // become part of the hex string that is converted to bytes.
                            String isn = ByteUtils.asciiByteArray2String(transactionISN);
                            sb.append(isn);
                            listener.onInputResult(0, ByteUtils.hexString2ByteArray(sb.toString()));
                            break;
                        default:
                            LogUtils.debug("PinPad_ Other");
                            listener.onInputResult(0, null);
                            break;
                    }
                }
            }
        };
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0x8B, rand, null,  10);
        LogUtils.debug("send data ret:{}",ret);
        if (ret != 0) {
            return ret;
        }
        byte []sendData = new byte[2];
        sendData[pos++] = (byte) maxLen;
        sendData[pos] = (byte) 0x55;
        ret = mPinPadFrame.sendFrameData((byte) 0x12, (byte) 0xE9, Arrays.copyOf(sendData, 2), timeout, onFrameListener);
        LogUtils.debug("inputOfflinePin ret:{}",ret);
        return ret;
    }
}
