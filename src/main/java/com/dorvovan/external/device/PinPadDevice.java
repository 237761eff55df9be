/*
 * Drives a PIN pad over a communication interface through one process-wide instance. Opening
 * attaches a transport, builds a ZeroOneSubject over it and reads the device identity string,
 * which selects one of two command layouts through the isKd05 flag. Each key, crypto, display and
 * random operation builds its payload byte by byte, wraps it in a FrameData and sends it through
 * one of two execCmd overloads. The synchronous overload blocks on a latch and reads the reply
 * that its observer stored in mRespList; PIN entry uses the asynchronous overload, which waits on
 * a background thread and reports through an OnFrameListener. Nearly every operation first checks
 * isDeviceClosed, so open must succeed before other calls, and close resets the shared state.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implements Device with one eagerly created instance, so the transport, subject, response map and
 * layout flag are shared by every caller of getInstance.
 */
public class PinPadDevice implements Device {

    /**
     * Block and key sizes in bytes: 16 for SM4, 8 for single DES and 16 for the double-length
     * triple DES key; they drive padding and the choice of command variant below.
     */
    private static final int SM4_LEN = 16;
    private static final int SINGLE_DES_LEN = 8;
    private static final int TRIPLE_DES_LEN = 16;
    private static PinPadDevice instance = new PinPadDevice();

    /**
     * mUsbCdc is only the transport found by open(Context); mCommInterface is the one actually in
     * use, set by either open overload and read by every command.
     */
    private Context mContext;
    private CommInterface mUsbCdc;
    private CommInterface mCommInterface;

    /**
     * Maps the binary-string form of a sent command id to the reply frame for it; the observer in
     * execCmd writes it and getRespFrame reads it after the latch is released, leaving a null
     * entry behind.
     */
    private Map<String, FrameData> mRespList = new HashMap<>();

    /**
     * Built over the current interface on each successful open and set to null by close; a null
     * subject is one of the two conditions that make isDeviceClosed true.
     */
    private ZeroOneSubject mSubject;
    /**
     * USB ids that open(Context) passes to DeviceHelper.getUsbCdc to find the pad; the constructor
     * sets the defaults.
     */
    private int mPid;
    private int mVid;

    // 是否是kd05
    private boolean isKd05 = false;

    public static PinPadDevice getInstance() {
        return instance;
    }

    private PinPadDevice() {
        mUsbCdc = null;
        mPid = 0x8A01;
        mVid = 0x294A;
    }

    /**
     * Only affects the next USB lookup, which happens when mUsbCdc is null, so call it before the
     * first open(Context) or after close.
     */
    public void setUsbConfig(int vid, int pid) {
        this.mPid = pid;
        this.mVid = vid;
    }

    /**
     * Reuses an existing USB transport: when mUsbCdc is already set it returns 0 without reopening
     * or re-querying the device. Returns -1 when no USB device matches the ids, otherwise the
     * result of open(CommInterface); on failure mUsbCdc is cleared so the next call searches
     * again.
     */
    public int open(Context cxt) {
        mContext = cxt;
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, mVid, mPid);
            if (mUsbCdc == null) {
                return -1;
            }
            int ret = open(mUsbCdc);
            if (ret != 0) {
                mUsbCdc = null;
            }
            return ret;
        } else {
            return 0;
        }
    }

    @Override
    public int open(CommInterface commInterface) {
        if (commInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }
        mCommInterface = commInterface;
        mCommInterface.commClose();
        int ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }
        // Replies kept from a previous session are dropped so they cannot be read as answers to
        // new commands.
        mRespList.clear();
        // The subject must exist before getDeviceInfo runs, because isDeviceClosed and execCmd
        // both rely on it; this also makes the identity query the first command sent after an
        // open.
        mSubject = new ZeroOneSubject(mCommInterface);
        String device = getDeviceInfo();
        LogUtils.error("device = {}", device);
        // The identity string is compared case-insensitively with "4202SCPU"; a null, failed or
        // different reply selects the other layout, and the flag is set again on every open.
        if (device != null && "4202SCPU".equals(device.toUpperCase())) {
            isKd05 = true;
        } else {
            isKd05 = false;
        }
        return ret;
    }

    /**
     * Sends control frame 0xAF with no payload and waits 300 ms for the first non-0x20 reply.
     * Returns null when closed or when execCmd fails, otherwise the copied reply bytes decoded
     * with the platform default charset, at most 48 of them; a reply with no data gives an empty
     * string.
     */
    public String getDeviceInfo() {
        byte[] outData = new byte[48];
        LogUtils.error("Enter getDeviceInfo");
        if (isDeviceClosed()) {
            return null;
        } else {
            int ret = execCmd(0, FrameData.FRAME_CONTROL, (byte) 0xAF, null, outData, 300);
            if (ret < 0) {
                LogUtils.error("execCmd = {}", ret);
                return null;
            } else {
                return new String(Arrays.copyOfRange(outData, 0, ret));
            }
        }
    }

    /**
     * Sends the single byte 4 in a 0xDB normal frame and waits up to 1 s. The reply is accepted
     * when its first byte echoes 4 and its second is 0; the serial number is then the 11 bytes at
     * offsets 2 to 12, otherwise null is returned.
     */
    public String getDeviceSn() {
        byte[] data = new byte[16];
        byte[] outData = new byte[64];
        int index = 0;
        LogUtils.error("Enter getDeviceSn");
        if (isDeviceClosed()) {
            return null;
        }
        data[index++] = (byte) 4;

        int ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDB, Arrays.copyOf(data, index), outData, 1000);
        LogUtils.debug("getDeviceSn | execCmd = {}", ret);
        if ((outData[0] == 4) && (outData[1] == 0)) {
            String sn = new String(Arrays.copyOfRange(outData, 2, 13));
            LogUtils.debug("SN = {}", sn);
            return sn;
        }
        return null;
    }

    /**
     * Stores a plain master key using two layouts. The isKd05 layout sends one 0xDD frame and
     * needs a reply with status byte 0. The other layout sends a 0xEE mode command and then a 0xFB
     * command with an index byte and the key; both of these pass a null outData, so execCmd
     * returns 0 on any reply that is not an error. keyValue must be non-null and, with the 4-byte
     * header, fit the 128-byte buffer.
     */
    public int writeMasterKey(int keyIdx, byte[] keyValue, int algType) {
        int index = 0;
        byte[] data = new byte[128];
        byte[] outData = new byte[64];
        LogUtils.error("Enter writeMasterKey");
        if (isDeviceClosed()) {
            return -1;
        }

        int ret;
        if (isKd05) {
            // Algorithm code 3 is used for algType 1, 0 for an 8-byte DES key, and the default 1
            // for every other case, such as a 16-byte DES key.
            int nAlgType = 1;
            if (algType == 1) {
                // sm4 mk
                nAlgType = 3;
            } else {
                // des mk 根据长度区分
                if (keyValue.length == SINGLE_DES_LEN) {
                    nAlgType = 0;
                }
            }
            data[index++] = (byte) 0x90;
            data[index++] = (byte) nAlgType;
            data[index++] = (byte) keyIdx;
            data[index++] = (byte) keyValue.length;
            System.arraycopy(keyValue, 0, data, index, keyValue.length);
            index += keyValue.length;

            ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(data, index), outData, 3000);
            LogUtils.debug("execCmd {}", ret);
            // Success needs at least one copied reply byte and a zero status in that byte; any
            // other outcome, including a timeout, becomes -1.
            if ((ret >= 1) && (outData[0] == 0)) {
                return 0;
            }
            return -1;
        } else {
            // 先更新
            byte realKeyIdx;
            // 8-byte keys go to keyIdx itself and all other lengths go to keyIdx + 0x67; for
            // example keyIdx 1 with a 16-byte key is sent as index 0x68. The cast keeps only the
            // low byte.
            if (keyValue.length == SINGLE_DES_LEN) {
                realKeyIdx = (byte) keyIdx;
            } else {
                realKeyIdx = (byte) (keyIdx + 0x67);
            }
            // oldIdx
            Arrays.fill(data, 0, 9, (byte) 0xFF);
            ret = execCmd(0, FrameData.FRAME_NORMAL, (byte) 0xEE, Arrays.copyOf(data, 9), null, 100);
            LogUtils.debug("UPDATE_MK_MODE {}", ret);
            // Only a send failure (-1) or a timeout (-3) can stop the sequence here, because the
            // null outData makes a normal reply return 0.
            if (ret != 0) {
                return ret;
            }
            index = 0;
            data[index++] = realKeyIdx;
            System.arraycopy(keyValue, 0, data, index, keyValue.length);
            index += keyValue.length;
            ret = execCmd(0, FrameData.FRAME_NORMAL, (byte) 0xFB, Arrays.copyOf(data, index), null, 500);
            LogUtils.debug("UPDATE_MK {}", ret);
            return ret;
        }
    }

    /**
     * Loads a master key that arrives encrypted under the key at decryptIdx and stores it at
     * encKeyIdx. The isKd05 layout lets the device do this in one 0xDD frame with the header 0x97
     * for algType 1 or 0x93 otherwise. The other layout runs calcByMasterKey with calcMode 1 on
     * the host side and writes the result through writeMasterKey. Returns 0 on success and -1 on
     * failure, or writeMasterKey's code on the second path.
     */
    public int writeEncMasterKey(int encKeyIdx, int decryptIdx, int algType, byte[] encKey) {
        int index = 0;
        byte[] outData = new byte[1024];
        byte[] data = new byte[128];
        LogUtils.error("Enter writeEncMasterKey");
        if (isDeviceClosed()) {
            return -1;
        }
        int ret;
        if (isKd05) {
            // 主密钥算法
            if (algType == 1) {
                // sm4 mk
                data[index++] = (byte) 0x97;
            } else {
                data[index++] = (byte) 0x93;
            }
            data[index++] = (byte) 0x00;
            // 解密密钥索引
            data[index++] = (byte) decryptIdx;
            // 加密密钥索引
            data[index++] = (byte) encKeyIdx;
            // 密钥算法
            data[index++] = (byte) 0x00;
            // 填充模式
            data[index++] = (byte) 0x00;
            // 长度
            data[index++] = (byte) encKey.length;
            data[index++] = (byte) 0x00;
            // 加密值
            System.arraycopy(encKey, 0, data, index, encKey.length);
            index += encKey.length;
            ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(data, index), outData, 3000);
            if ((ret >= 1) && (outData[0] == 0)) {
                ret = 0;
            } else {
                LogUtils.error(" result = {}", outData[0]);
                ret = -1;
            }
        } else {
            // calcByMasterKey returns exactly encKey.length bytes for algType 0 or 1, so the
            // recovered key keeps its length and writeMasterKey picks the same 8- or 16-byte index
            // rule for it.
            byte[] newKey = calcByMasterKey(decryptIdx, encKey, algType, 1);
            if (newKey == null) {
                return -1;
            }
            ret = writeMasterKey(encKeyIdx, newKey, algType);
        }
        LogUtils.debug("writeEncMasterKey ret = {}", ret);
        return ret;
    }

    //mKeyIdx: 解密根密钥
    //encKey:需要解密的数据
    public int writeEncMasterKey(int mKeyIdx, byte[] encKey) {
        // Runs the same mode-then-key sequence as the non-isKd05 writeMasterKey whatever the
        // layout flag is, but the mode command starts with 0x03 followed by eight 0xFF bytes. The
        // index is sent as mKeyIdx with no offset, and encKey may be at most 127 bytes. Returns 0
        // on any reply that is not an error, -1 when closed or on an error reply, and -3 on a
        // timeout.
        byte[] data = new byte[128];
        LogUtils.error("Enter writeEncMasterKey");
        if (isDeviceClosed()) {
            return -1;
        } else {
            data[0] = 0x03;
            Arrays.fill(data, 1, 9, (byte) 0xFF);
            int ret = execCmd(0, FrameData.FRAME_NORMAL, (byte) 0xEE, Arrays.copyOf(data, 9), null, 500);
            LogUtils.debug("UPDATE_MK_MODE {}", ret);
            if (ret != 0)
                return ret;
            data[0] = (byte) mKeyIdx;
            System.arraycopy(encKey, 0, data, 1, encKey.length);

            ret = execCmd(0, FrameData.FRAME_NORMAL, (byte) 0xFB, Arrays.copyOf(data, 1 + encKey.length), null, 500);
            LogUtils.debug("UPDATE_MK {}", ret);
            return ret;
        }
    }

    /**
     * Runs data through the master key at mKeyIdx and returns the result without its status or
     * header bytes, or null when closed, when data is null or when the command fails. The isKd05
     * layout sends a 0xDD frame; the other layout sends a 0xDC long frame for algType 1 or a 0xDD
     * frame otherwise, using the slot mKeyIdx + 0x67.
     */
    public byte[] calcByMasterKey(int mKeyIdx, byte[] data, int algType, int calcMode) {
        int index = 0;
        LogUtils.error("Enter calcByMasterKey");
        if (isDeviceClosed()) {
            return null;
        }

        if (data == null) {
            LogUtils.debug("data null");
            return null;
        }
        int dataLen = data.length;
        // The 16 extra bytes hold the 7-byte isKd05 header or the 4-byte DES header; the SM4
        // branch allocates a larger array of its own.
        byte[] sendData = new byte[dataLen + 16];

        int ret;
        if (isKd05) {
            // 主密钥算法
            if (algType == 1) {
                // sm4 mk
                sendData[index++] = (byte) 0x96;
            } else {
                sendData[index++] = (byte) 0x92;
            }
            sendData[index++] = (byte) 0x00;
            // 主密钥索引
            sendData[index++] = (byte) mKeyIdx;
            // 密钥算法
            sendData[index++] = (byte) 0x00;
            // 长度
            sendData[index++] = (byte) (dataLen / 256);
            sendData[index++] = (byte) (dataLen % 256);
            // 填充模式
            sendData[index++] = (byte) 0x00;
            //加密值
            System.arraycopy(data, 0, sendData, index, dataLen);
            index += dataLen;

            // One status byte plus the input length, so the array returned on success is exactly
            // dataLen bytes long.
            byte[] outData = new byte[1 + dataLen];
            ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(sendData, index), outData, 3000);
            if ((ret > 0) && (outData[0] == 0)) {
                return Arrays.copyOfRange(outData, 1, outData.length);
            } else {
                LogUtils.error(" result = {}", outData[0]);
                return null;
            }
        } else {
            // The same + 0x67 offset that writeMasterKey applies to 16-byte keys; for example
            // mKeyIdx 2 addresses slot 0x69.
            int workKeyIdx = mKeyIdx + 0x67;
            // sm4
            if (1 == algType) {
                // pad fix 16
                int dataLenFix = ((dataLen + SM4_LEN - 1) / SM4_LEN) * SM4_LEN;
                // The array is rebuilt because the 8-byte header plus up to 15 padding bytes can
                // exceed dataLen + 16; dataLen 17, for example, needs 8 + 32 = 40 bytes, not 33.
                sendData = new byte[dataLenFix + 16];
                byte[] dataFix = new byte[dataLenFix];
                System.arraycopy(data, 0, dataFix, 0, dataLen);

                // sm4 mode
                sendData[index++] = (byte) 0x01;
                sendData[index++] = (byte) 0x11;
                sendData[index++] = (byte) 0x10;
                sendData[index++] = (byte) 0x25;

                sendData[index++] = (byte) calcMode;
                sendData[index++] = (byte) workKeyIdx;
                // pad mode: compatible with other mode
                sendData[index++] = (byte) 0x01;
                // work key :use enc mk
                sendData[index++] = (byte) 0x0;
                System.arraycopy(dataFix, 0, sendData, index, dataLenFix);
                index += dataLenFix;

                // Sized for the status byte, the 4-byte header and dataLen result bytes; execCmd
                // copies no more than this, so output that belongs to padding is cut off. A
                // 20-byte input gives a 25-byte buffer and a 20-byte result.
                byte[] outData = new byte[dataLen + 4 + 1];
                ret = execCmd(1, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(sendData, index), outData, 3000);
                // algType is always 1 inside this branch, so the offset is always 5, skipping the
                // status byte and the 4-byte header.
                if (algType == 0) {
                    index = 1;
                } else {
                    // sm4 response carries a 4 byte mode header
                    index = 1 + 4;
                }
                // Any positive copied length counts as success here; outData[0] is skipped, not
                // tested.
                if (ret > 0) {
                    LogUtils.debug("desByWorkKey {}", index);
                    LogUtils.debug("desByWorkKey {}", ByteUtils.byteArray2HexString(outData));
                    return Arrays.copyOfRange(outData, index, outData.length);
                } else {
                    LogUtils.debug("desByWorkKey {}", ret);
                    return null;
                }
            } else {
                // pad fix 8
                int dataLenFix = ((dataLen + SINGLE_DES_LEN - 1) / SINGLE_DES_LEN) * SINGLE_DES_LEN;
                byte[] dataFix = new byte[dataLenFix];
                System.arraycopy(data, 0, dataFix, 0, dataLen);
                // des mode
                sendData[index++] = (byte) ((calcMode == 1) ? 0x42 : 0x41);
                // pad mode
                sendData[index++] = (byte) 0x00;
                // key idx :use enc mk
                sendData[index++] = (byte) 0x01;
                sendData[index++] = (byte) workKeyIdx;

                System.arraycopy(dataFix, 0, sendData, index, dataLenFix);
                index += dataLenFix;

                byte[] outData = new byte[dataLen + 1];
                ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(sendData, index), outData, 3000);
                // For algType 0 the offset is 1, so the result is dataLen bytes; any other value
                // except 1 uses offset 5, which leaves dataLen - 4 bytes.
                if (algType == 0) {
                    index = 1;
                } else {
                    index = 1 + 4;
                }
                if ((ret > 0)) {
                    LogUtils.debug("desByWorkKey {}", index);
                    LogUtils.debug("desByWorkKey {}", ByteUtils.byteArray2HexString(outData));
                    return Arrays.copyOfRange(outData, index, outData.length);

                } else {
                    LogUtils.debug("desByWorkKey {}", ret);
                    return null;
                }
            }
        }
    }

    /**
     * Stores a work key that is encrypted under a master key. It returns -1 when closed and -2 for
     * null data or a length other than 8 or 16. The isKd05 layout needs a single 0xDD frame with
     * status 0. The other layout needs two commands: the first loads the key through temporary
     * slot tmpIndex (logged as DECRYPT_WK), and the second moves it from that slot to keyIdx
     * (logged as UPDATE_WK).
     */
    public int writeWorkKey(int mKeyIdx, int keyIdx, byte[] keyData, int algType) {
        int index = 0;
        byte[] data = new byte[128];
        byte[] outData = new byte[128];
        // Temporary slot used by the two-command path; tmpIndex + 1 (0x2B) is also written into
        // the first command.
        byte tmpIndex = 0x2A;
        LogUtils.error("Enter writeWorkKey");
        LogUtils.error("mKeyIdx = {}; wKeyIdx = {}", mKeyIdx, keyIdx);
        if (isDeviceClosed()) {
            return -1;
        }

        if (keyData == null) {
            LogUtils.debug("wk null");
            return -2;
        }
        int dataLen = keyData.length;
        if ((dataLen != SINGLE_DES_LEN) && (dataLen != TRIPLE_DES_LEN)) {
            LogUtils.debug("wk len err {}", dataLen);
            return -2;
        }

        int ret;
        // isKd05 payload: 0x91, algorithm code (3 for SM4, 0 for an 8-byte DES key, 1 for a
        // 16-byte key), master index, work index, 0x00, one length byte, two zero bytes, then the
        // key.
        if (isKd05) {
            // 工作密钥算法
            data[index++] = (byte) 0x91;
            if (algType == 1) {
                // sm4 wk
                data[index++] = (byte) 0x03;
            } else {
                // des wk 根据长度区分
                if (keyData.length == SINGLE_DES_LEN) {
                    data[index++] = (byte) 0x00;
                } else {
                    data[index++] = (byte) 0x01;
                }
            }
            // 主密钥索引
            data[index++] = (byte) mKeyIdx;
            // 工作密钥索引
            data[index++] = (byte) keyIdx;
            // 密钥算法
            data[index++] = (byte) 0x00;
            // 长度
            data[index++] = (byte) keyData.length;
            data[index++] = (byte) 0x00;
            data[index++] = (byte) 0x00;
            System.arraycopy(keyData, 0, data, index, keyData.length);
            index += keyData.length;
            ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(data, index), outData, 3000);
            if ((ret > 0) && (outData[0] == 0)) {
                ret = 0;
            } else {
                LogUtils.error(" result = {}", outData[0]);
                ret = -1;
            }
            return ret;
        }

        // update key
        byte realKeyIdx;
        // The same slot rule as writeMasterKey: an 8-byte key uses mKeyIdx, and a 16-byte key uses
        // mKeyIdx + 0x67.
        if (keyData.length == SINGLE_DES_LEN) {
            realKeyIdx = (byte) mKeyIdx;
        } else {
            realKeyIdx = (byte) (mKeyIdx + 0x67);
        }
        if (1 == algType) {
            // SM4 also needs exactly 16 bytes, so an 8-byte key with algType 1 gives -2.
            if (dataLen != SM4_LEN) {
                LogUtils.debug("wk len err {}", dataLen);
                return -2;
            }
            data[index++] = (byte) 0x01;
            data[index++] = (byte) 0x11;
            data[index++] = (byte) 0x10;
            data[index++] = (byte) 0x20;
        }
        // Each record is an index, a length, the key, and a block-size byte followed by that many
        // bytes that stay zero because data is a new array. The record is sent twice, with
        // tmpIndex between the copies and tmpIndex + 1 after them. A 16-byte DES key gives 27 + 1
        // + 27 + 1 = 56 bytes; an SM4 key gives 4 + 35 + 1 + 35 + 1 = 76.
        data[index++] = realKeyIdx;
        data[index++] = (byte) dataLen;
        System.arraycopy(keyData, 0, data, index, dataLen);
        index += dataLen;
        if (1 == algType) {
            data[index++] = 0x10;
            index += 0x10;
        } else {
            data[index++] = 0x08;
            index += 0x08;
        }

        data[index++] = tmpIndex;
        data[index++] = realKeyIdx;
        data[index++] = (byte) dataLen;
        System.arraycopy(keyData, 0, data, index, dataLen);
        index += dataLen;
        if (1 == algType) {
            data[index++] = 0x10;
            index += 0x10;
        } else {
            data[index++] = 0x08;
            index += 0x08;
        }
        data[index++] = (byte) (tmpIndex + 1);
        // SM4 travels as a 0xDC long frame and DES as a 0xF9 normal frame; both wait up to 1 s.
        if (1 == algType) {
            ret = execCmd(1, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(data, index), outData, 1000);
        } else {
            ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xF9, Arrays.copyOf(data, index), outData, 1000);
        }
        LogUtils.debug("DECRYPT_WK {}", ret);
        // Only negative results stop here; a reply with or without data moves on to the second
        // command.
        if (ret < 0) {
            return ret;
        }

        index = 0;
        // move the key from temp index 0x2A to the work key index
        Arrays.fill(data, (byte) 0);
        if (1 == algType) {
            data[index++] = (byte) 0x01;
            data[index++] = (byte) 0x11;
            data[index++] = (byte) 0x10;
            data[index++] = (byte) 0x21;
        }
        // The pair of temporary slot and target work-key index is sent twice, with the SM4 prefix
        // ending in 0x21 in front when algType is 1; keyIdx is cut to its low byte.
        data[index++] = tmpIndex;
        data[index++] = (byte) keyIdx;
        data[index++] = tmpIndex;
        data[index++] = (byte) keyIdx;
        if (1 == algType) {
            ret = execCmd(1, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(data, index), outData, 1000);
        } else {
            ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xF8, Arrays.copyOf(data, index), outData, 1000);
        }
        LogUtils.debug("UPDATE_WK {}", ret);
        if (ret < 0) {
            return ret;
        }
        return 0;
    }

    /**
     * Encrypts or decrypts data with the work key at wKeyIdx in a 0xDD frame and returns
     * data.length bytes after the reply's first byte. Returns null for null data, when closed or
     * when execCmd is negative. No padding is added, so the caller supplies whole blocks. The mode
     * byte sets bit 7 for calcMode 0, bit 0 for desKeyMode 1 and bit 1 for desKeyMode 2; calcMode
     * 0 with desKeyMode 2 gives 0x82.
     */
    public byte[] desByWorkKey(int wKeyIdx, byte[] data, int desKeyMode, int calcMode) {
        int index = 0;
        LogUtils.error("Enter desByWorkKey");
        if (data == null) {
            LogUtils.debug("data null");
            return null;
        }
        if (isDeviceClosed()) {
            return null;
        }
        int len = data.length;
        byte[] sendData = new byte[len + 16];

        byte model = 0x00;
        if (calcMode == 0) {// encrypt
            model |= (0x01 << 7);
        }
        if (desKeyMode == 1) {// des
            model |= (0x01 << 0);
        } else if (desKeyMode == 2) {// triple des
            model |= (0x1 << 1);
        }

        byte[] outData = new byte[len + 1];

        // data
        sendData[index++] = (byte) 0x21;
        sendData[index++] = model;
        sendData[index++] = (byte) wKeyIdx;
        sendData[index++] = 0x01;
        sendData[index++] = 0x00;
        System.arraycopy(data, 0, sendData, index, len);
        index += len;

        byte frameType;
        // Payloads of more than 128 bytes switch to the long frame type; the wait is data.length
        // ms for inputs above 1000 bytes and 1000 ms otherwise.
        if (len > 128) {
            frameType = FrameData.FRAME_LONG;
        } else {
            frameType = FrameData.FRAME_NORMAL;
        }
        int ret = execCmd(1, frameType, (byte) 0xDD, Arrays.copyOf(sendData, index), outData, Math.max(len, 1000));
        if (ret < 0) {
            LogUtils.debug("desByWorkKey {}", ret);
            return null;
        }
        return Arrays.copyOfRange(outData, 1, outData.length);
    }

    /**
     * SM4 with the work key at wKeyIdx; it returns null for null data, when closed or on failure,
     * and otherwise returns data.length bytes. The isKd05 layout sends 0x97 for calcMode 1 and
     * 0x96 otherwise, the same leading codes calcByMasterKey and writeEncMasterKey use, but with
     * 0x01 instead of 0x00 in the second byte, and it checks the status byte. The other layout
     * sends a 0xDC long frame with the 0x26 prefix and skips a 5-byte reply header.
     */
    public byte[] sm4ByWorkKey(int wKeyIdx, byte[] data, int calcMode) {
        int index = 0;
        LogUtils.error("Enter sm4ByWorkKey");
        if (data == null) {
            LogUtils.debug("data null");
            return null;
        }
        if (isDeviceClosed()) {
            return null;
        }
        int len = data.length;
        // Both headers (7 bytes for isKd05, 8 for the other layout) fit in the 16 extra bytes; no
        // padding is added in either branch.
        byte[] sendData = new byte[len + 16];

        if (isKd05) {
            int ret;
            // 工作密钥算法
            if (calcMode == 1) {
                // 数据解密
                sendData[index++] = (byte) 0x97;
            } else {
                // 数据加密
                sendData[index++] = (byte) 0x96;
            }
            sendData[index++] = 0x01;
            // 工作密钥索引
            sendData[index++] = (byte) wKeyIdx;
            // 密钥算法
            sendData[index++] = (byte) 0x00;
            // 长度
            sendData[index++] = (byte) (len / 256);
            sendData[index++] = (byte) (len % 256);
            // 填充模式
            sendData[index++] = (byte) 0x00;
            //加密值
            System.arraycopy(data, 0, sendData, index, len);
            index += len;
            byte[] outData = new byte[len + 1];
            ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(sendData, index), outData, Math.max(len, 3000));
            LogUtils.debug(" execCmd = {}", ret);
            if ((ret > 0) && (outData[0] == 0)) {
                return Arrays.copyOfRange(outData, 1, outData.length);
            } else {
                LogUtils.error(" result = {}", outData[0]);
            }
            return null;
        } else {
            byte model = 0x00;
            // Only bit 0 is used; calcMode 1 sets it and any other value leaves the mode byte 0.
            if (calcMode == 1) {// decrypt
                model |= (0x01 << 0);
            }

            int ret;
            // One status byte, a 4-byte header and len result bytes; the copy from offset 5
            // returns exactly len bytes.
            byte[] outData = new byte[len + 4 + 1];

            // data
            sendData[index++] = (byte) 0x01;
            sendData[index++] = (byte) 0x11;
            sendData[index++] = (byte) 0x10;
            sendData[index++] = (byte) 0x26;

            sendData[index++] = model;
            sendData[index++] = (byte) wKeyIdx;
            sendData[index++] = (byte) 0x01;
            sendData[index++] = (byte) SM4_LEN;
            System.arraycopy(data, 0, sendData, index, len);
            index += len;

            ret = execCmd(1, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(sendData, index), outData, Math.max(len, 3000));
            LogUtils.debug("sm4ByWorkKey ret {}", ret);
            if (ret < 0) {
                return null;
            }
            return Arrays.copyOfRange(outData, 5, outData.length);
        }
    }

    /**
     * Builds a MAC on the host from two work-key encryptions. All blocks (8 bytes for algType 0,
     * else 16) are XORed together, and the result becomes uppercase hex text of 2*len ASCII bytes.
     * The first half of that text is encrypted, XORed with the second half and encrypted again,
     * and that result is hex-encoded and cut to len bytes. For DES an 8-byte XOR gives 16
     * characters, and the final 8 characters are returned. Returns null if any step fails.
     */
    private byte[] ecb(int keyIdx, int algType, byte[] data) {
        if (data == null) {
            return null;
        }
        byte tmp[] = null;
        byte tmpXor[] = null;
        int len;
        if (algType == 0) {
            len = SINGLE_DES_LEN;
        } else {
            len = SM4_LEN;
        }
        // Zero padding to whole blocks; empty input gives no blocks, so the XOR stays at its
        // initial zero bytes.
        byte[] srcData = new byte[((data.length + len - 1) / len) * len];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        tmpXor = new byte[len];
        for (int i = 0; i < srcData.length / len; i++) {
            // Each block is folded into tmpXor through ByteUtils.xor8; a null from it ends the
            // whole MAC with null.
            tmpXor = ByteUtils.xor8(tmpXor, Arrays.copyOfRange(srcData, i * len, i * len + len));
            if (tmpXor == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor result {}", ByteUtils.byteArray2HexString(tmpXor));
        byte[] asc = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpXor).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asc));
        if (algType == 1) {
            tmp = sm4ByWorkKey(keyIdx, Arrays.copyOfRange(asc, 0, len), 0);
        } else {
            // desKeyMode 0 sets neither key bit and calcMode 0 sets bit 7, so desByWorkKey sends
            // the mode byte 0x80.
            tmp = desByWorkKey(keyIdx, Arrays.copyOfRange(asc, 0, len), 0, 0);
        }
        if (tmp != null) {
            LogUtils.debug("first {} byte encrypt {}", len, ByteUtils.byteArray2HexString(tmp));
            tmpXor = ByteUtils.xor8(tmp, Arrays.copyOfRange(asc, len, len * 2));
            if (tmpXor == null) {
                return null;
            }
            LogUtils.debug("xor last {} byte {}", len, ByteUtils.byteArray2HexString(tmpXor));
            // Clears the first ciphertext before tmp is reassigned to the second encryption's
            // result.
            Arrays.fill(tmp, (byte) 0);
            if (algType == 1) {
                tmp = sm4ByWorkKey(keyIdx, tmpXor, 0);
            } else {
                tmp = desByWorkKey(keyIdx, tmpXor, 0, 0);
            }
        }
        if (tmp != null) {
            LogUtils.debug("last {} byte encrypt {}", len, ByteUtils.byteArray2HexString(tmp));
            asc = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asc));
            asc = Arrays.copyOfRange(asc, 0, len);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(asc));
            return asc;
        }
        return null;
    }

    /**
     * Returns null unless data is non-null, the device is open and the isKd05 layout is active.
     * macType 0 goes to the host-side ecb routine; macTypes 1 and 2 use a device-side 0xA6 command
     * and are refused for algType 1. Any other macType gives null. The result is the reply minus
     * its status byte, up to 15 bytes, or null when the status is not 0.
     */
    public byte[] calcMac(int keyIdx, byte[] randomData, byte[] data, int algType, int macType) {
        int index = 0;
        LogUtils.error("Enter calcMac");
        if (data == null || isDeviceClosed() || !isKd05) {
            LogUtils.debug("data null");
            return null;
        }

        if ((macType != 0) && (macType != 1) && (macType != 2)) {
            LogUtils.debug("Mac alg not support");
            return null;
        }

        if (((macType == 1) || (macType == 2)) && (algType == 1))
            return null;

        if (macType == 0) {
            // ecb mac algorithm
            return ecb(keyIdx, algType, data);
        }
        int align;
        if (algType == 0) {
            align = SINGLE_DES_LEN;
        } else {
            align = SM4_LEN;
        }

        // Padding uses 8 bytes for algType 0 and 16 for any other algType that reaches here; the
        // two-byte big-endian length counts the padded size.
        byte[] srcData = new byte[((data.length + align - 1) / align) * align];
        System.arraycopy(data, 0, srcData, 0, data.length);
        // The 6-byte header and the random bytes share the 16 extra bytes, so randomData may hold
        // at most 10 bytes.
        byte[] sendData = new byte[srcData.length + 0x10];
        byte[] outData = new byte[0x10];

        sendData[index++] = (byte) 0xa6;
        sendData[index++] = (byte) keyIdx;
        // macType 1 sends 0x00 and macType 2 sends 0x01.
        sendData[index++] = (byte) ((macType == 1) ? 0x00 : 0x01);
        sendData[index++] = (byte) (srcData.length / 256);
        sendData[index++] = (byte) (srcData.length % 256);
        if (randomData == null) {
            sendData[index++] = (byte) 0x00;
        } else {
            sendData[index++] = (byte) (randomData.length);
            System.arraycopy(randomData, 0, sendData, index, randomData.length);
            index += randomData.length;
        }
        System.arraycopy(srcData, 0, sendData, index, srcData.length);
        index += srcData.length;

        byte[] mac = null;
        int ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(sendData, index), outData, Math.max(srcData.length, 3000));
        LogUtils.debug(" execCmd = {}", ret);
        if ((ret > 0) && (outData[0] == 0)) {
            // Cut to the copied length: a 9-byte reply, for example, yields the 8 bytes after the
            // status.
            mac = Arrays.copyOfRange(outData, 1, Math.min(outData.length, ret));
        } else {
            LogUtils.error(" result = {}", outData[0]);
        }
        return mac;
    }

    /**
     * Fills the caller's array with random bytes from the device and returns 0, or -2 for a null
     * array, -1 when closed, -1 on failure and -1 on the non-isKd05 layout, which sends nothing.
     * The request is 0xA7 followed by the wanted length in two big-endian bytes; 8 bytes, for
     * example, gives 0xA7, 0x00, 0x08.
     */
    public int getRandom(byte[] random) {
        LogUtils.error("Enter getRandom");
        if (random == null) {
            LogUtils.debug("rand null");
            return -2;
        }
        if (isDeviceClosed()) {
            return -1;
        }
        int len = random.length;
        byte[] sendData = new byte[3];
        byte[] outData = new byte[len + 1];

        if (isKd05) {
            sendData[0] = (byte) 0xA7;
            sendData[1] = (byte) (len / 256);
            sendData[2] = (byte) (len % 256);

            int ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDD, sendData, outData, 3000);
            LogUtils.debug(" execCmd = {}", ret);
            if ((ret > 0) && (outData[0] == 0)) {
                // outData is the status byte plus random.length bytes, so exactly random.length
                // bytes are copied after the status.
                System.arraycopy(outData, 1, random, 0, outData.length - 1);
                return 0;
            } else {
                LogUtils.error(" result = {}", outData[0]);
                return -1;
            }
        }
        return -1;
    }

    public int lcdDisplay(int nLine, int startCol, boolean screenFlag, byte[] disPlayData) {
        int index = 0;
        byte[] data = new byte[128];
        byte[] outData = new byte[128];
        LogUtils.error("Enter lcdDisplay");
        if (isDeviceClosed()) {
            return -1;
        }

        if ((nLine < 1) || disPlayData == null) {
            return -2;
        }
        // cmd id
        data[index++] = (byte) 0xA0;
        // line idx
        data[index++] = (byte) (nLine - 1);
        // column
        data[index++] = (byte) (startCol);
        // flag
        data[index++] = (byte) 0x00;
        // backlight on/off
        if (screenFlag) {
            data[index++] = 1;
        } else {
            data[index++] = 0;
        }
        // plain text
        System.arraycopy(disPlayData, 0, data, index, disPlayData.length);
        index += disPlayData.length;

        // A zero byte ends the text.
        data[index++] = 0x00;
        int ret = execCmd(1, FrameData.FRAME_NORMAL, (byte) 0xDB, Arrays.copyOf(data, index), outData, 1000);
        LogUtils.debug("lcdDisplay {}", ret);
        if (ret < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Starts PIN entry and returns at once: 0 means the request thread started; -1 means closed
     * and -2 means bad parameters. The PIN result arrives later through frameListener. A PAN
     * longer than 12 characters gives its 12 hex digits before the last character, packed into
     * bytes 2 to 7 of an 8-byte block. A 19-digit PAN "1234567890123456789", for example, gives
     * "789012345678". The isKd05 layout with SM4 sends a 0xA5 request; every other case sends
     * 0xE9.
     */
    public int inputPin(int wKeyIdx, int pinAlgType, int minLen, int maxLen, String panEnc, int timeOut, OnFrameListener frameListener) {
        byte[] panBlock = new byte[8];
        byte[] data = new byte[128];

        if (isDeviceClosed())
            return -1;

        if (null != panEnc && panEnc.length() > 12) {
            LogUtils.error("pan len = {}", panEnc.length());
            System.arraycopy(ByteUtils.hexString2ByteArray(panEnc.substring(panEnc.length() - 13, panEnc.length() - 1)), 0, panBlock, 2, 6);
        }

        // Wraps the caller's listener. On the non-isKd05 layout a successful reply first triggers
        // cancel, which sends control 0x8C and calls removeAllObserver. For isKd05 SM4, a non-zero
        // first byte turns the code into -1 while any bytes after the first two are still passed
        // on. Otherwise PIN data is passed only when the first byte is 0x01, without that byte; in
        // every other case the listener gets null data.
        OnFrameListener mOnFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                byte[] PINdata = null;
                LogUtils.error("retCode = {}", retCode);
                if (!isKd05 && (retCode == 0)) {
                    cancel();
                }
                // response ok data
                if (retCode == 0) {
                    // kd05 sm4 response: status byte first, pin block starts at byte 2
                    if (isKd05 && (pinAlgType == 1)) {
                        if (data[0] != 0) {
                            retCode = -1;
                        }
                        if (data.length > 2) {
                            PINdata = Arrays.copyOfRange(data, 2, data.length);
                        }
                    } else {
                        if (data[0] == 0x01) {
                            // remove result 1 byte and response zone
                            PINdata = Arrays.copyOfRange(data, 1, data.length);
                        }
                    }
                }
                frameListener.onCommResult(retCode, PINdata);
            }
        };

        LogUtils.error("Enter inputPin");
        // PIN length limits must satisfy 4 <= minLen <= maxLen <= 12; timeOut is in seconds and is
        // multiplied by 1000 for the wait.
        if ((minLen > maxLen) || (minLen < 4) || (maxLen > 12) || (timeOut < 0) || (frameListener == null)) {
            LogUtils.error("param error");
            return -2;
        }
        Arrays.fill(data, (byte) 0);
        // pin alg 0:des 1:sm4
        int index = 0;
        // isKd05 SM4 payload: 0xA5, 0x03, 0x00, key index, min and max length, timeout as one
        // byte, 0x01, 0x01, then the PAN length and the PAN characters as raw bytes instead of the
        // packed block.
        if (isKd05 && (pinAlgType == 1)) {
            // cmd id
            data[index++] = (byte) 0xa5;
            data[index++] = (byte) 0x03;
            // 填充模式
            data[index++] = (byte) 0x00;

            // key idx
            data[index++] = (byte) wKeyIdx;
            // pin len min , max
            data[index++] = (byte) minLen;
            data[index++] = (byte) maxLen;
            // Time
            data[index++] = (byte) timeOut;
            data[index++] = (byte) 0x01;
            // zone
            data[index++] = (byte) 0x01;

            if (panEnc == null) {
                data[index++] = (byte) 0;
            } else {
                data[index++] = (byte) panEnc.length();
                System.arraycopy(panEnc.getBytes(), 0, data, index, panEnc.length());
                index += panEnc.length();
            }

            FrameData sendFrame = initFrameData(FrameData.FRAME_NORMAL, (byte) 0xDD, Arrays.copyOf(data, index));
            int ret = execCmd(sendFrame, timeOut * 1000, mOnFrameListener);
            LogUtils.debug("inputPin {}", ret);
            return ret;
        } else {
            // Used for every case except isKd05 with SM4, so DES entry on the isKd05 layout also
            // uses this 0xE9 layout.
            data[index++] = (byte) wKeyIdx;
            // sm4 mode
            if (pinAlgType == 1) {
                LogUtils.debug("Alg SM4 pin");
                // panblock:16
                data[index++] = (byte) 0x04;
                if (null != panEnc && panEnc.length() > 12) {
                    System.arraycopy(ByteUtils.hexString2ByteArray(panEnc.substring(panEnc.length() - 13, panEnc.length() - 1)), 0, panBlock, 2, 6);
                }
                // pan block goes into the second 8 bytes
                System.arraycopy(panBlock, 0, data, index + SINGLE_DES_LEN, 8);
                index += SINGLE_DES_LEN;
                index += SINGLE_DES_LEN;
                data[index++] = (byte) 0x01;
                data[index++] = (byte) minLen;
                data[index++] = (byte) maxLen;
            } else {
                // panblock:8
                data[index++] = (byte) 0x00;
                System.arraycopy(panBlock, 0, data, index, 8);
                index += SINGLE_DES_LEN;
                data[index++] = (byte) 0x01;
                data[index++] = (byte) minLen;
                data[index++] = (byte) maxLen;
            }

            FrameData sendFrame = initFrameData(FrameData.FRAME_NORMAL, (byte) 0xE9, Arrays.copyOf(data, index));
            int ret = execCmd(sendFrame, timeOut * 1000, mOnFrameListener);
            LogUtils.debug("inputPin {}", ret);
            return ret;
        }
    }

    /**
     * RSA variant of PIN entry; the PIN result arrives through frameListener, and success in the
     * reply is marked by a first byte of 0x01. Returns -1 when closed, -2 for a null or oversized
     * key or bad limits, and otherwise 0 once the request thread starts. The 0xE9 long frame
     * carries 0x00, 0x05, the 8-byte PAN block, 0x01, the limits, a 2-byte key length, the key and
     * 4 exponent bytes. With this 17-byte framing, the key must fit the 1024-byte buffer, so 1007
     * bytes at most.
     */
    public int inputPinRsa(byte[] rsaPubKey, int exp, int minLen, int maxLen, String pan, int timeOut, OnFrameListener frameListener) {
        byte[] panBlock = new byte[8];
        byte[] data = new byte[1024];

        if (isDeviceClosed()) {
            return -1;
        }

        // 公钥长度
        if ((rsaPubKey == null) || rsaPubKey.length > 0xffff) {
            LogUtils.error("pkModule param err");
            return -2;
        }

        if (null != pan && pan.length() > 12) {
            LogUtils.error("pan len = {}", pan.length());
            System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 13, pan.length() - 1)), 0, panBlock, 2, 6);
        }

        OnFrameListener mOnFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int retCode, byte[] data) {
                byte[] PINdata = null;
                LogUtils.error("retCode = {}", retCode);
                if (!isKd05 && (retCode == 0)) {
                    cancel();
                }
                // response ok data
                if ((retCode == 0) && (data[0] == 0x01)) {
                    PINdata = Arrays.copyOfRange(data, 1, data.length);
                }
                frameListener.onCommResult(retCode, PINdata);
            }
        };

        LogUtils.error("Enter inputPinRsa");
        if ((minLen > maxLen) || (minLen < 4) || (maxLen > 12) || (timeOut < 0) || (frameListener == null)) {
            LogUtils.error("param error");
            return -2;
        }
        Arrays.fill(data, (byte) 0);
        int index = 0;

        data[index++] = (byte) 0x00;
        data[index++] = (byte) 0x05;
        // panblock:8
        System.arraycopy(panBlock, 0, data, index, 8);
        index += SINGLE_DES_LEN;
        data[index++] = (byte) 0x01;
        data[index++] = (byte) minLen;
        data[index++] = (byte) maxLen;

        // ModuleLen
        System.arraycopy(ByteUtils.intToBytes2(rsaPubKey.length), 2, data, index, 2);
        index += 2;
        //public key
        System.arraycopy(rsaPubKey, 0, data, index, rsaPubKey.length);
        index += rsaPubKey.length;
        //PublicExponet
        System.arraycopy(ByteUtils.intToBytes2(exp), 0, data, index, 4);
        index += 4;
        FrameData sendFrame = initFrameData(FrameData.FRAME_LONG, (byte) 0xE9, Arrays.copyOf(data, index));
        int ret = execCmd(sendFrame, timeOut * 1000, mOnFrameListener);
        LogUtils.debug("inputPin {}", ret);
        return ret;
    }

    /**
     * Sends control frame 0x8C, waits at most 20 ms for an answer and then calls removeAllObserver
     * on the subject, whatever the reply was. Nothing is sent when the device is closed. The
     * inputPin and inputPinRsa wrappers call it after a successful reply on the non-isKd05 layout.
     */
    public void cancel() {
        byte[] outData = new byte[16];
        if (isDeviceClosed()) {
            return;
        }
        LogUtils.error("Enter cancel");
        int ret = execCmd(0, FrameData.FRAME_CONTROL, (byte) 0x8C, null, outData, 20);
        LogUtils.debug("cancel ret = {}", ret);
        mSubject.removeAllObserver();
    }

    //返回值：执行结果
    private int execCmd(int receiveType, byte frameType, byte cmdId, byte[] data, byte[] outData, int timeOut) {
        boolean answered;
        String strCmd;
        CountDownLatch countDownLatch;
        ZeroOneObserver mObserver;
        // The reply is stored under the sent command's key, not the reply's own cmd1, so
        // concurrent calls with the same cmdId share one map slot.
        strCmd = ByteUtils.byte2BinaryString(cmdId);
        countDownLatch = new CountDownLatch(1);
        LogUtils.error("timeOut = {}", timeOut);
        mObserver = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData msg) {
                // With receiveType 1 a 0x20 frame is ignored and the call waits for a later frame;
                // with receiveType 0 it completes the call. Every other cmd1 completes the call.
                if (msg.cmd1 == 0x20) {
                    if (receiveType == 0) {
                        setRespFrame(strCmd, msg);
                        countDownLatch.countDown();
                    }
                } else if (msg.cmd1 == 0x2F) {
                    LogUtils.error("response Data error");
                    setRespFrame(strCmd, msg);
                    countDownLatch.countDown();
                } else if (msg.cmd1 == (byte) 0xF4) {
                    setRespFrame(strCmd, msg);
                    LogUtils.error("cmd exec ok");
                    countDownLatch.countDown();
                } else if (msg.cmd1 == (byte) 0xF3) {
                    LogUtils.error("cmd exec error");
                    setRespFrame(strCmd, msg);
                    countDownLatch.countDown();
                } else {
                    setRespFrame(strCmd, msg);
                    countDownLatch.countDown();
                }
            }
        };
        // send data
        FrameData sendFrame = initFrameData(frameType, cmdId, data);

        // The observer is registered before sending so that a reply arriving at once is not
        // missed.
        mSubject.registerObserver(mObserver);
        int ret = mObserver.sendData(sendFrame);
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(mObserver);
            return -1;
        }

        answered = false;
        try {
            answered = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Removing the observer before reading means no later frame can overwrite the slot;
        // getRespFrame then clears the slot so a stale reply cannot answer the next command with
        // this id.
        mSubject.removeObserver(mObserver);
        FrameData response = getRespFrame(strCmd);

        if (answered && (response != null)) {
            if ((response.cmd1 == (byte) 0xF3) || (response.cmd1 == 0x2F)) {
                return -1;
            } else {
                if ((response.data != null) && (outData != null)) {
                    int copyLen = Math.min(response.data.length, outData.length);
                    System.arraycopy(response.data, 0, outData, 0, copyLen);
                    return copyLen;
                }
            }
        } else {
            LogUtils.debug("time out");
            return -3;
        }
        return 0;
    }

    /**
     * Returns -2 for a null frame or listener and otherwise 0 right after starting a thread, so
     * every outcome is reported through the listener. A send failure or a 0x2F or 0xE4 reply gives
     * -1, and 0x8C or 0xBC gives -6. 0xE5 and any other cmd1 except 0x20 give 0 with the frame's
     * data. A 0x20 frame is only logged and waiting continues; a timeout or interrupt gives -3.
     */
    private int execCmd(FrameData sendFrame, int timeOut, OnFrameListener frameListener) {
        if ((sendFrame == null) || (frameListener == null)) {
            return -2;
        }

        Thread waitResponse = new Thread("receive thread") {
            int ret;
            boolean answered = false;
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            @Override
            public void run() {
                super.run();
                ZeroOneObserver mObserver = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData msg) {
                        LogUtils.debug(String.format(Locale.US, "notifyMessage cmd = %02X", msg.cmd1));
                        // response ok
                        if (msg.cmd1 == 0x20) {
                            LogUtils.debug("notifyMessage Ok data");
                            // response error
                        } else if ((msg.cmd1 == 0x2F) || (msg.cmd1 == (byte) 0xe4)) {
                            LogUtils.error("response Data error");
                            frameListener.onCommResult(-1, null);
                            countDownLatch.countDown();
                        } else if ((msg.cmd1 == (byte) 0x8C) || (msg.cmd1 == (byte) 0xbc)) {
                            LogUtils.error("response cancel");
                            frameListener.onCommResult(-6, null);
                            countDownLatch.countDown();
                        } else if (msg.cmd1 == (byte) 0xe5) {
                            LogUtils.error("response CMD_PIN_INPUT_OK");
                            frameListener.onCommResult(0, msg.data);
                            countDownLatch.countDown();
                        } else {
                            frameListener.onCommResult(0, msg.data);
                            countDownLatch.countDown();
                        }
                    }
                };
                mSubject.registerObserver(mObserver);
                ret = mObserver.sendData(sendFrame);
                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    mSubject.removeObserver(mObserver);
                    frameListener.onCommResult(-1, null);
                    return;
                }
                LogUtils.debug("execCmd | registerObserver ret = {}", ret);

                // wait for the response until timeOut
                answered = false;
                try {
                    answered = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.debug("execCmd | removeObserver");
                mSubject.removeObserver(mObserver);
                if (!answered) {
                    frameListener.onCommResult(-3, null);
                }
            }
        };
        // The waiting thread is started at maximum priority.
        waitResponse.setPriority(Thread.MAX_PRIORITY);
        waitResponse.start();
        return 0;
    }

    @Override
    public void close() {
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }
        mUsbCdc = null;
        mCommInterface = null;
        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
        mSubject = null;
        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed() {
        if ((mCommInterface == null) || (mSubject == null)) {
            LogUtils.debug("Device is closed!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every frame gets header 1 and end 3; frameId carries the frame type, and the payload array
     * is stored as given, not copied.
     */
    private FrameData initFrameData(byte frameType, byte cmdId, byte[] data) {
        FrameData sendFrame = new FrameData();
        sendFrame.header = 1;
        sendFrame.end = 3;
        sendFrame.cmd1 = cmdId;
        sendFrame.frameId = frameType;
        sendFrame.data = data;
        return sendFrame;
    }

    /**
     * A one-shot read: a found frame is replaced by null in the map, so a second read for the same
     * command returns null.
     */
    private FrameData getRespFrame(String cmd1) {
        FrameData respFrame = mRespList.get(cmd1);
        if (respFrame != null) {
            mRespList.put(cmd1, null);
        }

        return respFrame;
    }

    /**
     * Overwrites any earlier entry, so when several frames arrive before the read, the last one is
     * what execCmd sees.
     */
    private void setRespFrame(String cmd1, FrameData dataFrame) {
        mRespList.put(cmd1, dataFrame);
    }

}
