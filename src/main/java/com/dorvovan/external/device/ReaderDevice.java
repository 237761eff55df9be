/*
 * Drives a card and scanner reader over a CommInterface link by building command frames and
 * waiting for the matching reply frames. Device-level calls such as powerOn, exchangeApdu,
 * controlLed and beeper use the blocking execCmd, which sends one frame, waits on a latch for an
 * observer callback, and then reads the reply from a cache keyed by command byte. The scan and
 * certificate calls use the second execCmd, which returns at once and reports through an
 * OnFrameListener from a background thread. Either open method must succeed before any command
 * runs, because isDeviceClosed needs both mCommInterface and mSubject. cancel wakes pending
 * background waits, and close clears all link state.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Used as a process-wide singleton, so the link, subject and reply cache are shared by every
 * caller.
 */
public class ReaderDevice implements Device {
    private static ReaderDevice instance = new ReaderDevice();

    /**
     * The key is ByteUtils.byte2BinaryString of the command byte, so two concurrent commands with
     * the same byte share one slot.
     */
    private Map<String, FrameData> mRespList = new HashMap<>();// 应答数据缓存
    private CommInterface mCommInterface;
    private CommInterface mUsbCdc = null;
    private Context mContext;
    private ZeroOneSubject mSubject;
    private int mPid = 0xB601;
    private int mVid = 0x294A;

    // 标记是否处于扫描过程中
    private volatile boolean isScanning = false;

    // 退出监听，使得在非外部对象的延时启动的线程得以快速退出
    private Set<CountDownLatch> countSet = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The instance is created eagerly when the class loads, so this never returns null.
     */
    public static ReaderDevice getInstance() {
        return instance;
    }

    /**
     * Takes effect only when open(Context) next has to create mUsbCdc, which means before the
     * first open or after close.
     */
    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }

    private ReaderDevice() {
    }

    /**
     * Returns 0 without reopening when a USB link already exists, -1 when DeviceHelper finds no
     * matching device, and otherwise the result of open(CommInterface).
     */
    public int open(Context context) {
        mContext = context;

        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, mVid, mPid);
            if (mUsbCdc != null) {
                int ret = open(mUsbCdc);
                // Dropping the failed link lets the next call search for the device again instead
                // of returning 0 for a link that never opened.
                if (ret != 0) {
                    mUsbCdc = null;
                }
                return ret;
            } else {
                return -1;
            }

        } else {
            return 0;
        }
    }

    /**
     * Returns -2 for a null interface and passes any nonzero commOpen result through unchanged;
     * only on success does it replace the subject and empty the reply cache.
     */
    @Override
    public int open(CommInterface commInterface) {
        int ret;

        if (null == commInterface) {
            LogUtils.debug("commInterface null");
            return -2;
        }

        mCommInterface = commInterface;

        // Closing first means reopening an already open interface starts from a known state.
        mCommInterface.commClose();
        ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }

        // Replies cached by an earlier session would otherwise be read as answers to new commands.
        mRespList.clear();
        mSubject = new ZeroOneSubject(mCommInterface);
        mSubject.setDelayTimer(5, 5);

        return ret;
    }

    /**
     * Returns a copy of the reply bytes, trimmed to the length execCmd reports and at most 128, or
     * null when the device is closed or the command fails or times out.
     */
    public byte[] powerOn(int timeout, boolean isVoice, boolean isOpenLight) {
        final byte CMD2 = (byte) 0xDB;
        byte[] sendData = new byte[3];
        byte[] outData = new byte[128];
        int ret;

        if (isDeviceClosed()) {
            return null;
        }

        sendData[0] = 0x40;
        sendData[1] = 0x03;

        // b starts at 0, so the AND branches leave it unchanged; with both flags set the byte is
        // 0x04 | 0x01 = 0x05.
        byte b = 0;
        b = (byte) (isVoice ? (b | 0x04) : (b & 0xfb));
        b = (byte) (isOpenLight ? (b | 0x01) : (b & 0xfe));
        sendData[2] = b;

        LogUtils.error("Enter powerOn");
        // Receive type 3 means a cmd1 0x20 frame does not end the wait; only the other branches of
        // the observer complete it.
        ret = execCmd(3, FrameData.FRAME_NORMAL, CMD2, sendData, outData, timeout);
        LogUtils.debug("powerOn ret = {}", ret);
        if (ret < 0) {
            return null;
        }

        return Arrays.copyOf(outData, ret);
    }

    /**
     * Any negative execCmd result becomes -1, so callers cannot tell a timeout from a rejected
     * command.
     */
    public int powerOff() {
        final byte CMD2 = (byte) 0xDB;
        byte[] sendData = new byte[1];
        byte[] outData = new byte[128];

        LogUtils.error("Enter powerOff");
        if (isDeviceClosed()) {
            return -1;
        }

        sendData[0] = (byte) 0x43;

        int ret = execCmd(2, FrameData.FRAME_NORMAL, CMD2, sendData, outData, 1000);
        LogUtils.debug("powerOff ret = {}", ret);
        if (ret < 0) {
            return -1;
        }

        return 0;
    }

    /**
     * Like powerOn, this returns the trimmed reply copy or null, with a fixed 1000 ms wait.
     */
    public byte[] active() {
        final byte CMD2 = (byte) 0xDB;
        byte[] sendData = new byte[1];
        byte[] outData = new byte[128];
        int ret;

        LogUtils.error("Enter active");
        if (isDeviceClosed()) {
            return null;
        }

        sendData[0] = 0x41;
        ret = execCmd(2, FrameData.FRAME_NORMAL, CMD2, sendData, outData, 1000);
        LogUtils.debug("active {}", ret);
        if (ret < 0) {
            return null;
        }

        return Arrays.copyOf(outData, ret);
    }

    /**
     * Returns 0 with the reply APDU in rApdu and its length in rApduLen[0], -1 for a send failure
     * or a reply without the expected header, and -3 on timeout.
     */
    public int exchangeApdu(byte[] apdu, byte[] rApdu, int[] rApduLen, int timeout) {
        final byte CMD2 = (byte) 0xDB;
        int offset = 0;
        byte[] sendData = new byte[384];
        byte[] outData = new byte[320];
        int ret;

        if (isDeviceClosed()) {
            return -1;
        }

        // Two header bytes leave room for an apdu of at most 382 bytes; a longer one makes the
        // arraycopy below throw.
        sendData[offset++] = (byte) 0x42;
        sendData[offset++] = (byte) 0x00;
        System.arraycopy(apdu, 0, sendData, offset, apdu.length);
        offset += apdu.length;

        // Only the filled part of the buffer is sent, so the frame length is 2 plus apdu.length.
        ret = execCmd(2, FrameData.FRAME_LONG, CMD2, Arrays.copyOf(sendData, offset), outData, timeout);
        LogUtils.debug("After exchangeApdu ret = {}", ret);
        if (ret < 0) {
            LogUtils.debug("search ret = {}", ret);
        } else {
            // The reply must echo the same two leading bytes as the request and carry a third byte
            // before the payload.
            if (ret < 3 || outData[0] != 0x42 || outData[1] != 0x00) {
                ret = -1;
            } else {
                // For a reply of 42 00 xx AA BB, ret is 5, so rApduLen[0] becomes 2 and rApdu
                // receives AA BB; rApdu must hold up to 317 bytes, since outData caps ret at 320.
                rApduLen[0] = ret - 3;
                System.arraycopy(outData, 3, rApdu, 0, ret - 3);
                LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(outData, 3, ret)));
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Each flag becomes one 0x01 or 0x00 byte after the leading command byte, in the order blue,
     * yellow, green, red.
     */
    public int controlLed(boolean isBlueOn, boolean isYellowOn, boolean isGreenOn, boolean isRedOn) {
        final byte CMD2 = (byte) 0xDB;
        byte[] sendData = new byte[5];
        byte[] outData = new byte[128];
        int ret;

        LogUtils.error("Enter controlLed");
        if (isDeviceClosed()) {
            return -1;
        }

        sendData[0] = 0x69;
        sendData[1] = (byte) (isBlueOn ? 0x01 : 0x00);
        sendData[2] = (byte) (isYellowOn ? 0x01 : 0x00);
        sendData[3] = (byte) (isGreenOn ? 0x01 : 0x00);
        sendData[4] = (byte) (isRedOn ? 0x01 : 0x00);

        ret = execCmd(2, FrameData.FRAME_NORMAL, CMD2, sendData, outData, 1000);
        LogUtils.debug("controlLed {}", ret);
        if (ret < 0) {
            LogUtils.error("controlLed ret {}", ret);
        }

        // Unlike powerOff, this passes execCmd's value through: the reply length on success or -1
        // or -3 on failure.
        return ret;
    }

    /**
     * timeout is in seconds and is multiplied by 1000 for the wait. The method returns -1 when
     * closed or already scanning, -2 from execCmd for bad parameters, and otherwise 0 before any
     * result arrives.
     */
    public int startScan(int timeout, final OnFrameListener listener) {
        final byte CMD2 = (byte) 0xDC;
        byte[] sendData = new byte[8];

        LogUtils.error("Enter startScan");
        if (isDeviceClosed()) {
            return -1;
        }

        // The check and the set happen under one lock, so two callers cannot both pass; the flag
        // is cleared by the stop reply callback, cancel or close.
        synchronized (this) {
            if (isScanning) {
                LogUtils.error("Scanning...");
                return -1;
            } else {
                isScanning = true;
            }
        }

        // Every outcome of the scan, including the -3 timeout, passes through here, so a stop
        // frame is always sent before the caller's listener runs.
        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int commState, byte[] data) {

                // Only the reply to the stop frame, or its timeout, clears isScanning, so a new
                // scan stays blocked until this fires.
                OnFrameListener closeFrameListener = new OnFrameListener() {
                    @Override
                    public void onCommResult(int commState, byte[] data) {

                        isScanning = false;
                        LogUtils.debug("close = {}", commState);
                    }
                };

                LogUtils.debug("wake = {}", commState);
                LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(data));

                // send stop msg
                byte[] stopScanData = {(byte) 0x01, (byte) 0x17, (byte) 0x00, (byte) 0x60, (byte) 0x00, (byte) 0x02, (byte) 0x1B, (byte) 0x30};
                // The payload matches sendData except for its last byte, as the comment on
                // sendData[7] describes.
                FrameData closeFrame = initFrameData(FrameData.FRAME_LONG, CMD2, stopScanData);
                // Receive type 1 lets the stop command finish on the scan acknowledgement pattern
                // in the background observer.
                execCmd(1, closeFrame, 500, closeFrameListener);

                // The first six bytes of the reply are dropped before delivery; a reply of six
                // bytes or fewer is delivered as null with the original commState.
                if(data != null && data.length > 6) {
                    listener.onCommResult(commState, Arrays.copyOfRange(data, 6, data.length));
                } else {
                    listener.onCommResult(commState, null);
                }
            }
        };

        sendData[0] = 0x01;
        sendData[1] = 0x17;
        sendData[2] = 0x00;
        sendData[3] = 0x60;
        sendData[4] = 0x00;
        sendData[5] = 0x02;
        sendData[6] = 0x1B;
        sendData[7] = 0x31; // 0x31 开启扫描，0x30 关闭扫描

        FrameData frameData = initFrameData(FrameData.FRAME_LONG, CMD2, sendData);
        // Receive type 2 means the acknowledgement frame is not taken as the final result, so the
        // wait continues for the scan data or the timeout.
        int ret = execCmd(2, frameData, timeout * 1000, onFrameListener);
        LogUtils.debug("start = {}", ret);
        return ret;
    }

    /**
     * The caller gets 0 only when a seven-byte reply ends in 0x00; any other reply, a send failure
     * or a timeout arrives as -1.
     */
    public int searchCert(int timeout, final OnFrameListener listener) {
        final byte CMD2 = (byte) 0xDC;
        // With timeout 5, time is 5000, which is 0x00001388, so the four bytes below are 00 00 13
        // 88 in big-endian order.
        int time = timeout * 1000;
        int offset = 0;
        byte[] sendData = new byte[36];
        int ret;

        LogUtils.error("Enter searchCert");
        if (isDeviceClosed()) {
            return -1;
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int commState, byte[] data) {
                LogUtils.debug("searchCert | onFrameListener = {}", commState);
                // A seven-byte reply that fails the background observer's fixed-pattern check is
                // delivered with null data and so also ends as -1.
                if (data != null && data.length == 7) {
                    LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(data));
                    listener.onCommResult(data[6] == 0x00 ? 0 : -1, null);
                } else {
                    listener.onCommResult(-1, null);
                }
            }
        };

        sendData[offset++] = 0x01;
        sendData[offset++] = 0x12;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x03;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x04;
        sendData[offset++] = (byte) ((time >> 24) & 0xFF);
        sendData[offset++] = (byte) ((time >> 16) & 0xFF);
        sendData[offset++] = (byte) ((time >> 8) & 0xFF);
        sendData[offset++] = (byte) (time & 0xFF);

        FrameData frameData = initFrameData(FrameData.FRAME_LONG, CMD2, Arrays.copyOf(sendData, offset));
        // The same time value also bounds the local wait, so the device timer and the thread's
        // wait run out together.
        ret = execCmd(2, frameData, timeout * 1000, onFrameListener);
        LogUtils.debug("start searchCert = {}", ret);
        return ret;
    }

    /**
     * A reply counts as a certificate only when it is longer than 512 bytes; its first six bytes
     * are dropped before it is passed to the listener.
     */
    public int readCert(int timeout, final OnFrameListener listener) {
        final byte CMD2 = (byte) 0xDC;
        int offset = 0;
        byte[] sendData = new byte[36];
        int ret;

        LogUtils.error("Enter readCert");
        if (isDeviceClosed()) {
            return -1;
        }

        OnFrameListener onFrameListener = new OnFrameListener() {
            @Override
            public void onCommResult(int commState, byte[] data) {
                LogUtils.debug("readCert | onFrameListener = {}", commState);
                if (data != null && data.length > 512) {
                    LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(data));
                    listener.onCommResult(0, Arrays.copyOfRange(data, 6, data.length));
                } else {
                    listener.onCommResult(-1, null);
                }
            }
        };

        sendData[offset++] = 0x01;
        sendData[offset++] = 0x12;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x05;
        sendData[offset++] = 0x00;
        sendData[offset++] = 0x01;
        sendData[offset++] = 0x00;

        FrameData frameData = initFrameData(FrameData.FRAME_LONG, CMD2, Arrays.copyOf(sendData, offset));
        // Both branches below return ret unchanged: 0 once the thread has started, or -1 or -2
        // from the checks.
        ret = execCmd(2, frameData, timeout * 1000, onFrameListener);
        LogUtils.debug("start readCert = {}", ret);

        if (ret < 0) {
            LogUtils.error("readCert ret {}", ret);
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * num sets both a count byte and the number of 0x21 bytes added after it, so it must be at
     * most 30 to fit the 36-byte buffer; zero or a negative value adds none.
     */
    public int beeper(byte num) {
        final byte CMD2 = (byte) 0xDC;
        int offset = 0;
        byte[] sendData = new byte[36];
        byte[] outData = new byte[2048];
        int ret;

        LogUtils.error("Enter beeper");
        if (isDeviceClosed()) {
            return -1;
        }

        sendData[offset++] = 0x01;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x10;
        sendData[offset++] = 0x12;
        sendData[offset++] = 0x01;
        sendData[offset++] = num;
        for (int i = 0; i < num; i++) {
            sendData[offset++] = 0x21;
        }

        // The wait is fixed at 30000 ms and the reply is discarded; only success or failure is
        // returned.
        ret = execCmd(2, FrameData.FRAME_LONG, CMD2, Arrays.copyOf(sendData, offset), outData, 30000);
        LogUtils.debug("play {}", ret);

        if (ret < 0) {
            LogUtils.error("play ret {}", ret);
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * isScanning is cleared even when the device is closed, so a later startScan is not blocked.
     */
    public void cancel() {
        final byte CMD2 = (byte) 0x8C;
        byte[] outData = new byte[128];
        int ret;
        isScanning = false;

        if (isDeviceClosed()) {
            return;
        }

        LogUtils.error("Enter cancel");
        // Counting down every pending latch wakes each background wait with released set to true,
        // so those listeners do not get a -3.
        Iterator<CountDownLatch> it = countSet.iterator();
        while (it.hasNext()) {
            try {
                CountDownLatch countDownLatch = it.next();
                countDownLatch.countDown();
            } catch (NullPointerException e) {
                LogUtils.debug("countDownLatch a null object reference");
            }
        }

        // A control frame with no payload, receive type 0 and a 100 ms wait; its result is only
        // logged.
        ret = execCmd(0, FrameData.FRAME_CONTROL, CMD2, null, outData, 100);
        LogUtils.debug("cancel ret = {}", ret);
        // This also detaches the observers of background threads that may still be waiting.
        mSubject.removeAllObserver();
    }

    /**
     * send command, need receive response
     *
     * @return execute command state
     */
    private int execCmd(int receiveType, byte frameID, byte CMD2, byte[] sendData, byte[] outData, int timeout) {
        // Returns -1 if sending fails, -3 if no cached reply is found after the wait, -1 if the
        // reply's cmd1 is 0xF3, and otherwise the number of data bytes copied into outData, or 0
        // when there is nothing to copy.
        boolean answered = false;
        int execState;
        FrameData responseFrameData;
        LogUtils.debug("timeout = {}", timeout);
        String strCmd = ByteUtils.byte2BinaryString(CMD2);
        // A new latch for each call, counted down once by the observer when a reply is accepted.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        LogUtils.debug("currentThread = {}, Priority {}", Thread.currentThread(), Thread.currentThread().getPriority());

        ZeroOneObserver readerObserver = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData msg) {
                // A 0x20 frame ends the wait only for receive type 0; for other types it is
                // ignored and the call waits on.
                if (msg.cmd1 == 0x20) {
                    //Ok data
                    if (receiveType == 0) {
                        setRespFrame(strCmd, msg);
                        countDownLatch.countDown();
                    }
                } else if (msg.cmd1 == 0x2f) {
                    LogUtils.error("response Data error");
                    countDownLatch.countDown();
                } else if (msg.cmd2 == (byte) 0x40 && msg.data != null && msg.data.length > 1 && msg.data[1] == 0x00) {
                    LogUtils.error("上电正确，正在寻卡");
                } else {
                    if (msg.cmd2 == (byte) 0x46) {
                        LogUtils.error("cmd exec ok");
                        setRespFrame(strCmd, msg);
                        countDownLatch.countDown();
                    } else {
                        setRespFrame(strCmd, msg);
                        countDownLatch.countDown();
                    }
                }
            }
        };

        // The command byte is stored in the frame's cmd1 field by initFrameData.
        FrameData msg = initFrameData(frameID, CMD2, sendData);
        // Every exit after this point removes the observer, so it does not receive the replies of
        // later commands.
        mSubject.registerObserver(readerObserver);
        int sendDataErr = readerObserver.sendData(msg);
        if (sendDataErr < 0) {
            LogUtils.debug("sendData err = {}", sendDataErr);
            mSubject.removeObserver(readerObserver);
            return -1;
        }

        try {
            // An interrupt leaves answered false, so it is reported as a timeout (-3).
            answered = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        mSubject.removeObserver(readerObserver);
        // Reading clears the slot, so a reply is consumed only once.
        responseFrameData = getRespFrame(strCmd);

        if (!answered || responseFrameData == null) {
            execState = -3;
            LogUtils.debug("time out");
        } else {
            if (responseFrameData.cmd1 == (byte) 0xF3) {
                execState = -1;
            } else {
                execState = 0;
                // With a 200-byte reply and a 128-byte outData, len is 128 and the result is 128;
                // the rest of the reply is lost.
                if (responseFrameData.data != null && outData != null) {
                    int len = Math.min(outData.length, responseFrameData.data.length);
                    System.arraycopy(responseFrameData.data, 0, outData, 0, len);
                    execState = len;
                }
            }
        }

        return execState;
    }

    /**
     * @param receiveType : 为1时，收到扫描应答即回调成功并结束等待
     * @param sendMsg
     * @return 线程已启动返回0，参数错误返回-2
     */
    private int execCmd(int receiveType, final FrameData sendMsg, final int timeout, final OnFrameListener onFrameListener) {

        // On -2 no thread starts and the listener is never called.
        if (sendMsg == null || onFrameListener == null || mCommInterface == null) {
            return -2;
        }

        LogUtils.debug("timeout = {}", timeout);
        // The thread holds its own latch and result flag, so each call waits independently.
        Thread thread = new Thread() {
            boolean released = false;
            int ret;
            // The latch is kept in countSet while the wait runs so that cancel can release it.
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            @Override
            public void run() {
                super.run();

                ZeroOneObserver readerObserver = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData msg) {

                        // A 0x20 frame is only logged here, for every receive type.
                        if (msg.cmd1 == 0x20) {
                            //Ok data
                            LogUtils.debug("notifyMessage Ok data");
                        } else if (msg.cmd1 == (byte) 0xDC && msg.data != null && msg.data.length == 7) {

                            // Seven-byte 0xDC replies are matched against fixed patterns: the
                            // first ends the wait only for receive type 1, the second is delivered
                            // with its data, and any other one is reported as -1.
                            byte[] scanRspBuff = ByteUtils.hexString2ByteArray("01170060000106");
                            if (Arrays.equals(scanRspBuff, msg.data)) {
                                LogUtils.error("response scan ack");
                                // 扫描触发后执行接口异步
                                if (receiveType == 1) {
                                    onFrameListener.onCommResult(0, null);
                                    countDownLatch.countDown();
                                }
                            } else if (Arrays.equals(ByteUtils.hexString2ByteArray("01120003000100"), msg.data)) {
                                LogUtils.error("response read cert");
                                onFrameListener.onCommResult(0, msg.data);
                                countDownLatch.countDown();
                            } else {
                                onFrameListener.onCommResult(-1, null);
                                countDownLatch.countDown();
                            }
                        } else if (msg.cmd2 == (byte) 0x40 && msg.data != null && msg.data.length > 1 && msg.data[1] == 0x00) {
                            LogUtils.error("上电正确，正在寻卡");
                        } else {
                            if (msg.cmd2 == (byte) 0x46) {
                                //Ok data
                                LogUtils.error("cmd exec ok");
                                onFrameListener.onCommResult(0, msg.data);
                                countDownLatch.countDown();
                            } else {
                                onFrameListener.onCommResult(0, msg.data);
                                countDownLatch.countDown();
                            }
                        }
                    }
                };

                // The latch is added before the command is sent, so a cancel that comes during
                // sending still finds it.
                countSet.add(countDownLatch); // 由于退出操作的可能，使用缓存保持引用
                try {
                    mSubject.registerObserver(readerObserver);
                    ret = readerObserver.sendData(sendMsg);
                    // On a send failure the listener gets -1 right away, and the latch and
                    // observer are removed.
                    if (ret < 0) {
                        LogUtils.debug("sendData err = {}", ret);
                        countSet.remove(countDownLatch);
                        mSubject.removeObserver(readerObserver);
                        onFrameListener.onCommResult(-1, null);
                        return;
                    }
                    // An interrupt returns without a callback and leaves the latch in countSet and
                    // the observer registered.
                    try {
                        released = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        LogUtils.debug("countDownLatch InterruptedException");
                        return;
                    }
                    // Cleanup comes before the timeout check, so the observer is gone before the
                    // -3 callback runs.
                    countSet.remove(countDownLatch);
                    mSubject.removeObserver(readerObserver);
                } catch (NullPointerException e) {
                    LogUtils.debug("mSubject a null object reference");
                    return;
                }

                // released is false only when the wait ran out; any earlier countDown, including
                // cancel's, has already ended it, so no -3 is sent.
                if (!released) {
                    onFrameListener.onCommResult(-3, null);
                }
            }
        };
        // The caller gets 0 as soon as the thread starts, before any reply arrives.
        thread.start();

        return 0;
    }

    /**
     * Works even if the device was never opened; clearing both mCommInterface and mSubject makes
     * every command stop at isDeviceClosed until the next open.
     */
    @Override
    public void close() {
        isScanning = false;
        if (mCommInterface != null) {
            mCommInterface.commClearBuffer();
            mCommInterface.commClose();
        }

        // With mUsbCdc cleared, the next open(Context) looks up the device again and uses the
        // current vid and pid.
        mUsbCdc = null;
        mCommInterface = null;
        if (mSubject != null) {
            mSubject.removeAllObserver();
        }
        mSubject = null;

        mRespList.clear();
    }

    /**
     * Both references must be set because commands need the interface to send and the subject to
     * register observers.
     */
    @Override
    public boolean isDeviceClosed() {
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }

        return false;
    }

    /**
     * Build a frame to send
     */
    private FrameData initFrameData(byte frameId, byte cmd1, byte[] data) {
        // The header is fixed at 0x01 and the end at 0x03; the command byte passed in goes to
        // cmd1.
        FrameData frameData = new FrameData();
        frameData.header = 0x01;
        frameData.end = 0x03;
        frameData.cmd1 = cmd1;
        frameData.frameId = frameId;
        frameData.data = data;
        return frameData;
    }

    /**
     * Returns null when nothing is cached; a found entry is replaced with null rather than
     * removed.
     */
    private FrameData getRespFrame(String strCmd) {
        FrameData frameData = mRespList.get(strCmd);
        if (frameData != null) {
            mRespList.put(strCmd, null);
        }
        return frameData;
    }

    /**
     * A later reply with the same command byte replaces one that has not yet been read.
     */
    private void setRespFrame(String strCmd, FrameData frameData) {
        mRespList.put(strCmd, frameData);
    }

}
