/*
 * Drives an external PIN pad over a serial link. Each operation packs a command payload byte by
 * byte and sends it through an ExternalComm framer built over the static mCommInterface, which
 * forwards to the Ddi com calls on port mCom. It then waits, with a timeout, for an optional ack
 * and then a reply, and turns a status byte of the reply into a return code or a listener
 * callback; most blocking methods clear and close the port once that wait ends. The port number
 * and serial attributes are static, so the constructor and initExtPinPad change them for every
 * instance. Work key slots come from getWorkIdxByMasterIdx, four per master index, while the TR-31
 * and KBPK methods wrap inner commands through customizedSecurityFunc and decode TLV replies with
 * parseTlvData2.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.OnFrameListener;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.KBPKTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one framer per instance, but the port number, the serial attributes and mCommInterface are
 * static. Two instances therefore talk to the same port, and the last initConCfg or initExtPinPad
 * call decides which port that is for both.
 */
public class ExtPinPadImpl implements ExtPinPad {

    /**
     * Port number passed to every Ddi com call in mCommInterface and read again on each call. It
     * is public and static, so all instances share it: initConCfg sets it from the device model
     * (101, 1 or 0), and initExtPinPad overwrites it with the caller's port.
     */
    public static int mCom = 0;
    /**
     * Frame layer used for every exchange in this class, constructed over mCommInterface.
     * initExtPinPad replaces it with a fresh instance, so only calls made afterwards go through
     * the new framer.
     */
    private ExternalComm mPinPadFrame;
    /**
     * Serial attributes read by commOpen. They are static and changed in place by initConCfg and
     * initExtPinPad, so the most recent of those calls decides the settings of the next open for
     * every instance.
     */
    private static StrComAttr mComCfg = new StrComAttr();
    /**
     * Byte lengths matched in getAlgType. 16 also identifies SM4 keys and 16-byte AES keys, and 24
     * also identifies 24-byte AES keys, besides the two longer DES sizes.
     */
    private static final int TDES_LEN = 16;
    private static final int TRIPLE_DES_LEN = 24;
    private static final int DES_LEN = 8;
    /**
     * Highest master index accepted, inclusive. A work slot is 4 * master + 0..3, so only masters
     * 0 to 63 keep every slot within one byte: master 63 reaches at most 255, while master 64
     * already gives 256 for its MAC slot. writeWorkKey, encryptByKey and injectTr31Key turn such
     * slots away with -2 or null.
     */
    private static final int MASTER_KEY_MAX_IDX = 112;

    private static final byte[] gTran_key = new byte[]{'0', '0', '0', '0', '0', '0', '0', '0',};

    /**
     * Chunk size for loadDotMatrixImage. Its send buffer is this plus 300 bytes. The largest
     * packet is the 18-byte header, one packet number byte, the 20-byte name and 1024 data bytes,
     * 1063 bytes in total, so it fits.
     */
    private static final int DATA_MAX_LEN = 1024;

    /**
     * 存在线程不安全问题
     */
    public static final CommInterface mCommInterface = new CommInterface() {

        // Opens port mCom with the attributes in mComCfg. Both are read at call time, so a change
        // to either takes effect from the next open onward; the Ddi result is returned unchanged.
        @Override
        public int commOpen() {
            LogUtils.debug("mCon =  {}", mCom);
            return Ddi.ddi_com_open(mCom, mComCfg);
        }

        @Override
        public int commWrite(byte[] used, int len) {
            return Ddi.ddi_com_write(mCom, used, len);
        }

        // Normalizes the Ddi read result for the framer: -1 becomes 0, any other value of 0 or
        // below becomes -1, and a positive byte count passes through. Traced: Ddi 0 gives -1, Ddi
        // -1 gives 0, Ddi -5 gives -1 and Ddi 12 gives 12.
        @Override
        public int commRead(byte[] used, int len) {
            int ret;
            ret = Ddi.ddi_com_read(mCom, used, len);
            if (ret == -1) {
                return 0;
            } else if (ret <= 0) {
                return -1;
            } else {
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
     * Resets the shared attributes to 38400 baud, parity code 0, 8 data bits and 1 stop bit, then
     * picks the port from a model string. The ro.xgd.type property is read with the
     * ro.product.model value as its default, so the second property decides when the first one is
     * absent.
     */
    private void initConCfg() {
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);
        String model = Utils.getProperty("ro.product.model", "");
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);
        // One model string selects port 101, two others select port 1, and any other value falls
        // through to port 0.
        if ("N86".equals(xgdmodel)) {
            mCom = 101;
        } else if ("N82".equals(xgdmodel) || "CT20".equals(xgdmodel)) {
            mCom = 1;
        } else {
            mCom = 0;
        }
    }

    /**
     * Calls initConCfg before building the framer, so mCom and mComCfg hold the model defaults
     * first. Because both fields are static, creating an instance later also undoes a port or
     * settings chosen earlier through initExtPinPad.
     */
    public ExtPinPadImpl(Context context) {
        initConCfg();
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    @Override
    public void initExtPinPad(int comPort, SerialCfgEntity cfg) {
        // A null cfg restores the model defaults, but mCom is then set to comPort anyway, so the
        // model's port choice is discarded.
        if (cfg == null) {
            initConCfg();
        } else {
            mComCfg.setBaud(cfg.getBaudRate());
            // Parity codes for mComCfg: 'e' gives 2, 'n' gives 0, and any other character, such as
            // 'o', gives 1.
            switch (cfg.getParity()) {
                case 'e':
                    mComCfg.setParity(2);
                    break;
                case 'n':
                    mComCfg.setParity(0);
                    break;
                default:
                    mComCfg.setParity(1);
            }
            mComCfg.setDatabits(cfg.getDataBits());
            mComCfg.setStopbits(cfg.getStopBits());
        }
        mCom = comPort;
        // A new framer is built over the same static mCommInterface after the port changes, and
        // the previous framer object is dropped.
        mPinPadFrame = new ExternalComm(mCommInterface);
    }

    /**
     * Turns the algorithm family and key byte length into the single algorithm code placed in key
     * commands. DES with 8, 16 or 24 bytes gives 0, 1 or 2; SM4 with 16 gives 3; AES with 16 or 24
     * gives 4 or 5. Any other pairing returns -2, which callers hand back unchanged as their
     * parameter error. A null enum would throw in the switch, so callers test for null before
     * calling.
     */
    private int getAlgType(ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, int keyLen) {
        int alg;
        switch (keyAlgTypeEnum) {
            case DES:
                if (keyLen == DES_LEN) {
                    alg = 0;
                } else if (keyLen == TDES_LEN) {
                    alg = 1;
                } else if (keyLen == TRIPLE_DES_LEN) {
                    alg = 2;
                } else {
                    LogUtils.debug("DES key len must be 8/16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case SM4:
                if (keyLen == TDES_LEN) {
                    alg = 3;
                } else {
                    LogUtils.debug("SM4 key len must be 16 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            case AES:
                if (keyLen == TDES_LEN) {
                    alg = 4;
                } else if (keyLen == TRIPLE_DES_LEN) {
                    alg = 5;
                } else {
                    LogUtils.debug("AES key len must be 16/24 bytes, err len：{}", keyLen);
                    return -2;
                }
                break;
            default:
                LogUtils.debug("Key type error");
                return -2;

        }
        return alg;
    }

    /**
     * description 写入主密钥
     *
     * @param mKeyIdx     0-112
     * @param keyAlgType  密钥算法
     * @param keyValueStr 主密钥，长度8/16/24
     * @return 0:表示成功; 负数失败
     * -2 - 密钥值或密钥编号错误
     * -1 - 通信异常
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, byte[] keyValueStr) {
        int offset = 0;
        // The 128-byte buffer easily holds the 4 header bytes plus at most 24 key bytes, because
        // getAlgType rejects every other key length before anything is copied.
        byte[] used = new byte[64 * 2];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (keyValueStr == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int keyLen = keyValueStr.length;
        // The code depends on the key length as well as the enum, so one enum value can give
        // different codes: an 8-byte DES key gives 0, a 24-byte one gives 2.
        int alg = getAlgType(keyAlgType, keyLen);
        if (alg < 0) {
            return alg;
        }
        // Payload: 0x90, the algorithm code, the master index, the key length, then the key bytes.
        // A 16-byte DES key for index 3 becomes 90 01 03 10 followed by the 16 key bytes, 20 bytes
        // in all.
        used[offset++] = (byte) 0x90;
        used[offset++] = (byte) alg;
        used[offset++] = (byte) mKeyIdx;
        used[offset++] = (byte) keyLen;
        System.arraycopy(keyValueStr, 0, used, offset, keyLen);
        offset += keyLen;
        // The key commands in this class go out as frame 18 with 0xDD. Any nonzero send result is
        // reported as -1, whatever its actual value.
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }
        byte[] outdataBuf = new byte[32];
        // Waits up to 3000 ms for the reply, then clears and closes the port whether or not a
        // reply came, so the next command starts from an empty buffer.
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        // A positive count means a reply arrived: status byte 0x00 is success and any other status
        // gives -1. A count of zero or below is returned as the framer gave it, so callers can see
        // negative codes other than -1 and -2.
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * Loads a master key that arrives encrypted. decryptByKey is asked to decrypt mkCipher under
     * master decKeyIdx and to store the result at mKeyIdx, which it receives as its destination
     * index. Here decKeyIdx is only checked for being negative; decryptByKey applies the 0..112
     * range to it. Any non-null decrypt result counts as success, and every decrypt failure, a
     * null cipher mode included, comes back as -1 rather than -2.
     */
    @Override
    public int writeMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] iv, byte[] mkCipher) {
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }

        if (mkCipher == null) {
            LogUtils.debug("mk is null");
            return -2;
        }
        byte[] result = decryptByKey(decKeyIdx, mKeyIdx, keyAlgType, null, cipherModeEnum, iv, mkCipher);
        if (result != null) {
            return 0;
        }
        return -1;
    }

    /**
     * Builds a separate encrypted master key command, 0xA0, in which the decrypting key index and
     * the target index both travel in the header and no IV field is sent. The algorithm code is
     * derived from the ciphertext length, so 16 ciphertext bytes under DES give code 1.
     */
    private int writeMasterKeyByTEK(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, int decKeyIdx, byte[] mkCipher) {
        int offset = 0;
        byte[] used = new byte[64 * 2];

        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0 || decKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (keyAlgTypeEnum == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (mkCipher == null) {
            LogUtils.debug("mk null");
            return -2;
        }
        int keyLen = mkCipher.length;
        int alg = getAlgType(keyAlgTypeEnum, keyLen);
        if (alg < 0) {
            return alg;
        }
        // Layout: command, algorithm code, decrypting index, target index, mode flag (1 for CBC, 0
        // for anything else including null), length, two zero bytes, ciphertext. Eight header
        // bytes plus 16 ciphertext bytes make a 24-byte payload.
        used[offset++] = (byte) 0xA0;
        used[offset++] = (byte) alg;
        used[offset++] = (byte) decKeyIdx;      //tek
        used[offset++] = (byte) mKeyIdx;
        used[offset++] = (byte) (cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 0x01 : 0x00);
        used[offset++] = (byte) keyLen;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) 0x00;
        System.arraycopy(mkCipher, 0, used, offset, keyLen);
        offset += keyLen;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("writeMasterKey err {}", ret);
            return -1;
        }
        byte[] outdataBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * description 写入工作密钥
     *
     * @param mKeyIdx        0-112
     * @param wKeyType       工作密钥类型
     * @param keyAlgType     密钥算法
     * @param cipherModeEnum 加密模式
     * @param iv             初始向量，ECB模式不使用
     * @param wkCipher       工作密钥，长度8/16/24
     * @return 0:表示成功; 负数失败
     * -2 - 密钥值或密钥编号错误
     * -1 - 通信异常
     */
    @Override
    public int writeWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum keyAlgType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] wkCipher) {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (keyAlgType == null) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return -2;
        }
        if (wkCipher == null) {
            LogUtils.debug("wk is null");
            return -2;
        }
        int keyLen = wkCipher.length;
        int alg = getAlgType(keyAlgType, keyLen);
        if (alg < 0) {
            return alg;
        }

        // Work keys are addressed by a derived slot rather than by the master index: master 2 with
        // PINKEY becomes 4 * 2 + 1 = 9. The slot must fit in one byte, so masters 64 to 112 are
        // rejected here for every work key type.
        int realIndex = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
        LogUtils.debug("WKey realIndex:{}", realIndex);
        if (realIndex > 0xFF) {
            LogUtils.error("mKeyIdx is too large, realIdx:{}", realIndex);
            return -2;
        }
        // Payload: 0x91, algorithm code, master index, derived work slot, mode flag, key length, a
        // zero byte, then an IV length byte. Both the master index and the derived slot are sent.
        used[offset++] = (byte) 0x91;
        used[offset++] = (byte) alg;
        used[offset++] = (byte) mKeyIdx;
        used[offset++] = (byte) realIndex;
        used[offset++] = (byte) (cipherModeEnum == ExtPinPadCipherModeEnum.CBC ? 0x01 : 0x00);
        used[offset++] = (byte) keyLen;
        used[offset++] = (byte) 0x00;
        // The IV is included only when it is non-empty and the mode is not ECB; otherwise a single
        // 0 length byte stands in for it. A CBC load of a 16-byte key with an 8-byte IV gives 8 +
        // 8 + 16 = 32 payload bytes.
        if (iv != null && iv.length != 0 && cipherModeEnum != ExtPinPadCipherModeEnum.ECB) {
            used[offset++] = (byte) iv.length;
            System.arraycopy(iv, 0, used, offset, iv.length);
            offset += iv.length;
        } else {
            used[offset++] = (byte) 0x00;
        }
        System.arraycopy(wkCipher, 0, used, offset, keyLen);
        offset += keyLen;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("writeWorkKey err {}", ret);
            return -1;
        }
        byte[] outdataBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("writeWorkKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * description 查询密钥是否存在
     *
     * @param mKeyIdx mKeyIdx
     * @param wKeyType 工作密钥类型，传null表示为TMK
     * @return true 存在，false表示不存在或操作失败
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        LogUtils.debug("isKeyExist mKeyIdx:{} WorkKeyTypeEnum:{}", mKeyIdx, wKeyType);
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return false;
        }
        // A null wKeyType queries the master index itself; otherwise the derived work slot is
        // queried, so master 5 with MACKEY asks for slot 20.
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }
        byte[] idx = ByteUtils.intToBytes2(realIdx);
        // Fixed query layout: 0x9F, three zeros, 0x01, 0x08, three zeros, a key-class byte (0 for
        // master, 1 for work), then the four index bytes from intToBytes2, 14 bytes in all.
        used[offset++] = (byte) 0x9F;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x08;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) (wKeyType == null ? 0 : 1);
        System.arraycopy(idx, 0, used, offset, 4);
        offset += 4;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("send data err: {}", ret);
            return false;
        }
        byte[] outdataBuf = new byte[32];
        // The reply wait is only 1000 ms. A send error, a missing reply and a nonzero status all
        // give false, so false alone does not tell a missing key apart from a failed exchange.
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 1000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("writeMasterKey返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * description 用主密钥加密，ECB模式不使用IV
     *
     * @param mKeyIdx        0-112
     * @param algTypeEnum    密钥算法
     * @param cipherModeEnum 加密模式
     * @param iv             初始向量
     * @param data           输入数据，不足块长度整数倍时补0
     * @return 计算结果;为null表示失败，参考log
     */
    @Override
    public byte[] calcByMasterKey(int mKeyIdx, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {

        // Always encrypts. The null work type makes encryptByKey use mKeyIdx itself as the slot,
        // with key class 0.
        return encryptByKey(mKeyIdx, null, algTypeEnum, cipherModeEnum, iv, data);
    }

    /**
     * description
     *
     * @param mKeyIdx        0-112
     * @param wKeyType       工作密钥类型，不能为null
     * @param algTypeEnum    密钥算法
     * @param cipherModeEnum 加密模式
     * @param iv             初始向量
     * @param data           输入数据，不足块长度整数倍时补0
     * @param calcModeEnum   加密解密
     * @return 计算结果;为null表示失败，参考log
     */
    @Override
    public byte[] calcByWorkKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data, CalcModeEnum calcModeEnum) {
        if (data == null || wKeyType == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        // Any mode other than ENCRYPT, null included, takes the decrypt path. That path passes
        // destination index 0 and the work key type, so decryptByKey uses the derived slot with
        // key class 1.
        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
            return encryptByKey(mKeyIdx, wKeyType, algTypeEnum, cipherModeEnum, iv, data);
        } else {
            return decryptByKey(mKeyIdx, 0, algTypeEnum, wKeyType, cipherModeEnum, iv, data);
        }
    }

    /**
     * Shared encryption exchange. It pads the data with zeros to whole blocks, sends command 0x94
     * for AES or 0x92 for anything else, and returns as many bytes as it sent, taken from the
     * reply after the status byte. A null algTypeEnum is not rejected; it takes the non-AES path
     * with 8-byte blocks.
     */
    private byte[] encryptByKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        int offset = 0;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        byte[] srcData;
        // Blocks are 16 bytes for AES and 8 otherwise: 10 DES bytes become 16, 17 AES bytes become
        // 32, and empty input stays empty but is still sent with length 0.
        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            srcData = new byte[((data.length + 15) / 16) * 16];
        } else {
            srcData = new byte[((data.length + 7) / 8) * 8];
        }
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));
        // The 32 spare bytes cover the 7 header bytes plus a 16-byte AES IV.
        byte[] used = new byte[srcData.length + 32];
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }
        if (realIdx > 0xFF) {
            LogUtils.error("mKeyIdx is too large, realIdx:{}", realIdx);
            return null;
        }
        // For AES, an IV that is given must be exactly 16 bytes; a null IV is allowed and sent
        // with length 0. IVs for the other algorithms get no length check here.
        if (algTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            used[offset++] = (byte) 0x94;
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            used[offset++] = (byte) 0x92;
        }

        used[offset++] = (byte) (wKeyType == null ? 0 : 1);
        used[offset++] = (byte) realIdx;
        // CBC sends mode 1. ECB sends 0 and drops any IV, so the IV length byte that follows
        // becomes 0.
        switch (cipherModeEnum) {
            case CBC:
                used[offset++] = (byte) 1;
                break;
            case ECB:
                iv = null;
                used[offset++] = (byte) 0;
                break;
        }
        // The padded length, not the caller's length, goes into the two length bytes: 10 input
        // bytes are announced as 16.
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        used[offset++] = dataLen[0];
        used[offset++] = dataLen[1];
        if (iv == null) {
            used[offset++] = (byte) 0x00;
        } else {
            used[offset++] = (byte) iv.length;
            System.arraycopy(iv, 0, used, offset, iv.length);
            offset += iv.length;
        }
        System.arraycopy(srcData, 0, used, offset, srcData.length);
        offset += srcData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }
        // The reply buffer is 32 bytes larger than the data so that the status byte and the result
        // both fit. The result is copied from offset 1 of this buffer for the padded length, so
        // any bytes the pad did not send stay zero in the result.
        byte[] outdataBuf = new byte[32 + srcData.length];
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                byte[] result = new byte[srcData.length];
                System.arraycopy(outdataBuf, 1, result, 0, result.length);
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decryption counterpart of encryptByKey, using 0x95 for AES and 0x93 otherwise, with the same
     * padding and IV rules. It adds a destination index after the source slot: writeMasterKey
     * passes the master index to store into, and calcByWorkKey passes 0.
     */
    private byte[] decryptByKey(int mKeyIdx, int dstIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, WorkKeyTypeEnum wKeyType,
                                ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        int offset = 0;
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            return null;
        }
        if (data == null || cipherModeEnum == null) {
            LogUtils.debug("parameter is null");
            return null;
        }
        byte[] srcData;
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            srcData = new byte[((data.length + 15) / 16) * 16];
        } else {
            srcData = new byte[((data.length + 7) / 8) * 8];
        }
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("desEncryptByKey srcData:{}", ByteUtils.byteArray2HexString(srcData));
        byte[] used = new byte[srcData.length + 32];
        int realIdx = mKeyIdx;
        if (wKeyType != null) {
            realIdx = getWorkIdxByMasterIdx(mKeyIdx, wKeyType, true);
            LogUtils.debug("{} realIdx:{}", wKeyType, realIdx);
        }
        if (keyAlgTypeEnum == ExtPinPadKeyAlgTypeEnum.AES) {
            used[offset++] = (byte) 0x95;
            if (iv != null && iv.length != 16) {
                LogUtils.error("iv length error");
                return null;
            }
        } else {
            used[offset++] = (byte) 0x93;
        }

        // Header: command, key class, source slot, destination index, mode, two length bytes and
        // the IV length, 8 bytes before any IV. The buffer's 32 spare bytes leave room for a
        // 16-byte IV.
        used[offset++] = (byte) (wKeyType == null ? 0 : 1);
        used[offset++] = (byte) realIdx;
        used[offset++] = (byte) dstIdx;
        switch (cipherModeEnum) {
            case CBC:
                used[offset++] = (byte) 1;
                break;
            case ECB:
                iv = null;
                used[offset++] = (byte) 0;
                break;
        }
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        used[offset++] = dataLen[0];
        used[offset++] = dataLen[1];
        if (iv == null) {
            used[offset++] = (byte) 0x00;
        } else {
            used[offset++] = (byte) iv.length;
            System.arraycopy(iv, 0, used, offset, iv.length);
            offset += iv.length;
        }
        System.arraycopy(srcData, 0, used, offset, srcData.length);
        offset += srcData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("desEncryptByKey err {}", ret);
            return null;
        }
        byte[] outdataBuf = new byte[32 + srcData.length];
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("加密返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                byte[] result = new byte[srcData.length];
                System.arraycopy(outdataBuf, 1, result, 0, result.length);
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * description 用MAC密钥计算MAC，暂不支持CBC加密模式
     *
     * @param mKeyIdx        0-112
     * @param macAlgModeEnum 支持CBC/X919
     * @param cipherModeEnum 加密模式，不支持CBC
     * @param iv             未使用
     * @param data           输入数据，不足8倍数时补0
     * @return 输出MAC;为null表示失败，参考log
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgModeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgModeEnum);
        if (macAlgModeEnum == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }
        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        byte[] srcData = new byte[((data.length + 7) / 8) * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));
        int offset = 0;
        byte[] used = new byte[srcData.length + 32];
        // The MAC key slot is 4 * mKeyIdx, so master 5 uses slot 20, sent as one byte.
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        // This request uses frame 21 with 0xDC and a four-byte prefix ending in 0x32, unlike the
        // 0xA6 layout in calcMacLenLess240, and an ack is awaited before the reply.
        used[offset++] = (byte) 0x01;   //frame id
        used[offset++] = (byte) 0x11;   //CMD1
        used[offset++] = (byte) 0x10;   //CMD2
        used[offset++] = (byte) 0x32;

        used[offset++] = (byte) realIdx;
        // Mode byte: X919 gives 1, CBC gives 0, and any other MAC mode returns null before
        // anything is sent.
        switch (macAlgModeEnum) {
            case X919:
                used[offset++] = (byte) 1;
                break;
            case CBC:
                used[offset++] = (byte) 0;
                break;
            default:
                LogUtils.error("{} don't support", macAlgModeEnum);
                return null;
        }
        // Then come a zero byte, the two length bytes, another zero byte and the data. Sixteen
        // data bytes make a 26-byte payload: 4 prefix + slot + mode + zero + 2 length + zero + 16.
        used[offset++] = 0x00;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        used[offset++] = dataLen[0];
        used[offset++] = dataLen[1];
        used[offset++] = 0x00;
        System.arraycopy(srcData, 0, used, offset, srcData.length);
        offset += srcData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) 0xDC, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }
        // The ack has 1000 ms; if it fails, the method returns null at once and skips the reply
        // wait.
        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] outdataBuf = new byte[64];
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            // The reply must be longer than 8 bytes, and its first five bytes are dropped, so a
            // 13-byte reply yields an 8-byte MAC. No status byte is tested on this path.
            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 5, rcv.length);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * description 用MAC密钥计算MAC，暂不支持CBC加密模式
     *
     * @param mKeyIdx        0-112
     * @param macAlgModeEnum 支持CBC/X919
     * @param cipherModeEnum 加密模式，不支持CBC
     * @param iv             未使用
     * @param data           输入数据，不足8倍数时补0
     * @return 输出8字节MAC;为null表示失败，参考log
     */
    private byte[] calcMacLenLess240(int mKeyIdx, MacAlgorithmModeEnum macAlgModeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        LogUtils.debug("calcMac mKeyIdx:{} macAlgMode:{}", mKeyIdx, macAlgModeEnum);
        if (macAlgModeEnum == null || data == null) {
            LogUtils.error("parameter is null");
            return null;
        }
        if (cipherModeEnum == ExtPinPadCipherModeEnum.CBC) {
            LogUtils.error("So far don't support CBC");
            return null;
        }
        byte[] srcData = new byte[((data.length + 7) / 8) * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("calcMac srcData:{}", ByteUtils.byteArray2HexString(srcData));
        int offset = 0;
        byte[] used = new byte[srcData.length + 32];
        int realIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.MACKEY, true);
        LogUtils.debug("MACKEY realIdx:{}", realIdx);
        // Single-frame MAC request: 0xA6, slot, mode, zero, two length bytes, zero and data, sent
        // as frame 18/0xDD with no ack step. Unlike calcMac, the status byte is tested and exactly
        // 8 bytes after it are returned.
        used[offset++] = (byte) 0xA6;
        used[offset++] = (byte) realIdx;
        switch (macAlgModeEnum) {
            case X919:
                used[offset++] = (byte) 1;
                break;
            case CBC:
                used[offset++] = (byte) 0;
                break;
            default:
                LogUtils.error("{} don't support", macAlgModeEnum);
                return null;
        }
        used[offset++] = 0x00;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) srcData.length);
        used[offset++] = dataLen[0];
        used[offset++] = dataLen[1];
        used[offset++] = 0x00;
        System.arraycopy(srcData, 0, used, offset, srcData.length);
        offset += srcData.length;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }

        // A 32-byte reply buffer is enough for the status byte and the 8-byte MAC copied out
        // below.
        byte[] outdataBuf = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outdataBuf, 3000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outdataBuf, ret);
            LogUtils.debug("计算MAC返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                byte[] result = new byte[8];
                System.arraycopy(outdataBuf, 1, result, 0, result.length);
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * description 输入联机PIN，结果通过listener返回
     *
     * @param mKeyIdx        0-112
     * @param keyAlgTypeEnum 密钥算法选择，DES/SM4/AES
     * @param pinAlg         PIN格式
     * @param minInputLen    最小输入PIN长度，不小于4
     * @param maxInputLen    最大输入PIN长度，不大于12
     * @param cardNumber     用户卡号
     * @param timeout        输入超时时间，单位秒
     * @param listener       listener
     * @return 0:表示成功; 负数失败
     * -2 - 参数错误
     */
    @Override
    public int inputPin(int mKeyIdx, ExtPinPadKeyAlgTypeEnum keyAlgTypeEnum, PinAlgorithmModeEnum pinAlg, int minInputLen, int maxInputLen, String cardNumber, int timeout,
                        OnExtPinPadInputPinListener listener) {
        LogUtils.debug("inputPin-- mKeyIdx:{} cardNumber len:{}", mKeyIdx, cardNumber == null ? 0 : cardNumber.length());
        if (listener == null) {
            LogUtils.error("listener is null");
            return -2;
        }
        byte[] used = new byte[64 * 2];
        // Callback run by the framer when the pad answers. A nonzero retCode is passed on as is.
        // Status 0x00 with no further byte is reported as no PIN input (-7003); with more bytes,
        // the PIN block is everything from offset 2, skipping the status and one further byte. Any
        // other status gives -7011.
        OnFrameListener frameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                if (retCode != 0) {
                    listener.onInputPinResult(retCode, null);
                } else {
                    if (data != null) {
                        switch (data[0]) {
                            case 0x00:
                                LogUtils.debug("PinPad_Input OK");
                                if (data.length == 1) {
                                    LogUtils.debug("PinPad_No_Pin_Input");
                                    listener.onInputPinResult(-7003, null);
                                } else {
                                    listener.onInputPinResult(0, Arrays.copyOfRange(data, 2, data.length));
                                }
                                break;
                            default:
                                LogUtils.debug("PinPad_ Other");
                                listener.onInputPinResult(-7011, null);
                        }
                    }
                }
            }
        };
        // Range and parameter errors go both to the listener and to the return value, -2 each
        // time, so a caller watching both sees the failure twice.
        if (mKeyIdx > MASTER_KEY_MAX_IDX || mKeyIdx < 0) {
            LogUtils.debug("mKeyIdx err {}", mKeyIdx);
            listener.onInputPinResult(-2, null);
            return -2;
        }
        // Requires 4 <= minInputLen <= maxInputLen <= 12, a timeout of zero or more, and a
        // non-empty card number.
        if (minInputLen > maxInputLen || minInputLen < 4 || maxInputLen > 12 || timeout < 0 || TextUtils.isEmpty(cardNumber)) {
            LogUtils.error("param error");
            listener.onInputPinResult(-2, null);
            return -2;
        }
        // The PIN key slot is 4 * mKeyIdx + 1: master 0 uses slot 1 and master 10 uses slot 41.
        int realPinKeyIdx = getWorkIdxByMasterIdx(mKeyIdx, WorkKeyTypeEnum.PINKEY, true);
        LogUtils.debug("CMD_PIN_MODE TMK {}, TPK realIdx {}", mKeyIdx, realPinKeyIdx);
        Arrays.fill(used, (byte) 0);
        int offset = 0;
        used[offset++] = (byte) 0xA5;
        // Algorithm byte: DES 0, SM4 3, and any other value, AES included, 4. keyAlgTypeEnum is
        // not null-checked, and the switch throws on null.
        switch (keyAlgTypeEnum) {
            case DES:
                used[offset++] = (byte) 0x00;
                break;
            case SM4:
                used[offset++] = (byte) 0x03;
                break;
            default:
                used[offset++] = (byte) 0x04;
                break;
        }
        // The PIN format is sent as the enum's ordinal, so the declaration order of
        // PinAlgorithmModeEnum is part of the wire format.
        used[offset++] = (byte) pinAlg.ordinal();
        used[offset++] = (byte) realPinKeyIdx;
        used[offset++] = (byte) minInputLen;        //min input length
        used[offset++] = (byte) maxInputLen;        //max input length
        used[offset++] = (byte) timeout;
        used[offset++] = (byte) 0x01;               //tone enable
        used[offset++] = (byte) 0x01;               //key sound enable
        // The card number goes out as UTF-8 behind a one-byte length. After the 10 header bytes,
        // the 128-byte buffer has room for 118 PAN bytes.
        byte[] pan = cardNumber.getBytes(StandardCharsets.UTF_8);
        used[offset++] = (byte) pan.length;
        System.arraycopy(pan, 0, used, offset, pan.length);
        offset += pan.length;
        //带Listener发送，输入结果通过回调返回
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset), timeout, frameListener);
        LogUtils.debug("sendFrameData {}", ret);
        // The link stays open while the listener waits for the pad's answer (as in inputOfflinePin).
        if (ret != 0) {
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
        }
        return ret;
    }

    /**
     * Sends frame 19/0x8C with no payload, then calls cancel() on the framer whatever the send
     * result was. inputOfflinePin's callback runs this on any nonzero retCode.
     */
    @Override
    public void backToMainScreen() {
        int ret = mPinPadFrame.sendFrameData((byte) 19, (byte) 0x8C, null);
        LogUtils.debug("CMD_CANCEL {}", ret);
        mPinPadFrame.cancel();
    }

    /**
     * Serial number query: payload 0x04 in frame 18/0xDB, a 500 ms ack wait, then a 3000 ms reply
     * wait. A failed send or ack returns an empty string, but a reply wait that ends without data
     * returns null, so callers must handle both.
     */
    @Override
    public String extPinPadGetSn() {
        int offset = 0;
        byte[] used = new byte[16];
        byte[] outData = new byte[64];
        used[offset++] = (byte) 0x04;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return "";
        }
        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
            return "";
        }
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        String retStr = null;
        if (ret > 0) {
            byte[] data_buf = new byte[ret];
            System.arraycopy(outData, 0, data_buf, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data_buf));
            // The serial number is the 11 bytes at offsets 2 to 12 of the 64-byte buffer, decoded
            // as UTF-8; a shorter reply leaves zero bytes in that range.
            retStr = new String(Arrays.copyOfRange(outData, 2, 13), StandardCharsets.UTF_8);
        }
        return retStr;
    }

    @Override
    public int lcdShowText(int line, int startX, boolean backLightControl, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, byte[] dispStr) {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (line < 1 || dispStr == null) {
            return -2;
        }
        used[offset++] = (byte) 0xA0;
        used[offset++] = (byte) (line - 1);
        used[offset++] = (byte) startX;

        // The attribute byte combines display mode and alignment. A null or POSITIVE mode gives
        // 0x04, 0x10 or 0x08 for left, right or any other alignment; any other mode adds 1, giving
        // 0x05, 0x11 or 0x09. A null alignEnum throws in the switch.
        if (displayModeEnum != null && displayModeEnum != LcdDisplayModeEnum.POSITIVE) {
            switch (alignEnum) {
                case LEFT:
                    used[offset++] = (byte) 0x05;
                    break;
                case RIGHT:
                    used[offset++] = (byte) 0x11;
                    break;
                default:
                    used[offset++] = (byte) 0x09;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    used[offset++] = (byte) 0x04;
                    break;
                case RIGHT:
                    used[offset++] = (byte) 0x10;
                    break;
                default:
                    used[offset++] = (byte) 0x08;
                    break;
            }
        }
        if (backLightControl) {
            used[offset++] = (byte) 0x01;
        } else {
            used[offset++] = (byte) 0x00;
        }

        // Text bytes are copied as given and followed by a zero terminator. With the 5 header
        // bytes and the terminator, the 128-byte buffer holds at most 122 text bytes.
        System.arraycopy(dispStr, 0, used, offset, dispStr.length);
        offset += dispStr.length;
        used[offset++] = (byte) 0x00;   //结束符

        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
            return -1;
        }
        byte[] outData = new byte[16];
        //展示文本，最长等10s
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data_buf = new byte[ret];
            System.arraycopy(outData, 0, data_buf, 0, ret);
            LogUtils.debug("showText return data:{}", ByteUtils.byteArray2HexString(data_buf));
            // The display commands read their status from the second reply byte, while the key
            // commands read the first.
            if (data_buf[1] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }
    }

    /**
     * Uploads image bytes in numbered packets through sendExtendFrameData with 21/0xDB/0xB5. Each
     * packet starts with the same header of mode flag, x, y, width and height as four bytes each,
     * and the packet count. The packet number follows, and only packet 1 carries the image name
     * ahead of its data.
     */
    @Override
    public int loadDotMatrixImage(int mode, int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum, byte[] imgData) {
        LogUtils.debug("loadDotMatrixImage showMode:{} imgNameEnum:{}", mode, imgNameEnum);
        int offset = 0;
        byte[] used = new byte[DATA_MAX_LEN + 300];

        if (x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null || imgData == null) {
            return -2;
        }
        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);

        // Mode 1 is sent as 1; any other value is sent as 0.
        used[offset++] = (byte) (mode == 1 ? 0x01 : 0x00);
        System.arraycopy(xBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, used, offset, 4);
        offset += 4;

        int dataLen = imgData.length;
        // For 3000 image bytes, 3000 / 1024 + 1 = 3 packets of 1024, 1024 and 952 bytes;
        // the first also carries the 20-byte name. The count goes out as one byte.
        int packets = dataLen / DATA_MAX_LEN + 1;
        used[offset++] = (byte) packets;
        LogUtils.debug("总包数：{} offset:{}", packets, offset);
        // headerLen is 18 here: the mode byte, 16 coordinate bytes and the count byte.
        int headerLen = offset;

        for (int i = 1; i <= packets; i++) {
            //每包都从相同的包头之后开始填充
            offset = headerLen;
            used[offset++] = (byte) i;
            // The name fills a zero-padded 20-byte field, so a 7-byte name leaves 13 zero bytes.
            byte[] imgName = new byte[20];
            if (i == 1) {
                byte[] iName = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
                System.arraycopy(iName, 0, imgName, 0, iName.length);
                if (dataLen > DATA_MAX_LEN) {
                    byte[] data = new byte[DATA_MAX_LEN + 20];
                    System.arraycopy(imgName, 0, data, 0, imgName.length);
                    System.arraycopy(imgData, 0, data, imgName.length, DATA_MAX_LEN);

                    System.arraycopy(data, 0, used, offset, data.length);
                    offset += data.length;
                } else {
                    byte[] data = new byte[dataLen + 20];
                    System.arraycopy(imgName, 0, data, 0, imgName.length);
                    System.arraycopy(imgData, 0, data, imgName.length, dataLen);

                    System.arraycopy(data, 0, used, offset, data.length);
                    offset += data.length;
                }
            } else {
                // dataLen - (i - 1) * 1024 is what remains before packet i. If that is more than
                // 1024, a full chunk is sent from that offset; otherwise only the remainder is
                // sent.
                if ((dataLen - (i - 1) * DATA_MAX_LEN) > DATA_MAX_LEN) {
                    System.arraycopy(imgData, (i - 1) * DATA_MAX_LEN, used, offset, DATA_MAX_LEN);
                    offset += DATA_MAX_LEN;
                } else {
                    int len = dataLen - (i - 1) * DATA_MAX_LEN;
                    System.arraycopy(imgData, (i - 1) * DATA_MAX_LEN, used, offset, len);
                    offset += len;
                }
            }

            byte[] outData = new byte[16];
            int ret = mPinPadFrame.sendExtendFrameData((byte) 21, (byte) 0xDB, (byte) 0xB5, Arrays.copyOf(used, offset));
            if (ret != 0) {
                LogUtils.debug("loadDotMatrixImage send err {}", ret);
                return -1;
            }
            // Each packet waits up to 10 s for a reply. A second byte of 0x00 or 0xAA moves on to
            // the next packet after a 20 ms pause; any other value returns -1, and a missing reply
            // returns the framer code. The port is cleared and closed only after the last packet.
            ret = mPinPadFrame.receiveFrameData(outData, 10000);
            LogUtils.debug("接收数据：{}", ret);
            if (ret > 0) {
                byte[] data = new byte[ret];
                System.arraycopy(outData, 0, data, 0, ret);
                LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
                if (data[1] == 0x00 || data[1] == (byte) 0xAA) {
                    try {
                        // An interrupt during the pause is logged and the upload goes on.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        LogUtils.error("sleep 20ms", e);
                    }
                    continue;
                } else {
                    return -1;
                }
            } else {
                LogUtils.error("receive data error");
                return ret;
            }
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        return 0;
    }

    /**
     * Shows an image by name with command 0xB7, then x, y, width and height as four bytes each,
     * then the same zero-padded 20-byte UTF-8 name field that loadDotMatrixImage sends, 37 bytes
     * in all. There is no ack step; the reply has 10 s and its second byte is the status.
     */
    @Override
    public int showDotMatrixImage(int x, int y, int width, int height, DotMatrixImgNameEnum imgNameEnum) {
        int offset = 0;
        byte[] used = new byte[64 * 4];

        if (x < 0 || y < 0 || width < 0 || height < 0 || imgNameEnum == null) {
            return -2;
        }

        used[offset++] = (byte) 0xB7;
        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);
        System.arraycopy(xBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, used, offset, 4);
        offset += 4;

        byte[] imgName = new byte[20];
        byte[] imgNameByte = imgNameEnum.getImgName().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(imgNameByte, 0, imgName, 0, imgNameByte.length);
        System.arraycopy(imgName, 0, used, offset, imgName.length);
        offset += imgName.length;

        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }
    }

    /**
     * Command 0xA1 with the coordinates and a zero-terminated name encoded in the platform default
     * charset, not the fixed 20-byte UTF-8 field of the dot-matrix commands. The ack gets 3000 ms
     * and the reply 10 s.
     */
    @Override
    public int lcdShowImage(int x, int y, int width, int height, String imgName) {
        int offset = 0;
        byte[] used = new byte[64 * 4];

        if (x < 0 || y < 0 || width < 0 || height < 0 || TextUtils.isEmpty(imgName)) {
            return -2;
        }

        used[offset++] = (byte) 0xA1;
        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);
        System.arraycopy(xBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, used, offset, 4);
        offset += 4;

        // After 17 header bytes and the terminator, the 256-byte buffer leaves room for 238 name
        // bytes.
        byte[] name = imgName.getBytes();
        System.arraycopy(name, 0, used, offset, name.length);
        offset += name.length;
        used[offset++] = (byte) 0x00;   //结束符

        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }
        //if 0 成功，if otherwise失败
        ret = mPinPadFrame.receiveAckFrame(3000);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
            return -1;
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showImage return data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }
    }

    /**
     * Accepts QR content of 1 to 256 characters. After the command byte, 16 coordinate bytes and
     * the terminator, the 1024-byte buffer has 1006 bytes for content, more than 256 characters
     * need even at three bytes each (768). There is no ack step; the reply has 3000 ms and its
     * second byte is the status.
     */
    @Override
    public int lcdShowQRCode(int x, int y, int width, int height, String qrContent) {
        LogUtils.debug("lcdShowQR x:{} y:{} width:{} height:{} content:{}", x, y, width, height, qrContent);
        int offset = 0;
        byte[] used = new byte[64 * 16];

        if (x < 0 || y < 0 || width < 0 || height < 0 || TextUtils.isEmpty(qrContent) || qrContent.length() > 256) {
            return -2;
        }

        used[offset++] = (byte) 0xB6;
        byte[] xBytes = ByteUtils.intToBytes2(x);
        byte[] yBytes = ByteUtils.intToBytes2(y);
        byte[] widthBytes = ByteUtils.intToBytes2(width);
        byte[] heightBytes = ByteUtils.intToBytes2(height);
        System.arraycopy(xBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(yBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(widthBytes, 0, used, offset, 4);
        offset += 4;
        System.arraycopy(heightBytes, 0, used, offset, 4);
        offset += 4;

        // The length check above counts characters, while these are the encoded bytes in the
        // platform default charset.
        byte[] content = qrContent.getBytes();
        System.arraycopy(content, 0, used, offset, content.length);
        offset += content.length;
        used[offset++] = (byte) 0x00;   //结束符

        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("showQR return data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            LogUtils.error("receive data error");
            return ret;
        }
    }

    /**
     * Sends 0xB0 with 0xFF. Failures at every step are only logged: the method still waits for an
     * ack and a reply after a failed send, and reports nothing to the caller.
     */
    @Override
    public void lcdClean() {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        used[offset++] = (byte) 0xB0;
        used[offset++] = (byte) 0xFF;     //全部清屏
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("lcdClean err {}", ret);
        }
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 1000);
        LogUtils.debug("接收数据：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("lcdClean return data:{}", ByteUtils.byteArray2HexString(data));
        } else {
            LogUtils.error("lcdClean receive data error");
        }
    }

    /**
     * description 分别控制蓝黄绿红灯，为true时发送1
     *
     * @param blueLight   蓝色
     * @param yellowLight 黄色
     * @param greenLight  绿色
     * @param redLight    红色
     * @return 0:表示成功; 负数失败
     * -1 - 通信异常
     */
    @Override
    public synchronized int setLedLight(boolean blueLight, boolean yellowLight, boolean greenLight, boolean redLight) {
        LogUtils.debug("blue:{} yellow:{} green:{} red:{}", blueLight, yellowLight, greenLight, redLight);
        int offset = 0;
        byte[] used = new byte[64 * 2];
        used[offset++] = (byte) 0x69;
        used[offset++] = (byte) (blueLight ? 0x01 : 0x00);
        used[offset++] = (byte) (yellowLight ? 0x01 : 0x00);
        used[offset++] = (byte) (greenLight ? 0x01 : 0x00);
        used[offset++] = (byte) (redLight ? 0x01 : 0x00);
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("setLed err {}", ret);
            return -1;
        }

        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        // Any reply of at least one byte counts as success and its content is only logged; a
        // missing reply returns the framer code.
        if (ret > 0) {
            byte[] data_buf = new byte[ret];
            System.arraycopy(outData, 0, data_buf, 0, ret);
            LogUtils.debug("setLed response data:{}", ByteUtils.byteArray2HexString(data_buf));
            return 0;
        } else {
            return ret;
        }
    }

    /**
     * Frame 21/0xDC with prefix 01 10 10 12, then 01 01 and a sound code: 0x21 when successBeep,
     * 0x22 otherwise. Send and ack failures are only logged, and the reply is still read and the
     * port closed in every case.
     */
    @Override
    public synchronized void beep(boolean successBeep) {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x12;
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x01;
        if (successBeep) {
            used[offset++] = (byte) 0x21;
        } else {
            used[offset++] = (byte) 0x22;
        }

        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) 0xDC, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("beep send err {}", ret);
        }
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        if (ret > 0) {
            byte[] data_buf = new byte[ret];
            System.arraycopy(outData, 0, data_buf, 0, ret);
            LogUtils.debug("beep response data:{}", ByteUtils.byteArray2HexString(data_buf));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Same layout as beep(boolean) with the caller's soundID as the last byte, so only its low 8
     * bits reach the pad. Unlike the boolean overload, this one is not synchronized.
     */
    @Override
    public void beep(int soundID) {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x12;
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) soundID;

        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) 0xDC, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("beep1 send err {}", ret);
        }
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        if (ret > 0) {
            byte[] data_buf = new byte[ret];
            System.arraycopy(outData, 0, data_buf, 0, ret);
            LogUtils.debug("beep1 response data:{}", ByteUtils.byteArray2HexString(data_buf));
        }
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
    }

    /**
     * Volume must be 0..7 and follows prefix 01 10 10 13. The status is the last reply byte; a
     * reply wait that ends without data gives -3, whatever code the framer returned.
     */
    @Override
    public int setBeepVolume(int volume) {
        LogUtils.debug("setBeepVolume:{}", volume);
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (volume < 0 || volume > 7) {
            return -2;
        }
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x13;
        used[offset++] = (byte) volume;
        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) 0xDC, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("setBeepVolume err {}", ret);
        }
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("setBeepVolume response data:{}", ByteUtils.byteArray2HexString(data));
            if (data[ret - 1] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -3;
        }
    }

    /**
     * Sends prefix 01 10 10 18 00 and allows 10 s for the reply. After skipping the first four
     * reply bytes, the rest is read by parseTlvData, whose one-byte lengths differ from the
     * two-byte TLVs of the security commands. Tags 0x00, 0x01, 0x03 and 0x06 fill the boot, core,
     * app and hardware versions, and a missing tag leaves its field null. A reply of four bytes or
     * fewer gives null.
     */
    @Override
    public ExtPinPadInfoEntity getExtPinPadInfo() {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x18;
        used[offset++] = (byte) 0x00;

        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) 0xDC, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadDisp err {}", ret);
        }
        ret = mPinPadFrame.receiveAckFrame(500);
        LogUtils.debug("receive ack ret:{}", ret);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
        }
        byte[] outData = new byte[128];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("DeviceInfo response data:{}", ByteUtils.byteArray2HexString(data));
            if (data.length > 4) {
                Map<Byte, String> tlv = parseTlvData(Arrays.copyOfRange(data, 4, data.length));
                Iterator<Byte> iterator = tlv.keySet().iterator();
                ExtPinPadInfoEntity entity = null;
                while (iterator.hasNext()) {
                    byte tag = iterator.next();
                    String value = tlv.get(tag);
                    LogUtils.debug("key:{} value:{}", ByteUtils.byteArray2HexString(new byte[]{tag}), value);
                }
                entity = new ExtPinPadInfoEntity();
                entity.setBootVersion(tlv.get((byte) 0x00));
                entity.setCoreVersion(tlv.get((byte) 0x01));
                entity.setAppVersion(tlv.get((byte) 0x03));
                entity.setHardwareVersion(tlv.get((byte) 0x06));
                return entity;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Blocking amount entry. Payload: 0xB2, the 0-based line, the maximum digit count, two 6-byte
     * bound fields of zeros and nines from hexString2ByteArray, and the attribute byte built as in
     * lcdShowText, 16 bytes in all. The reply bytes come back as a hex string, so a reply 00 00 12
     * 34 gives "00001234"; every failure gives an empty string.
     */
    @Override
    public String inputAmount(int line, int maxInputLength, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeoutInSecond) {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (line < 1 || maxInputLength < 0) {
            LogUtils.error("Parameter invalid");
            return "";
        }
        used[offset++] = (byte) 0xB2;
        used[offset++] = (byte) (line - 1);
        used[offset++] = (byte) maxInputLength;
        byte[] minInput = ByteUtils.hexString2ByteArray("000000000000");
        byte[] maxInput = ByteUtils.hexString2ByteArray("999999999999");
        System.arraycopy(minInput, 0, used, offset, minInput.length);
        offset += minInput.length;
        System.arraycopy(maxInput, 0, used, offset, maxInput.length);
        offset += maxInput.length;
        if (displayModeEnum != null && displayModeEnum != LcdDisplayModeEnum.POSITIVE) {
            switch (alignEnum) {
                case LEFT:
                    used[offset++] = (byte) 0x05;
                    break;
                case RIGHT:
                    used[offset++] = (byte) 0x11;
                    break;
                default:
                    used[offset++] = (byte) 0x09;
                    break;
            }
        } else {
            switch (alignEnum) {
                case LEFT:
                    used[offset++] = (byte) 0x04;
                    break;
                case RIGHT:
                    used[offset++] = (byte) 0x10;
                    break;
                default:
                    used[offset++] = (byte) 0x08;
                    break;
            }
        }
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("inputAmount err {}", ret);
            return "";
        }

        //此处需要等待用户操作
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, timeoutInSecond * 1000);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(data));
            return ByteUtils.byteArray2HexString(data);
        } else {
            LogUtils.error("receive data error");
            return "";
        }
    }

    /**
     * Listener variant. The parameter checks run on the executor thread, so bad input arrives as a
     * -2 callback rather than a return value. There is no display-mode argument, so the attribute
     * byte uses only the normal codes 0x04, 0x10 and 0x08. A send failure reports -4002; after the
     * reply wait, -3 from the framer passes through and any other non-positive result becomes -1.
     */
    @Override
    public void inputAmount(int line, int maxInputLength, LcdAlignEnum alignEnum, int timeout, OnExtPinPadInputAmountListener listener) {
        LogUtils.debug("inputAmount line:{} decimalDigit:{} timeout:{}", line, maxInputLength, timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputAmountListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] used = new byte[64 * 2];
                if (line < 1 || maxInputLength < 0 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputAmountResult(-2, "");
                    return;
                }
                used[offset++] = (byte) 0xB2;
                used[offset++] = (byte) (line - 1);
                used[offset++] = (byte) maxInputLength;
                byte[] minInput = ByteUtils.hexString2ByteArray("000000000000");
                byte[] maxInput = ByteUtils.hexString2ByteArray("999999999999");
                System.arraycopy(minInput, 0, used, offset, minInput.length);
                offset += minInput.length;
                System.arraycopy(maxInput, 0, used, offset, maxInput.length);
                offset += maxInput.length;
                switch (alignEnum) {
                    case LEFT:
                        used[offset++] = (byte) 0x04;
                        break;
                    case RIGHT:
                        used[offset++] = (byte) 0x10;
                        break;
                    default:
                        used[offset++] = (byte) 0x08;
                        break;
                }
                int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
                if (ret != 0) {
                    LogUtils.error("inputAmount sendData error:{}", ret);
                    listener.onInputAmountResult(-4002, "");
                    return;
                }

                //此处需要等待用户操作
                byte[] outData = new byte[16];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("amount:{}", ByteUtils.byteArray2HexString(data));
                    listener.onInputAmountResult(0, ByteUtils.byteArray2HexString(data));
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    if (ret == -3) {
                        listener.onInputAmountResult(-3, "");
                    } else {
                        listener.onInputAmountResult(-1, "");
                    }
                }
            }
        });
    }

    /**
     * Queues a text entry and returns 0 at once; parameter errors also arrive through the
     * listener. Payload: 0xB8, the 0-based line and the attribute byte. Only INVERSE adds the low
     * bit here, while lcdShowText does so for any mode other than null or POSITIVE.
     */
    @Override
    public int inputText(int line, LcdDisplayModeEnum displayModeEnum, LcdAlignEnum alignEnum, int timeout, OnExtPinPadInputTextListener listener) {
        LogUtils.debug("inputText line:{} alignEnum:{} timeout:{}", line, alignEnum, timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadInputTextListener is null");
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] used = new byte[64 * 2];
                if (line < 1 || timeout < 0) {
                    LogUtils.error("Parameter invalid");
                    listener.onInputTextResult(-2, "");
                    return;
                }
                used[offset++] = (byte) 0xB8;
                used[offset++] = (byte) (line - 1);

                byte align;
                if (displayModeEnum == LcdDisplayModeEnum.INVERSE) {
                    switch (alignEnum) {
                        case LEFT:
                            align = 0x05;
                            break;
                        case RIGHT:
                            align = 0x11;
                            break;
                        default:
                            align = 0x09;
                            break;
                    }
                } else {
                    switch (alignEnum) {
                        case LEFT:
                            align = 0x04;
                            break;
                        case RIGHT:
                            align = 0x10;
                            break;
                        default:
                            align = 0x08;
                            break;
                    }
                }
                used[offset++] = align;
                int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
                if (ret != 0) {
                    LogUtils.error("inputText sendData error:{}", ret);
                    listener.onInputTextResult(-4002, "");
                    return;
                }

                //此处需要等待用户操作
                byte[] outData = new byte[128];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("inputText receiveFrameData ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    // The first reply byte is dropped, and the rest is decoded in the platform
                    // charset and trimmed, so a reply 00 41 42 20 gives "AB".
                    byte[] data = new byte[ret - 1];
                    System.arraycopy(outData, 1, data, 0, ret - 1);
                    LogUtils.debug("text:{}", new String(data).trim());
                    listener.onInputTextResult(0, new String(data).trim());
                } else {
                    LogUtils.error("receive data error:{}", ret);
                    if (ret == -3) {
                        listener.onInputTextResult(-3, "");
                    } else {
                        listener.onInputTextResult(-1, "");
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Sends 0xB3, the number of key codes and the codes, then waits timeoutInSecond seconds. The
     * 128-byte buffer holds up to 126 codes, and the first reply byte is returned as an int.
     */
    @Override
    public int extPinPadKeyEcho(byte[] keys, int timeoutInSecond) {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        used[offset++] = (byte) 0xB3;
        used[offset++] = (byte) keys.length;
        System.arraycopy(keys, 0, used, offset, keys.length);
        offset += keys.length;
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("pinPadKeyCallBack err {}", ret);
            return -1;
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, timeoutInSecond * 1000);
        LogUtils.debug("receive data ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));
            return outData[0];
        } else {
            return ret;
        }
    }

    /**
     * Listener variant with its checks on the executor thread: null or empty keys, or a negative
     * timeout, give -2. Every failure reports 0xFF as the key; a send failure gives -4002, -3 from
     * the reply wait passes through, and other failures give -1.
     */
    @Override
    public void extPinPadKeyEcho(byte[] keys, int timeout, final OnExtPinPadKeyEchoListener listener) {
        LogUtils.debug("extPinPadKeyEcho keyCodes:{} timeout:{}", ByteUtils.byteArray2HexString(keys), timeout);
        if (listener == null) {
            LogUtils.error("OnExtPinPadKeyEchoListener is null");
            return;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (keys == null || keys.length == 0 || timeout < 0) {
                    listener.onKeyEchoResult(-2, (byte) 0xFF);
                    return;
                }
                int offset = 0;
                byte[] used = new byte[64 * 2];
                used[offset++] = (byte) 0xB3;
                used[offset++] = (byte) keys.length;
                System.arraycopy(keys, 0, used, offset, keys.length);
                offset += keys.length;
                int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
                if (ret != 0) {
                    LogUtils.debug("pinPadKeyCallBack err {}", ret);
                    listener.onKeyEchoResult(-4002, (byte) 0xFF);
                    return;
                }
                byte[] outData = new byte[16];
                ret = mPinPadFrame.receiveFrameData(outData, timeout * 1000);
                LogUtils.debug("receive data ret:{}", ret);
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
                if (ret > 0) {
                    byte[] data = new byte[ret];
                    System.arraycopy(outData, 0, data, 0, ret);
                    LogUtils.debug("key echo receive data:{}", ByteUtils.byteArray2HexString(data));
                    listener.onKeyEchoResult(0, outData[0]);
                } else {
                    if (ret == -3) {
                        listener.onKeyEchoResult(-3, (byte) 0xFF);
                    } else {
                        listener.onKeyEchoResult(-1, (byte) 0xFF);
                    }
                }
            }
        });
    }

    /**
     * Payload 0xB1, then 0x03 when isCtrlByAndroid and 0x00 otherwise. The ack must come within
     * 500 ms and the reply within 3000 ms; success is a second reply byte of 0x00.
     */
    @Override
    public int extPinPadChangeMode(boolean isCtrlByAndroid) {
        int offset = 0;
        byte[] used = new byte[64 * 2];
        used[offset++] = (byte) 0xB1;
        used[offset++] = (byte) (isCtrlByAndroid ? 0x03 : 0x00);

        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDB, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("extPinPadChangeMode err {}", ret);
            return -1;
        }
        ret = mPinPadFrame.receiveAckFrame(500);
        if (ret != 0) {
            LogUtils.debug("Ack err ");
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
            return -1;
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 3000);
        LogUtils.debug("ret：{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] data = new byte[ret];
            System.arraycopy(outData, 0, data, 0, ret);
            LogUtils.debug("extPinPadChangeMode response data:{}", ByteUtils.byteArray2HexString(data));
            if (data[1] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    @Override
    public int inputOfflinePin(int minLen, int maxLen, int timeout, final OnPinPadInputListener listener) {
        LogUtils.debug("External PinPad inputOfflinePin minLen:{} maxLen:{}", minLen, maxLen);
        int offset = 0;
        // Only maxLen (at most 12), timeout and listener are checked; minLen just chooses a flag
        // byte below.
        if (maxLen > 12 || timeout < 0 || listener == null) {
            LogUtils.error("param error");
            return -2;
        }
        // Eight bytes from SecureRandom go to the pad first and are later handed, together with
        // the pad's returned block, to both EMV kernels. nextInt(255) yields 0..254, so each byte
        // lies in 0x00..0xFE.
        final byte[] rand = new byte[8];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < rand.length; i++) {
            rand[i] = (byte) random.nextInt(255);
        }
        LogUtils.debug("random:{}", ByteUtils.byteArray2HexString(rand));

        // Status 0x01 means entry completed. A reply longer than 16 bytes gives the 16 bytes at
        // offsets 1..16, any other reply the 8 bytes at offsets 1..8, and that block goes to
        // EmvCore, EmvL2 and the listener. Status 0x00 gives -7003, null data gives -3, and a
        // nonzero retCode first calls backToMainScreen and is then forwarded.
        OnFrameListener frameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                LogUtils.debug("onCommResult retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                if (retCode != 0) {
                    backToMainScreen();//取消
                    listener.onInputResult(retCode, null);
                } else {
                    if (data != null) {
                        switch (data[0]) {
                            case 0x01:
                                LogUtils.debug("PinPad_Input OK");
                                LogUtils.debug("rand:{}, data:{}", ByteUtils.byteArray2HexString(rand), ByteUtils.byteArray2HexString(data));
                                if (data.length > 16) {
                                    EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                                    EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 17));
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 17));
                                } else {
                                    EmvCore.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                                    EmvL2.getInstance().setEmvOfflineCipher(rand, Arrays.copyOfRange(data, 1, 9));
                                    listener.onInputResult(0, Arrays.copyOfRange(data, 1, 9));
                                }
                                break;
                            case 0x00:
                                LogUtils.debug("PinPad_No_Pin_Input");
                                listener.onInputResult(-7003, null);
                                break;
                            // Any other status is reported as -7011 with null data.
                            default:
                                LogUtils.debug("PinPad_ Other");
                                listener.onInputResult(-7011, null);
                        }
                    } else {
                        listener.onInputResult(-3, null);
                    }
                }
            }
        };

        // The random block is sent as its own frame 18/0x8B; a nonzero result is returned at once
        // and the entry command is never sent.
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0x8B, rand, null, 1000);
        LogUtils.debug("send data ret:{}", ret);
        if (ret != 0) {
            return ret;
        }
        // Entry command: maxLen, then 0x55 when minLen is 0 and 88 (0x58) otherwise, so maxLen 6
        // with minLen 4 gives 06 58.
        byte[] cmd = new byte[2];
        cmd[offset++] = (byte) maxLen;
        if (minLen == 0) {
            cmd[offset++] = (byte) 0x55;
        } else {
            cmd[offset++] = (byte) 88;
        }
        ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xE9, cmd, timeout, frameListener);
        LogUtils.debug("inputOfflinePin ret:{}", ret);
        return ret;
    }

    /**
     * DUKPT key load. Payload: 0xA7, reserved 0, the algorithm mode ordinal, the generate-key
     * value, 1 for IPEK and 2 otherwise, bank and index, then the key and the KSN, each behind a
     * one-byte length. Indexes below 10 go to bank 0 as given, and 10 and above go to bank 1 minus
     * 10, so index 13 becomes bank 1, index 3.
     */
    @Override
    public int dukptInjectKey(int keyIdx, DukptAlgorithmModeEnum keyModeEnum, DukptAESGenerateKeyTypeEnum generateKeyTypeEnum, DukptKeyTypeEnum keyTypeEnum, byte[] dukptKey, byte[] ksnData) {
        LogUtils.debug("dukptInjectKey keyIndex:{} algType:{} keyType:{} dukptType:{}", keyIdx, keyModeEnum, generateKeyTypeEnum, keyTypeEnum);
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (keyModeEnum == null || generateKeyTypeEnum == null || keyTypeEnum == null) {
            return -2;
        }
        used[offset++] = (byte) 0xA7;
        used[offset++] = (byte) 0x00;   //mode reserved
        used[offset++] = (byte) keyModeEnum.ordinal();
        used[offset++] = (byte) generateKeyTypeEnum.getValue();
        used[offset++] = (byte) (keyTypeEnum == DukptKeyTypeEnum.IPEK ? 0x01 : 0x02);
        if (keyIdx < 10) {
            used[offset++] = (byte) 0x00;   //bank
            used[offset++] = (byte) keyIdx;
        } else {
            used[offset++] = (byte) 0x01;   //bank
            used[offset++] = (byte) (keyIdx - 10);
        }
        used[offset++] = (byte) dukptKey.length;
        System.arraycopy(dukptKey, 0, used, offset, dukptKey.length);
        offset += dukptKey.length;

        used[offset++] = (byte) ksnData.length;
        System.arraycopy(ksnData, 0, used, offset, ksnData.length);
        offset += ksnData.length;

        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("dukptInjectKey err: {}", ret);
            return -1;
        }
        byte[] outData = new byte[16];
        // The DUKPT commands allow 10 s for the reply, longer than the 3000 ms of the master/work
        // key commands.
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("注入DUKPT返回:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * Command 0xA8 with bank and index split as in dukptInjectKey. The reply is status, KSN
     * length, KSN, so 00 0A followed by ten bytes yields a 10-byte KSN. Only keyIdx >= 0 is
     * checked here, while dukptIncreaseKsn also caps it at 19.
     */
    @Override
    public byte[] dukptGetKsn(int keyIdx, DukptAlgorithmModeEnum keyModeEnum) {
        LogUtils.debug("dukptGetKsn keyIndex:{} algType:{} ", keyIdx, keyModeEnum);
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (keyModeEnum == null || keyIdx < 0) {
            LogUtils.error("Parameters invalid");
            return null;
        }
        used[offset++] = (byte) 0xA8;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) keyModeEnum.ordinal();
        if (keyIdx < 10) {
            used[offset++] = (byte) 0x00;
            used[offset++] = (byte) keyIdx;
        } else {
            used[offset++] = (byte) 0x01;
            used[offset++] = (byte) (keyIdx - 10);
        }
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("dukptGetKsn err {}", ret);
            return null;
        }
        byte[] outData = new byte[32];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptGetKsn返回数据:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                byte[] ksn = new byte[rcv[1]];
                System.arraycopy(outData, 2, ksn, 0, rcv[1]);
                return ksn;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Command 0xA9, then bank and index, then a trailing 0x01. The range 0..19 covers both banks
     * of ten indexes.
     */
    @Override
    public int dukptIncreaseKsn(int keyIdx, DukptAlgorithmModeEnum keyModeEnum) {
        LogUtils.debug("dukptIncreaseKsn keyIndex:{} algType:{}", keyIdx, keyModeEnum);
        int offset = 0;
        byte[] used = new byte[64 * 2];
        if (keyModeEnum == null || keyIdx < 0 || keyIdx > 19) {
            return -2;
        }
        used[offset++] = (byte) 0xA9;
        used[offset++] = (byte) 0x00;
        used[offset++] = (byte) keyModeEnum.ordinal();
        if (keyIdx < 10) {
            used[offset++] = (byte) 0x00;
            used[offset++] = (byte) keyIdx;
        } else {
            used[offset++] = (byte) 0x01;
            used[offset++] = (byte) (keyIdx - 10);
        }
        used[offset++] = (byte) 0x01;

        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("dukptIncreaseKsn err {}", ret);
            return -1;
        }
        byte[] outData = new byte[16];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptIncreaseKsn结果:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0x00) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return ret;
        }
    }

    /**
     * The checks run on the caller's thread and return -2; the exchange then runs on the executor
     * and the method returns 0 at once. Payload: 0xAA, 0, mode ordinal, key format value, PIN
     * format ordinal, 0x01, bank, index, 0x00, PAN length and bytes, minimum and maximum length,
     * and the timeout byte.
     */
    @Override
    public int dukptInputPin(int keyIdx, DukptAlgorithmModeEnum keyModeEnum, DukptAESGenerateKeyTypeEnum keyFormatEnum,
                             PinAlgorithmModeEnum pinAlgDesEnum, String cardNumber, int minPinLen, int maxPinLen, int timeoutInSecond,
                             OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber len:{}", keyIdx, keyModeEnum,
                keyFormatEnum, pinAlgDesEnum, cardNumber == null ? 0 : cardNumber.length());
        if (keyModeEnum == null || keyFormatEnum == null || pinAlgDesEnum == null || TextUtils.isEmpty(cardNumber) || minPinLen > maxPinLen) {
            return -2;
        }
        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] used = new byte[64 * 2];
                used[offset++] = (byte) 0xAA;
                used[offset++] = (byte) 0x00;
                used[offset++] = (byte) keyModeEnum.ordinal();
                used[offset++] = (byte) keyFormatEnum.getValue();
                used[offset++] = (byte) pinAlgDesEnum.ordinal();
                used[offset++] = (byte) 0x01;
                if (keyIdx < 10) {
                    used[offset++] = (byte) 0x00;
                    used[offset++] = (byte) keyIdx;
                } else {
                    used[offset++] = (byte) 0x01;
                    used[offset++] = (byte) (keyIdx - 10);
                }
                used[offset++] = (byte) 0x00;   //false

                // The length byte counts characters, while the bytes come from getBytes(); for a
                // card number made only of digits the two are equal.
                int len = cardNumber.length();
                used[offset++] = (byte) len;
                System.arraycopy(cardNumber.getBytes(), 0, used, offset, len);
                offset += len;

                used[offset++] = (byte) minPinLen;
                used[offset++] = (byte) maxPinLen;
                used[offset++] = (byte) timeoutInSecond;
                // Clears the receive buffer before sending, so bytes left from an earlier exchange
                // are not read as this reply.
                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                // The ack must come within 3000 ms, then the reply within timeoutInSecond seconds.
                // Status 0 alone gives -7003; status 0 with data gives a block whose length is the
                // second byte, as in 00 08 followed by eight bytes. Other statuses give -1, -3
                // from the framer passes through, and any other failure gives -6.
                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }
                byte[] outData = new byte[32];
                ret = mPinPadFrame.receiveFrameData(outData, 1000 * timeoutInSecond);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] rcv = Arrays.copyOf(outData, ret);
                    LogUtils.debug("dukptInputPin 返回数据:{}", ByteUtils.byteArray2HexString(rcv));
                    if (rcv[0] == 0x00) {
                        if (rcv.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            byte[] out = new byte[rcv[1]];
                            System.arraycopy(rcv, 2, out, 0, rcv[1]);
                            listener.onInputPinResult(0, out);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else {
                    if (ret == -3) {
                        listener.onInputPinResult(-3, null);
                    } else {
                        listener.onInputPinResult(-6, null);
                    }
                }
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });


        return 0;
    }

    /**
     * Raw-integer variant: algType 0..2, keyType 0..4 and pinFormat are sent as given rather than
     * taken from enums, and a hint text is added. The extra trailing fields are the alignment code
     * (LEFT 0, CENTER 1, anything else 2, unlike the LCD attribute codes), the 0-based line and
     * the hint behind its length. The 256-byte buffer holds 16 fixed bytes plus the PAN and the
     * hint.
     */
    @Override
    public int dukptInputPin(int keyIndex, int algType, int keyType, int pinFormat, String cardNum, int minLen, int maxLen, int maxInputTime,
                             LcdAlignEnum alignEnum, int line, byte[] hint, final OnExtPinPadInputPinListener listener) {
        LogUtils.debug("dukptInputPin keyIndex:{} algType:{} keyType:{} pinFormat:{} cardNumber len:{}", keyIndex, algType, keyType, pinFormat, cardNum == null ? 0 : cardNum.length());
        if (algType < 0 || algType > 2 || keyType < 0 || keyType > 4 || pinFormat < 0 || TextUtils.isEmpty(cardNum)) {
            return -2;
        }
        if (minLen > maxLen || hint == null) {
            return -2;
        }
        LogUtils.debug("dukptInputPin LcdAlignEnum:{} line:{} content:{}", alignEnum, line, new String(hint));

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                byte[] used = new byte[64 * 4];
                used[offset++] = (byte) 0xAD;
                used[offset++] = (byte) 0x00;
                used[offset++] = (byte) algType;
                used[offset++] = (byte) keyType;
                used[offset++] = (byte) pinFormat;
                used[offset++] = (byte) 0x01;
                if (keyIndex < 10) {
                    used[offset++] = (byte) 0x00;
                    used[offset++] = (byte) keyIndex;
                } else {
                    used[offset++] = (byte) 0x01;
                    used[offset++] = (byte) (keyIndex - 10);
                }
                used[offset++] = (byte) 0x00;   //false

                int len = cardNum.length();
                used[offset++] = (byte) len;
                System.arraycopy(cardNum.getBytes(), 0, used, offset, len);
                offset += len;

                used[offset++] = (byte) minLen;
                used[offset++] = (byte) maxLen;
                used[offset++] = (byte) maxInputTime;
                int align;
                switch (alignEnum) {
                    case LEFT:
                        align = 0x00;
                        break;
                    case CENTER:
                        align = 0x01;
                        break;
                    default:
                        align = 0x02;
                        break;
                }
                used[offset++] = (byte) align;
                used[offset++] = (byte) (line - 1);
                used[offset++] = (byte) hint.length;
                System.arraycopy(hint, 0, used, offset, hint.length);
                offset += hint.length;

                mCommInterface.commClearBuffer();
                int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
                if (ret != 0) {
                    LogUtils.debug("dukptInputPin err: {}", ret);
                    listener.onInputPinResult(-1, null);
                    return;
                }

                ret = mPinPadFrame.receiveAckFrame(3000);
                if (ret != 0) {
                    listener.onInputPinResult(-1, null);
                    return;
                }
                byte[] outData = new byte[32];
                ret = mPinPadFrame.receiveFrameData(outData, 1000 * maxInputTime);
                LogUtils.debug("receiveFrameData ret:{}", ret);
                if (ret > 0) {
                    byte[] rcv = Arrays.copyOf(outData, ret);
                    LogUtils.debug("InputPin return data:{}", ByteUtils.byteArray2HexString(rcv));
                    if (rcv[0] == 0x00) {
                        if (rcv.length == 1) {
                            listener.onInputPinResult(-7003, null);
                        } else {
                            byte[] out = new byte[rcv[1]];
                            System.arraycopy(rcv, 2, out, 0, rcv[1]);
                            listener.onInputPinResult(0, out);
                        }
                    } else {
                        listener.onInputPinResult(-1, null);
                    }
                } else {
                    if (ret == -3) {
                        listener.onInputPinResult(-3, null);
                    } else {
                        listener.onInputPinResult(-6, null);
                    }
                }
                mCommInterface.commClearBuffer();
                mCommInterface.commClose();
            }
        });


        return 0;
    }

    /**
     * DUKPT MAC through frame 21/0xDC with prefix 01 11 10 31 00. Data is padded to 8-byte blocks
     * for DES and 16 for AES. MAC mode ECB sends 3, CBC sends 4 and any other accepted mode sends
     * 5, with MAC9606 rejected up front. The header is 13 bytes, so the 64 spare bytes cover it
     * plus at most 15 padding bytes.
     */
    @Override
    public byte[] dukptCalcMac(int keyIndex, DukptAlgorithmModeEnum algType, DukptAESGenerateKeyTypeEnum keyType, MacAlgorithmModeEnum calcType, byte[] data) {
        LogUtils.debug("dukptCalcMac keyIndex:{} algType:{} keyType:{} macMode:{} ", keyIndex, algType, keyType, calcType);
        if (algType == null || keyType == null || calcType == null || calcType == MacAlgorithmModeEnum.MAC9606 || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        int offset = 0;
        byte[] used = new byte[data.length + 64 * 1];
        used[offset++] = (byte) 0x01;
        used[offset++] = (byte) 0x11;
        used[offset++] = (byte) 0x10;
        used[offset++] = (byte) 0x31;
        used[offset++] = (byte) 0x00;
        byte[] storeData;
        if (algType == DukptAlgorithmModeEnum.DES) {
            used[offset++] = (byte) 0x00;   //des
            storeData = new byte[((data.length + 7) / 8) * 8];
        } else {
            used[offset++] = (byte) 0x01;   //aes
            storeData = new byte[((data.length + 15) / 16) * 16];
        }
        System.arraycopy(data, 0, storeData, 0, data.length);
        used[offset++] = (byte) keyType.getValue();
        if (keyIndex < 10) {
            used[offset++] = (byte) 0x00;   //bank
            used[offset++] = (byte) keyIndex;
        } else {
            used[offset++] = (byte) 0x01;   //bank
            used[offset++] = (byte) (keyIndex - 10);
        }
        int alg;
        switch (calcType) {
            case ECB:
                alg = 0x03;
                break;
            case CBC:
                alg = 0x04;
                break;
            default:
                alg = 0x05;
        }
        used[offset++] = (byte) alg;
        if (algType == DukptAlgorithmModeEnum.AES) {
            used[offset++] = (byte) 0x03;   //aes
        } else {
            used[offset++] = (byte) 0x00;   //des
        }
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) storeData.length);
        used[offset++] = dataLen[0];
        used[offset++] = dataLen[1];

        System.arraycopy(storeData, 0, used, offset, storeData.length);
        offset += storeData.length;
        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) 0xDC, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("dukptCalcMac send error: {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] outData = new byte[64];
        ret = mPinPadFrame.receiveFrameData(outData, 5000);
        LogUtils.debug("dukptCalcMac receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptCalcMac return data:{}", ByteUtils.byteArray2HexString(rcv));
            // A reply of more than 8 bytes has its first six dropped, so a 14-byte reply gives an
            // 8-byte MAC; no status byte is tested.
            if (rcv.length > 8) {
                return Arrays.copyOfRange(rcv, 6, rcv.length);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Command 0xAC, reserved 0, DES 0 or AES 1, bank and index, mode, a second algorithm byte (5
     * for AES, 0 otherwise), the IV behind its length, two length bytes and the padded data. ECB
     * sends mode 0 with eight zero IV bytes, even for AES. Any other mode sends 1 and, when no IV
     * is given, a zero IV of 8 bytes for DES or 16 for AES.
     */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptAlgorithmModeEnum algType, ExtPinPadCipherModeEnum cipherModeEnum, byte[] iv, byte[] data) {
        LogUtils.debug("dukptEncrypt keyIndex:{} algType:{} cipherModeEnum:{} iv:{} ", keyIndex, algType, cipherModeEnum, ByteUtils.byteArray2HexString(iv));
        if (algType == null || cipherModeEnum == null || data == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        int offset = 0;
        byte[] used = new byte[data.length + 64 * 1];
        used[offset++] = (byte) 0xAC;
        used[offset++] = (byte) 0x00;   //mode reserved
        byte[] storeData;
        if (algType == DukptAlgorithmModeEnum.DES) {
            used[offset++] = (byte) 0x00;   //des
            storeData = new byte[((data.length + 7) / 8) * 8];
        } else {
            used[offset++] = (byte) 0x01;   //aes
            storeData = new byte[((data.length + 15) / 16) * 16];
        }
        System.arraycopy(data, 0, storeData, 0, data.length);
        if (keyIndex < 10) {
            used[offset++] = (byte) 0x00;   //bank
            used[offset++] = (byte) keyIndex;
        } else {
            used[offset++] = (byte) 0x01;   //bank
            used[offset++] = (byte) (keyIndex - 10);
        }

        switch (cipherModeEnum) {
            case ECB:
                used[offset++] = (byte) 0x00;
                iv = new byte[8];
                break;
            default:
                used[offset++] = (byte) 0x01;

                if (iv == null || iv.length == 0) {
                    if (algType == DukptAlgorithmModeEnum.DES) {
                        iv = new byte[8];
                    } else {
                        iv = new byte[16];
                    }
                }
                break;
        }

        if (algType == DukptAlgorithmModeEnum.AES) {
            used[offset++] = (byte) 0x05;
        } else {
            used[offset++] = (byte) 0x00;
        }
        used[offset++] = (byte) iv.length;
        System.arraycopy(iv, 0, used, offset, iv.length);
        offset += iv.length;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) storeData.length);
        used[offset++] = dataLen[0];
        used[offset++] = dataLen[1];
        System.arraycopy(storeData, 0, used, offset, storeData.length);
        offset += storeData.length;
        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 18, (byte) 0xDD, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("dukptEncrypt send error: {}", ret);
            return null;
        }

        byte[] outData = new byte[storeData.length + 64];
        ret = mPinPadFrame.receiveFrameData(outData, 10000);
        LogUtils.debug("dukptEncrypt receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOf(outData, ret);
            LogUtils.debug("dukptEncrypt return data:{}", ByteUtils.byteArray2HexString(rcv));
            if (rcv[0] == 0) {
                // The reply is status, a two-byte length read by byte2int, then the output; only
                // that many bytes are returned.
                int outLen = ByteUtils.byte2int(rcv[1], rcv[2]);
                byte[] out = new byte[outLen];
                System.arraycopy(rcv, 3, out, 0, outLen);
                return out;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 注入KBPK
     *
     * @param algTypeEnum kbpk key algorithm type, supports des/aes
     * @param keyTypeEnum kbpk key type
     * @param kbpkIdx kbpk index
     * @param key kbpk key
     * @param kcv buffer receiving the returned kcv
     * @return success return 0
     */
    @Override
    public int injectKBPK(ExtPinPadKeyAlgTypeEnum algTypeEnum, KBPKTypeEnum keyTypeEnum,
                          int kbpkIdx, byte[] key, byte[] kcv) {
        // Builds a command for customizedSecurityFunc: four bytes 00 00 00 24, a four-byte
        // operation number (1 here, 2 in injectTr31Key, 3 in queryTr31BlockInfo, 4 in
        // isSupportTr31), a four-byte body length, then the body. Exceptions are caught and
        // logged, which leaves ret at -1.
        LogUtils.debug("tr31LoadKBPK algTypeEnum:{} kbpkTypeEnum:{} keyIndex:{}", algTypeEnum, keyTypeEnum, kbpkIdx);
        int ret = -1;
        try {
            if (algTypeEnum == null || key == null || kbpkIdx < 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int inLen = 0;
            byte[] inData = new byte[1024];

            int mk_sk = 0;      //0 TDES
            // Algorithm byte: DES with an 8-byte key gives 0, DES of any other length gives 1, and
            // AES gives 3; other families return -2.
            switch (algTypeEnum) {
                case DES:
                    if (key.length == DES_LEN) {
                        mk_sk = 0;
                    } else {
                        mk_sk = 1;
                    }
                    break;
                case AES:
                    mk_sk = 3;
                    break;
                default:
                    return -2;
            }
            inData[inLen++] = (byte) 0x01;   //header type
            inData[inLen++] = (byte) 0x00;   //kcv type
            inData[inLen++] = (byte) 0x01;   //mk/sk alg
            inData[inLen++] = (byte) mk_sk;
            inData[inLen++] = (byte) 0x02;   //key usage
            inData[inLen++] = (byte) 0x00;   //ksn type
            inData[inLen++] = (byte) 0x01;   //ksn alg
            inData[inLen++] = (byte) 0x04;   //kbpk derivation method
            inData[inLen++] = (byte) 0x03;   //key type
            inData[inLen++] = (byte) 0x00;   //key usage type
            inData[inLen++] = (byte) 0x01;   //key algorithm
            //pre kbpk idx
            inData[inLen++] = (byte) kbpkIdx;
            // The body holds the eleven labelled bytes, the KBPK index and the key as TLV tag
            // 0x04. A 16-byte key gives a 12 + 19 = 31-byte body and a 43-byte command.
            byte[] kbpk = packTlvData((byte) 0x04, key);
            System.arraycopy(kbpk, 0, inData, inLen, kbpk.length);
            inLen += kbpk.length;
            int dataLen = inLen;
            byte[] dataLenBytes = ByteUtils.intToBytes2(dataLen);
            byte[] cmd = new byte[12 + dataLen];
            inLen = 0;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x24;

            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x01;

            System.arraycopy(dataLenBytes, 0, cmd, inLen, 4);
            inLen += 4;
            System.arraycopy(inData, 0, cmd, inLen, dataLen);

            byte[] outData = customizedSecurityFunc(cmd);//TLV
            LogUtils.debug("injectKBPK outData:{}", ByteUtils.byteArray2HexString(outData));
            // customizedSecurityFunc has already dropped four reply bytes, so offset 0 here holds
            // the four-byte result code and the TLVs start at offset 8. On code 0, tag 0x05 is the
            // KCV, copied into kcv only when that buffer is large enough; a nonzero code is
            // returned as is.
            if (outData != null && outData.length >= 4) {
                ret = ByteUtils.bytesToInt2(outData, 0);
                if (ret == 0 && outData.length >= 8) {
                    byte[] outRealData = Arrays.copyOfRange(outData, 8, outData.length);
                    Map<Byte, byte[]> out = parseTlvData2(outRealData);
                    byte[] retKcv = out.get((byte) 0x05);
                    LogUtils.debug("injectKBPK outKcv:{}", ByteUtils.byteArray2HexString(retKcv));
                    if (kcv != null && retKcv != null && kcv.length >= retKcv.length) {
                        System.arraycopy(retKcv, 0, kcv, 0, retKcv.length);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("injectKBPK error:{}", e);
        }

        return ret;
    }

    /**
     * 注入TR-31密钥块
     *
     * @param kbpkIdx kbpk index used to decrypt the key block
     * @param kbpkTypeEnum kbpk type
     * @param keyIdx target key index
     * @param keyBlock tr31 key block
     * @param ksnData ksn data
     * @param kcv buffer receiving the returned kcv
     * @return success return 0
     */
    @Override
    public int injectTr31Key(int kbpkIdx, KBPKTypeEnum kbpkTypeEnum,
                             int keyIdx, byte[] keyBlock, byte[] ksnData, byte[] kcv) {
        // Makes two full exchanges. First queryTr31BlockInfo reads a usage code from the key
        // block, and that code decides how keyIdx becomes a destination. Then operation 2 sends
        // TLVs 0x10 KBPK index, 0x11 bank, 0x12 index, 0x13 key block, 0x15 KSN, 0x16 KBPK type
        // and 0x17 a fixed 0.
        LogUtils.debug("injectTr31Key decKeyIndex:{} decKbpkTypeEnum:{} mKeyIdx:{} keyBlock:{} ksnData:{}", kbpkIdx, kbpkTypeEnum, keyIdx,
                ByteUtils.byteArray2HexString(keyBlock),
                ByteUtils.byteArray2HexString(ksnData));
        int ret = -1;
        try {
            if (kbpkTypeEnum == null || keyBlock == null || kbpkIdx < 0) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int inLen = 0;
            byte[] inData = new byte[1024];
            byte[] kbpkIndex = packTlvData((byte) 0x10, new byte[]{(byte) kbpkIdx});
            System.arraycopy(kbpkIndex, 0, inData, inLen, kbpkIndex.length);
            inLen += kbpkIndex.length;

            byte kbpkTypeCode = 0;
            byte[] blockInfo = queryTr31BlockInfo(keyBlock);
            LogUtils.debug("injectTr31Key queryData:{}", ByteUtils.byteArray2HexString(blockInfo));
            if (blockInfo == null || blockInfo.length == 0) {
                LogUtils.error("queryTr31BlockInfo error");
                return -2;
            }
            // Codes 0x01 and 0x0F use the DUKPT bank split at 10, so keyIdx 12 gives bank 1, index
            // 2.
            if (blockInfo[0] == 0x01 || blockInfo[0] == 0x0F) {
                int group, idx;
                if (keyIdx < 10) {
                    group = 0;
                    idx = keyIdx;
                } else {
                    group = 1;
                    idx = keyIdx - 10;
                }
                LogUtils.debug("KeyUsage is DUKPT,idx {}", idx);
                byte[] groupTlv = packTlvData((byte) 0x11, new byte[]{(byte) group});
                byte[] idxTlv = packTlvData((byte) 0x12, new byte[]{(byte) idx});
                System.arraycopy(groupTlv, 0, inData, inLen, groupTlv.length);
                inLen += groupTlv.length;
                System.arraycopy(idxTlv, 0, inData, inLen, idxTlv.length);
                inLen += idxTlv.length;

            } else {
                int idx;
                // All other codes use bank 0. Code 0x00 keeps keyIdx, 0x03 takes the TDKEY slot,
                // 0x0E the PINKEY slot, 0x05 to 0x0D the MACKEY slot, and unknown codes keep
                // keyIdx. For example, keyIdx 3 with code 0x0E becomes slot 13.
                if (blockInfo[0] == 0x00) {
                    idx = keyIdx;
                    LogUtils.debug("KeyUsage is tmk,idx {}", idx);
                } else if (blockInfo[0] == 0x03) {
                    idx = getWorkIdxByMasterIdx(keyIdx, WorkKeyTypeEnum.TDKEY, true);
                    LogUtils.debug("KeyUsage is tdk,idx {}", idx);
                } else if (blockInfo[0] == 0x0E) {
                    idx = getWorkIdxByMasterIdx(keyIdx, WorkKeyTypeEnum.PINKEY, true);
                    LogUtils.debug("KeyUsage is tpk,idx {}", idx);
                } else if (blockInfo[0] == 0x05 || blockInfo[0] == 0x06 || blockInfo[0] == 0x07 || blockInfo[0] == 0x08
                        || blockInfo[0] == 0x09 || blockInfo[0] == 0x0A || blockInfo[0] == 0x0B
                        || blockInfo[0] == 0x0C || blockInfo[0] == 0x0D) {
                    idx = getWorkIdxByMasterIdx(keyIdx, WorkKeyTypeEnum.MACKEY, true);
                    LogUtils.debug("KeyUsage is tak,idx {}", idx);
                } else {
                    idx = keyIdx;
                }
                if (idx > 0xFF) {
                    LogUtils.error("mKeyIdx is too large, realIdx:{}", idx);
                    return -2;
                }
                byte[] groupTlv = packTlvData((byte) 0x11, new byte[]{(byte) 0});
                byte[] idxTlv = packTlvData((byte) 0x12, new byte[]{(byte) idx});
                System.arraycopy(groupTlv, 0, inData, inLen, groupTlv.length);
                inLen += groupTlv.length;
                System.arraycopy(idxTlv, 0, inData, inLen, idxTlv.length);
                inLen += idxTlv.length;
            }

            byte[] tr31KeyBlock = packTlvData((byte) 0x13, keyBlock);
            System.arraycopy(tr31KeyBlock, 0, inData, inLen, tr31KeyBlock.length);
            inLen += tr31KeyBlock.length;

            // A null or empty ksnData still adds this TLV, as the three bytes 15 00 00.
            byte[] ksnTlv = packTlvData((byte) 0x15, ksnData);
            System.arraycopy(ksnTlv, 0, inData, inLen, ksnTlv.length);
            inLen += ksnTlv.length;

            //kbpk type
            if (kbpkTypeEnum == KBPKTypeEnum.TMK) {
                kbpkTypeCode = 0x00;
            } else if (kbpkTypeEnum == KBPKTypeEnum.KBPK) {
                kbpkTypeCode = 0x01;
            } else {
                kbpkTypeCode = 0x02;
            }
            // KBPK type code: TMK gives 0, KBPK gives 1, and any other value gives 2.
            byte[] kbpkType = packTlvData((byte) 0x16, new byte[]{kbpkTypeCode});
            System.arraycopy(kbpkType, 0, inData, inLen, kbpkType.length);
            inLen += kbpkType.length;

            //kbpkGroupIdx alway = 0
            byte[] kbpkGrp = packTlvData((byte) 0x17, new byte[]{(byte) 0});
            System.arraycopy(kbpkGrp, 0, inData, inLen, kbpkGrp.length);
            inLen += kbpkGrp.length;
            int dataLen = inLen;
            byte[] dataLenBytes = ByteUtils.intToBytes2(dataLen);
            byte[] cmd = new byte[12 + dataLen];
            inLen = 0;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x24;

            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x02;
            System.arraycopy(dataLenBytes, 0, cmd, inLen, 4);
            inLen += 4;
            System.arraycopy(inData, 0, cmd, inLen, dataLen);

            // Reply handling matches injectKBPK, except that the KCV is read from tag 0x14.
            byte[] outData = customizedSecurityFunc(cmd);//TLV
            LogUtils.debug("injectTr31Key outData:{}", ByteUtils.byteArray2HexString(outData));
            if (outData != null && outData.length >= 4) {
                ret = ByteUtils.bytesToInt2(outData, 0);
                if (ret == 0 && outData.length >= 8) {
                    byte[] outRealData = Arrays.copyOfRange(outData, 8, outData.length);
                    Map<Byte, byte[]> out = parseTlvData2(outRealData);
                    byte[] retKcv = out.get((byte) 0x14);
                    LogUtils.debug("injectTr31Key outKcv:{}", ByteUtils.byteArray2HexString(retKcv));
                    if (kcv != null && retKcv != null && kcv.length >= retKcv.length) {
                        System.arraycopy(retKcv, 0, kcv, 0, retKcv.length);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("injectTr31Key error:{}", e);
        }
        return ret;
    }

    /**
     * Operation 4 with an empty body. Returns true only when the four-byte result code is 0, and
     * false for any other code or a failed exchange.
     */
    @Override
    public boolean isSupportTr31() {
        LogUtils.debug("isSupportTr31---");

        byte[] cmd = new byte[12];
        int inLen = 0;
        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x24;

        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x04;

        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x00;
        cmd[inLen++] = (byte) 0x00;

        byte[] outData = customizedSecurityFunc(cmd);//TLV
        LogUtils.debug("customizedSecurityFunc outData:{}", ByteUtils.byteArray2HexString(outData));
        if (outData != null && outData.length >= 4) {
            int ret = ByteUtils.bytesToInt2(outData, 0);
            LogUtils.debug("isSupportTr31 ret:{}", ret);
            if (ret == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Operation 3 with the key block in TLV 0x20; the length field carries the TLV length, so a
     * 100-byte block gives 103. On result 0 with a positive length field at offset 4, the value of
     * tag 0x21 is returned; any other outcome, exceptions included, gives null.
     */
    private byte[] queryTr31BlockInfo(byte[] keyBlock) {
        LogUtils.debug("queryTr31BlockInfo---");
        try {
            byte[] cmd = new byte[1024];
            int inLen = 0;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x24;

            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x00;
            cmd[inLen++] = (byte) 0x03;

            byte[] keyBlockTlv = packTlvData((byte) 0x20, keyBlock);

            int len = keyBlockTlv.length;
            System.arraycopy(ByteUtils.intToBytes2(len), 0, cmd, inLen, 4);
            inLen += 4;
            System.arraycopy(keyBlockTlv, 0, cmd, inLen, len);
            inLen += len;

            byte[] outData = customizedSecurityFunc(Arrays.copyOf(cmd, inLen));//TLV
            if (outData != null && outData.length >= 4) {
                int ret = ByteUtils.bytesToInt2(outData, 0);
                LogUtils.debug("queryTr31BlockInfo ret:{}", ret);
                if (ret == 0 && outData.length >= 8) {
                    len = ByteUtils.bytesToInt2(outData, 4);
                    LogUtils.debug("queryTr31BlockInfo out len:{}", len);
                    if (len > 0) {
                        byte[] outRealData = Arrays.copyOfRange(outData, 8, outData.length);
                        Map<Byte, byte[]> out = parseTlvData2(outRealData);
                        return out.get((byte) 0x21);
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.error("queryTr31BlockInfo error:{}", e);
        }

        return null;
    }

    /**
     * Carries an inner command in frame 21/0xDC behind prefix 01 11 10 33, clearing the receive
     * buffer first. The ack gets 1000 ms and the reply 5000 ms, and the reply loses its first four
     * bytes, so a 20-byte reply returns 16 bytes. Callers then read the result code at 0, a length
     * at 4 and TLVs from 8.
     */
    public byte[] customizedSecurityFunc(byte[] inData) {
        LogUtils.debug("customizedSecurityFunc----");
        if (inData == null) {
            LogUtils.error("parameters invalid");
            return null;
        }
        int offset = 0;
        byte[] used = new byte[inData.length + 64 * 1];
        used[offset++] = (byte) 0x01;   //frame id
        used[offset++] = (byte) 0x11;   //CMD1
        used[offset++] = (byte) 0x10;   //CMD2
        used[offset++] = (byte) 0x33;
        System.arraycopy(inData, 0, used, offset, inData.length);
        offset += inData.length;
        mCommInterface.commClearBuffer();
        int ret = mPinPadFrame.sendFrameData((byte) 21, (byte) 0xDC, Arrays.copyOf(used, offset));
        if (ret != 0) {
            LogUtils.debug("customizedSecurityFunc send error: {}", ret);
            return null;
        }

        ret = mPinPadFrame.receiveAckFrame(1000);
        if (ret != 0) {
            LogUtils.error("receive ack error:{}", ret);
            return null;
        }

        byte[] outData = new byte[2048];
        ret = mPinPadFrame.receiveFrameData(outData, 5000);
        LogUtils.debug("customizedSecurityFunc receiveFrameData ret:{}", ret);
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();
        if (ret > 0) {
            byte[] rcv = Arrays.copyOfRange(outData, 4, ret);
            LogUtils.debug("customizedSecurityFunc return data:{}", ByteUtils.byteArray2HexString(rcv));
            return rcv;
        } else {
            return null;
        }
    }

    /**
     * Builds the type byte, two length bytes from short2ByteArrayHigh, then the value. Null or
     * empty data gives the three bytes type, 0, 0; a one-byte value gives four bytes and a 16-byte
     * key nineteen.
     */
    private byte[] packTlvData(byte type, byte[] data) {
        LogUtils.debug("packTlvData----");
        if (data == null || data.length == 0) {
            return new byte[]{type, 0x00, 0x00};
        }
        int len = data.length;
        byte[] lenBytes = ByteUtils.short2ByteArrayHigh((short) len);
        byte[] dst = new byte[3 + len];
        dst[0] = type;
        dst[1] = lenBytes[0];
        dst[2] = lenBytes[1];

        System.arraycopy(data, 0, dst, 3, len);
        return dst;
    }

    /**
     * Reads tag, length, value triples with a one-byte length: state 0 takes the tag, state 1
     * takes one length byte, and state 2 collects that many bytes and stores them as a
     * platform-charset string. So 01 03 41 42 43 maps tag 0x01 to "ABC". A repeated tag overwrites
     * the earlier value, a value cut short by the end of input is not stored, and the input is
     * first copied into a 2048-byte buffer.
     */
    public static Map<Byte, String> parseTlvData(byte[] srcData) {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(srcData);
        Map<Byte, String> ret = new HashMap<>();
        byte tag = 0x00;
        byte[] value = null;
        int rxState = 0;
        int rxLen = 0;
        int fillIndex = 0;
        buffer.flip();
        byte tmp;
        while (buffer.hasRemaining()) {
            tmp = buffer.get();
            switch (rxState) {
                case 0:
                    tag = tmp;
                    rxState++;
                    fillIndex = 0;
                    break;
                case 1:
                    rxLen = (rxLen << 8) | (tmp & 0xFF);
                    LogUtils.debug("rxLen = {}", rxLen);
                    rxState++;
                    fillIndex = 0;
                    value = new byte[rxLen];
                    break;
                case 2:
                    if (value == null) {
                        LogUtils.debug("value is null");
                        return ret;
                    }
                    value[fillIndex++] = tmp;
                    if (fillIndex >= rxLen) {
                        rxState = 0;
                        fillIndex = 0;
                        rxLen = 0;
                        String va = new String(value);
                        ret.put(tag, va);
                    }
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Same state machine, but with two-byte lengths: fillIndex counts the length bytes and the
     * shift builds the length high byte first. So 14 00 04 followed by four bytes stores a 4-byte
     * array under tag 0x14. Values are kept as byte arrays, not strings.
     */
    public static Map<Byte, byte[]> parseTlvData2(byte[] srcData) {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.put(srcData);
        Map<Byte, byte[]> ret = new HashMap<>();
        byte tag = 0x00;
        byte[] value = null;
        int rxState = 0;
        int rxLen = 0;
        int fillIndex = 0;
        buffer.flip();
        byte tmp;
        while (buffer.hasRemaining()) {
            tmp = buffer.get();
            switch (rxState) {
                case 0:
                    tag = tmp;
                    rxState++;
                    fillIndex = 0;
                    break;
                case 1:
                    rxLen = (rxLen << 8) | (tmp & 0xFF);
                    LogUtils.debug("rxLen = {}", rxLen);
                    if (++fillIndex < 2) {
                        break;
                    }
                    rxState++;
                    fillIndex = 0;
                    value = new byte[rxLen];
                    break;
                case 2:
                    if (value == null) {
                        LogUtils.debug("value is null");
                        return ret;
                    }
                    value[fillIndex++] = tmp;
                    if (fillIndex >= rxLen) {
                        rxState = 0;
                        fillIndex = 0;
                        rxLen = 0;
                        ret.put(tag, value);
                    }
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * description 根据主密钥ID得到工作密钥的编号，用于对工作密钥操作时用
     *
     * @param masterKeyIdx masterKeyIdx
     * @param wKeyTypeEnum wKeyTypeEnum
     * @param switch3des   switch3des
     * @return workKeyIdx
     */
    private int getWorkIdxByMasterIdx(int masterKeyIdx, WorkKeyTypeEnum wKeyTypeEnum, boolean switch3des) {
        // Four consecutive slots per master: MACKEY 4k, PINKEY 4k+1, TDKEY 4k+2, ENCRYPTIONKEY
        // 4k+3, so master 7 owns slots 28 to 31. Any other type, null included, gives -2. For
        // masters above 63 the result exceeds one byte, which writeWorkKey, encryptByKey and
        // injectTr31Key check for.
        int index = 0;

        if (wKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            index += (4 * masterKeyIdx + 1);
            LogUtils.debug("Tmk {}, wKey is tpk,idx {}", masterKeyIdx, index);
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            index += (4 * masterKeyIdx + 0);
            LogUtils.debug("Tmk {}, wKey is tak,idx {}", masterKeyIdx, index);
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            index += (4 * masterKeyIdx + 2);
            LogUtils.debug("Tmk {}, wKey is tdk,idx {}", masterKeyIdx, index);
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.ENCRYPTIONKEY) {
            index += (4 * masterKeyIdx + 3);
            LogUtils.debug("Tmk {}, wKey is enk,idx {}", masterKeyIdx, index);
        } else {
            LogUtils.debug("Not support update {}", wKeyTypeEnum);
            return -2;
        }
        return index;
    }

}
