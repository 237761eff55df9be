/*
 * Receives one master key over a serial port and injects it into the device's inner key store.
 * byCom opens the port and polls it every 50 ms, appending each chunk to a buffer that
 * parseProtocal scans for a complete frame, filling one ValueInfo reused for the whole session. A
 * 0x12/0xEE request frame is acknowledged and may turn on decryption of the key data. The first
 * usable 0x12/0xFB key frame is injected, recorded through DBUtils and answered with an
 * acknowledge or failure frame, which ends the session. cancel() may be called from another thread
 * while byCom waits.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.Des;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 导入密钥和平台通信，目前完成了串口方式
 */
class ImportMkey {
    /**
     * Result codes returned by byCom; a nonzero status from the key store call is reported as
     * FAIL.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int TIMEOUT = -2;
    public static final int CANCEL = -3;

    /**
     * On the new key interface, selects algorithm code 0x03 instead of 0x01 for 16-byte keys.
     */
    private boolean mIsSM = false;
    /**
     * Volatile so that a cancel() from another thread is seen on the loop's next pass; byCom
     * clears it on entry, so a cancel made before a session starts does not abort it.
     */
    private volatile boolean mIsCancel = false;

    /**
     * 构造函数 默认构造函数
     */
    ImportMkey() {
    }

    /**
     * 构造函数
     * @param isSM 是否国密
     */
    ImportMkey(boolean isSM) {
        mIsSM = isSM;
    }

    /**
     * 取消接口
     */
    void cancel() {
        mIsCancel = true;
    }

    /**
     * 串口接收
     * @param portNo 串口号
     * @param timeout 超时时间
     * @return 错误码 0 成功，其他 失败
     */
    int byCom(int portNo, int timeout) {
        mIsCancel = false;
        long timeStart;
        int len;
        // Holds received bytes across reads until parseProtocal finds a whole frame; it stays in
        // write mode between reads.
        ByteBuffer recData = ByteBuffer.allocate(128);
        byte[] recBuf = new byte[64];
        boolean isCrypt = false;
        ValueInfo info = new ValueInfo();
        DBUtils dbUtils = new DBUtils();
        StrComAttr comattr = new StrComAttr();
        int keyLength;
        byte[] tmpKey;
        int index, keyRealIdex;

        // Key passed to Des.des_decrypt for the key data when the request frame marked the session
        // as encrypted.
        byte[] dect_key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // Port settings are 38400 baud, 8 data bits, 1 stop bit and parity setting 0.
        comattr.setBaud(38400);
        comattr.setParity(0);
        comattr.setDatabits(8);
        comattr.setStopbits(1);

        // Closing first makes the open apply these settings even if the port was left open; the
        // open result is only logged and the loop runs regardless.
        Ddi.ddi_com_close(portNo);
        int ret = Ddi.ddi_com_open(portNo, comattr);
        LogUtils.debug("ddi_com_open {} {}", portNo, ret);
        timeStart = System.currentTimeMillis();

        while(true) {
            try {
                //轮询间隔
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and treats the interruption as a cancel.
                Thread.currentThread().interrupt();
                ret = CANCEL;
                break;
            }
            //超时处理
            if (timeout > 0 && System.currentTimeMillis() > timeStart + timeout * 1000) {
                ret = TIMEOUT;
                break;
            }

            if (mIsCancel) {
                ret = CANCEL;
                break;
            }

            //读数据
            len = Ddi.ddi_com_read(portNo, recBuf, recBuf.length);
            // A read result of -1 means no data yet and polling continues; 0 or any other negative
            // value ends the session with FAIL.
            if (len == -1) {
                continue;
            } else if (len <= 0) {
                ret = FAIL;
                break;
            }
            LogUtils.debug("read {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recBuf, 0, len)));
            //如果缓存区满，则清空
            if (recData.capacity() < recData.position() + len) {
                recData.clear();
            }
            recData.put(Arrays.copyOfRange(recBuf, 0, len));
            //解析命令帧
            if (parseProtocal(recData, info) == 0) {
                continue;
            }
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(info.getData()));
            //处理密钥注入请求
            if (info.getFrameId() == (byte) 0x12 && info.getCmd() == (byte) 0xEE) {
                // A first data byte of 0x03 marks later key frames as encrypted; the flag stays
                // set for the rest of the session.
                if (info.getData() != null && info.getData().length > 0 && info.getData()[0] == 0x03) {
                    isCrypt = true;
                }
                //回复确认包
                sendResponse(portNo, (byte) 0x13, (byte) 0x20, null);
                continue;
            }
            //密钥存储包
            if (info.getFrameId() == (byte) 0x12 && info.getCmd() == (byte) 0xFB) {
                // An empty key frame is ignored and the session keeps waiting.
                if (info.getData() == null || info.getData().length == 0) {
                    continue;
                }
                //密钥索引
                keyRealIdex = info.getData()[0] & 0x0FF;
                index = keyRealIdex;
                keyLength = PinPadUtils.KEY_LENGTH_SINGLE;
                //如果索引大于等于102，则索引为原索引减去102
                if (keyRealIdex >= PinPadUtils.MKEY_INDEX_DOUBLE_HEAD) {
                    // Indexes at or above MKEY_INDEX_DOUBLE_HEAD are double-length keys, so the
                    // logical index is the raw index minus that constant.
                    index -= PinPadUtils.MKEY_INDEX_DOUBLE_HEAD;
                    keyLength = PinPadUtils.KEY_LENGTH_DOUBLE;
                }
                LogUtils.debug("keyidex {},{}", index, keyRealIdex);
                //如果密钥需要解密，进行Des解密
                if (isCrypt) {
                    tmpKey = Des.des_decrypt(dect_key, Arrays.copyOfRange(info.getData(), 1, info.getData().length));
                } else {
                    tmpKey = Arrays.copyOfRange(info.getData(), 1, info.getData().length);
                }
                LogUtils.debug("key len {}", tmpKey.length);
                // Device slot for the legacy injection path; on the new interface it is replaced
                // by the logical index, so the database records whichever slot was written.
                keyRealIdex = PinPadUtils.getRealIndex(PinPadUtils.KEY_TYPE_MKEY, keyLength, index);
                Ddi.ddi_innerkey_open();
                LogUtils.debug("loadPlainMKey mKeyIdex {} mKeyRealIdx {}", index, keyRealIdex);
                if (PinPadUtils.isSupportNewInterface()) {
                    LogUtils.debug("supportNewInterface keyidx {}", index);
                    byte keyAlgEnum;
                    // Algorithm code from key length: 8 bytes gives 0x00, 16 bytes gives 0x03 in
                    // SM mode or 0x01 otherwise, and any other length gives 0x02.
                    if (tmpKey.length == 8) {
                        keyAlgEnum = 0x00;
                    } else if (tmpKey.length == 16) {
                        if (mIsSM) {
                            keyAlgEnum = 0x03;
                        } else {
                            keyAlgEnum = 0x01;
                        }
                    } else {
                        keyAlgEnum = 0x02;
                    }

                    keyRealIdex = index;
                    ret = Ddi.ddi_innerkey_update_mk(
                            keyAlgEnum,
                            index,
                            tmpKey, tmpKey.length);
                } else {
                    ret = Ddi.ddi_innerkey_inject(0, keyRealIdex, tmpKey);
                }
                // The key store is closed whatever the result, before the database entry and the
                // reply.
                Ddi.ddi_innerkey_close();
                //保存索引
                if (ret == 0) {
                    // Records the logical index, the slot used and 0 so the stored key can be
                    // found later.
                    dbUtils.addKey(new KeyBean(index, keyRealIdex, 0));
                    ret = SUCCESS;
                    //回复确认包
                    sendResponse(portNo, (byte) 0x13, (byte) 0x20, null);
                } else {
                    ret = FAIL;
                    //回复失败包
                    sendResponse(portNo, (byte) 0x13, (byte) 0x2F, null);
                }
                // The session ends after the first non-empty key frame, whether injection
                // succeeded or not.
                break;
            }
        }
        // Every break leads here, so the port and the database connection are closed on each of
        // those exits.
        Ddi.ddi_com_close(portNo);
        dbUtils.close();
        return ret;
    }

    /**
     * 解析串口数据帧
     * @param data 数据字节Buffer
     * @param protocal 数据解析结构
     * @return 解析结果，0失败，其他成功
     */
    private int parseProtocal(ByteBuffer data, ValueInfo protocal) {
        byte tmp;
        // protocalStep walks the frame: 0 start byte 0x01, 1 frame id, 2 command, 3 length, 4
        // data, 5 end byte 0x03, 6 checksum.
        int protocalStep = 0, lenCount = 0, rxLen = 0;
        byte[] rxData = null;
        if (protocal == null) {
            return 0;
        }
        // Switches to read mode from the buffer start, so a partial frame from an earlier read is
        // parsed again from its first byte.
        data.flip();
        while(data.hasRemaining()) {
            tmp = data.get();
            switch (protocalStep) {
                case 0:
                    if (tmp == 0x01) {
                        protocal.setSoh(tmp);
                        protocalStep++;
                    } else {
                        LogUtils.debug("丢弃数据 {},step {}", Integer.toHexString(tmp & 0x0FF), protocalStep);
                        // compact drops the bytes read so far, including this one, and flip
                        // returns to read mode at the next byte, so junk before a start byte is
                        // discarded for good.
                        data.compact();
                        data.flip();
                    }
                    break;
                case 1:
                    // Repeated 0x01 bytes are accepted while waiting for the frame id, which fits
                    // the four start bytes that sendResponse writes.
                    if (tmp == 0x01) {
                        //重复的起始字节，跳过
                    } else if (tmp == 0x12 || tmp == 0x13 || tmp == 0x15) {
                        protocal.setFrameId(tmp);
                        protocalStep++;
                    } else {
                        LogUtils.debug("丢弃数据 {},step {}", Integer.toHexString(tmp & 0x0FF), protocalStep);
                        data.compact();
                        data.flip();
                    }
                    break;
                case 2:
                    protocal.setCmd(tmp);
                    // Frames with id 0x13 carry no length, data or end byte, so parsing jumps
                    // straight to the checksum.
                    if (protocal.getFrameId() == (byte) 0x13) {
                        protocalStep = 6;
                    } else {
                        rxLen = 0;
                        lenCount = 0;
                        protocalStep++;
                    }
                    break;
                case 3:
                    if (protocal.getFrameId() == (byte) 0x15) {
                        // Id 0x15 frames have a two-byte big-endian length, e.g. bytes 0x01 0x02
                        // give rxLen 258; other ids use one byte.
                        rxLen = rxLen << 8 | (tmp & 0x0FF);
                        lenCount++;
                        if (lenCount < 2) {
                            break;
                        }
                    } else {
                        rxLen = tmp & 0x0FF;
                    }
                    rxData = new byte[rxLen];
                    lenCount = 0;
                    // A zero length skips the data step and goes straight to the end byte.
                    if (rxLen == 0) {
                        protocal.setData(rxData);
                        protocalStep += 2;
                    } else {
                        protocalStep++;
                    }
                    break;
                case 4:
                    rxData[lenCount] = tmp;
                    lenCount++;
                    if (lenCount >= rxLen) {
                        protocalStep++;
                        lenCount = 0;
                        protocal.setData(rxData);
                    }
                    break;
                case 5:
                    if (tmp == 0x03) {
                        protocal.setEoh(tmp);
                        protocalStep++;
                    } else {
                        // A wrong end byte drops the consumed bytes and restarts the search for a
                        // start byte.
                        protocalStep = 0;
                        data.compact();
                        data.flip();
                    }
                    break;
                case 6:
                    // On a matching checksum the whole buffer is cleared, so bytes received after
                    // the frame in the same buffer are discarded with it.
                    if (protocal.getSum() == tmp) {
                        data.clear();
                        LogUtils.debug("命令解析成功");
                        return 1;
                    } else {
                        LogUtils.debug("命令解析失败");
                        protocalStep = 0;
                        data.compact();
                        data.flip();
                    }
                    default:
                        break;
            }
        }
        // Returns to write mode with the position just past the kept bytes, so the next put
        // appends to them.
        data.limit(data.capacity());
        return 0;
    }

    /**
     * 发送响应
     * @param portNo 串口号
     * @param frameId 帧标识
     * @param resp 响应命令
     * @param data 数据
     * @return 发送结果
     */
    private int sendResponse(int portNo, byte frameId, byte resp, byte[] data) {
        // Reply layout is four 0x01 start bytes, frame id, response code, an optional length byte
        // and data, then a one-byte checksum.
        byte[] sendData = new byte[128];
        int sendLen = 4;
        byte sum = 0;
        Arrays.fill(sendData, 0, 4, (byte) 0x01);
        sendData[sendLen++] = frameId;
        sendData[sendLen++] = resp;
        if (data != null) {
            sendData[sendLen++] = (byte) data.length;
            System.arraycopy(data, 0, sendData, sendLen, data.length);
            sendLen += data.length;
        }
        // Summing from index 3 counts only the last start byte, matching getSum; e.g. id 0x13 with
        // code 0x20 and no data gives 0x01+0x13+0x20 = 0x34, and the 7 bytes 01 01 01 01 13 20 34
        // are written.
        for (int i = 3; i < sendLen; i++) {
            sum += sendData[i];
        }
        sendData[sendLen++] = sum;
        LogUtils.debug("send {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(sendData, 0, sendLen)));
        return Ddi.ddi_com_write(portNo, sendData, sendLen);
    }

    /**
     * 数据帧解析结构
     */
    private class ValueInfo {
        /**
         * One instance is reused for every frame of a session, so fields keep values set by
         * earlier frames until overwritten.
         */
        private byte soh = 0x00;
        private byte frameId;
        private byte cmd;
        private byte[] data;
        private byte eoh = 0x00;

        public byte getEoh() {
            return eoh;
        }

        public void setEoh(byte eoh) {
            this.eoh = eoh;
        }

        public byte getSoh() {
            return soh;
        }

        public void setSoh(byte soh) {
            this.soh = soh;
        }

        public byte getFrameId() {
            return frameId;
        }

        public void setFrameId(byte frameId) {
            this.frameId = frameId;
        }

        public byte getCmd() {
            return cmd;
        }

        public void setCmd(byte cmd) {
            this.cmd = cmd;
        }

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        /**
         * Byte sum wrapping modulo 256 over soh, frameId, cmd, the data length byte and data when
         * data is set, and eoh, compared against the frame's last byte.
         */
        public byte getSum() {
            byte sum = 0x00;
            sum += (soh & 0x0FF);
            sum += (frameId & 0x0FF);
            sum += (cmd & 0x0FF);
            if (data != null) {
                sum += (data.length & 0x0FF);
                for (byte b : data) {
                    sum += (b & 0x0FF);
                }
            }
            sum += (eoh & 0x0FF);
            return sum;
        }
    }
}
