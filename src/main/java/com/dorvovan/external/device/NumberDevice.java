/*
 * Drives a USB keypad with a display through a ZeroOneSubject, which passes incoming FrameData to
 * the observers registered on it. Display and settings commands build a payload of 0x01, 0x20,
 * 0x00, an operation byte and its arguments. They send it as a long frame with command 0xDC and
 * block up to 200 ms for a reply. Key input runs on worker threads whose latches are kept in
 * mAsyncLatches; key frames are posted to the main looper, while timeouts report -3 from the
 * worker. cancelInput and close release those workers.
 */
package com.dorvovan.external.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NumberDevice implements Device {
    private Context mContext;

    private static NumberDevice instance = new NumberDevice();

    private CommInterface mCommInterface;
    private ZeroOneSubject mSubject;

    /**
     * Holds synchronous replies keyed by the string ByteUtils makes from the sent command byte;
     * getRespFrame clears a slot once it is read.
     */
    private Map<String, FrameData> mRespList = new HashMap<String, FrameData>();

    private Thread mThread = null;
    /**
     * Holds one latch per waiting input worker; copy-on-write lets cancelInput iterate while
     * workers add and remove their own latches.
     */
    private final List<CountDownLatch> mAsyncLatches = new CopyOnWriteArrayList<CountDownLatch>();

    private CommInterface mUsbCdc = null;
    private int mPid = 0x8B01;
    private int mVid = 0x294A;
    private HandlerThread handlerThread = new HandlerThread("number keyboard", -20);

    private NumberDevice() {
        handlerThread.start();
    }


    public static NumberDevice getInstance() {
        return instance;
    }

    /**
     * Takes effect only at the next open(Context) that holds no link, that is, before the first
     * open or after close.
     */
    public void setUsbConfig(int vid, int pid) {
        mPid = pid;
        mVid = vid;
    }

    /**
     * Returns 0 without reopening while a link is held and -1 when the lookup finds nothing.
     * Otherwise it returns the open result and clears mUsbCdc on failure so the next call looks up
     * again.
     */
    public int open(Context context) {
        mContext = context;
        int ret = 0;
        if (null == mUsbCdc) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, mVid, mPid);
            if (mUsbCdc == null) {
                ret = -1;
            } else {
                ret = open(mUsbCdc);
                if (0 != ret) {
                    mUsbCdc = null;
                }
            }
        }

        return ret;
    }

    /**
     * Closes, then opens the link so it starts fresh, drops stored replies and binds a new subject
     * with delay timer 10 and 50. Returns -2 for null or commOpen's nonzero code, leaving mSubject
     * unchanged.
     */
    @Override
    public int open(CommInterface commInterface) {
        int ret = 0;
        do {
            if (commInterface == null) {
                ret = -2;
                LogUtils.debug("commInterface null");
                break;
            }
            mCommInterface = commInterface;

            mCommInterface.commClose();
            ret = mCommInterface.commOpen();
            if (0 != ret) {
                LogUtils.debug("commOpen err = {}", ret);
                break;
            }
            mRespList.clear();
            mSubject = new ZeroOneSubject(mCommInterface);
            mSubject.setDelayTimer(10, 50);
        } while (false);
        return ret;
    }

    /**
     * Waits up to time ms for the first key frame and returns the fourth byte of its data, so data
     * 00 00 00 35 gives 0x35. Returns -1 when closed, and 0 when nothing arrives or the frame has
     * fewer than 4 bytes. Key frames reach the callback through the main looper, so an early
     * return needs that looper free.
     */
    public byte getInputKey(int time) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final byte[] key = new byte[4];

        do {
            if (isDeviceClosed()) {
                return -1;
            }

            OnFrameListener onFrameListener = new OnFrameListener() {
                @Override
                public void onCommResult(int retCode, byte[] data) {
                    // A -3 timeout from the worker also lands here and releases the wait with key
                    // still zero.
                    if (retCode == 0 && data != null && data.length >= 4) {
                        System.arraycopy(data, 0, key, 0, 4);
                    }
                    countDownLatch.countDown();
                }
            };
            int ret = execCmd(onFrameListener, time);
            if (ret < 0) {
                LogUtils.debug("getInputKey ret = {}", ret);
                return 0;
            }

            try {
                countDownLatch.await(time, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtils.debug(ByteUtils.byteArray2HexString(key));
        } while (false);
        return key[3];

    }

    /**
     * Returns -1 when closed, -2 for a null listener, else 0 once the worker starts. Key frames do
     * not end the wait, so every key in the window reaches the listener on the main thread with
     * code 0. Unless cancelInput runs first, a nonzero timeOut then ends with -3 from the worker
     * thread.
     */
    public int inputNumber(int timeOut, final OnFrameListener onFrameListener) {
        int ret = -1;

        do {
            LogUtils.debug("enter inputNumber");
            if (isDeviceClosed()) {
                break;
            }
            ret = execCmd(onFrameListener, timeOut);

            if (0 != ret) {
                LogUtils.debug("inputNumber ret = {}", ret);
            }
            break;
        } while (false);
        return ret;
    }

    public void clearScreen(int line) {
        int offset = 0;
        byte[] sendData = new byte[128];
        LogUtils.debug("enter clearScreen");

        do {
            if (isDeviceClosed()) {
                break;
            }

            byte lineNo;
            if (0 == line) {
                lineNo = (byte) 0xFF;
            } else {
                lineNo = (byte) (line - 1);
            }
            /* 数据格式：
             byte 0： 0x01
             byte 1-2：0x20 0x00
             byte 3： 操作类型，0x01：清除指定行
             byte 4： 行号
             */
            sendData[offset++] = 0x01;
            sendData[offset++] = 0x20;
            sendData[offset++] = 0x00;
            sendData[offset++] = 0x01;
            sendData[offset++] = lineNo;

            execCmd(0, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(sendData, offset), null);
        } while (false);
    }

    /**
     * @param lineNo     行号，从1开始
     * @param starColumn 起始列
     * @param align      范围 0 - 2
     * @param content    显示内容，最多16个字符，按GB2312编码发送
     */
    public int setLineDisplay(int lineNo, int starColumn, int align, String content) {
        // Returns -1 when closed. Returns -2 for null content, more than 16 characters, an align
        // outside 0 to 2, or a missing GB2312 charset. Otherwise it returns execCmd's result: 0 on
        // a reply, -3 after 200 ms without one, or -1 on a send failure.
        int ret = 0;
        int offset = 0;
        byte[] sendData = new byte[128];

        do {
            if (isDeviceClosed()) {
                ret = -1;
                break;
            }

            // The limit counts characters, not bytes: GB2312 can take two bytes per character, so
            // at most 32 bytes follow the 7 header bytes, well within the buffer.
            if (null != content && content.length() <= 16) {
                LogUtils.debug("enter setLineDisplay {}", content);
            } else {
                ret = -2;
                break;
            }

            if (align < 0 || align > 2) {
                LogUtils.debug("align err {}", align);
                ret = -2;
                break;
            }
            /* 数据格式：
             byte 0： 0x01
             byte 1-2：0x20 0x00
             byte 3： 操作类型，0x02：显示指定行指定列
             byte 4-n：行号、列、对齐方式、GB2312编码的数据
             */
            sendData[offset++] = 0x01;
            sendData[offset++] = 0x20;
            sendData[offset++] = 0x00;
            sendData[offset++] = 0x02;
            // lineNo is 1-based; 0 becomes 0xFF through the byte cast, and column and align keep
            // only their low byte.
            sendData[offset++] = (byte) (lineNo-1);
            sendData[offset++] = (byte) starColumn;
            sendData[offset++] = (byte) align;
            byte[] data;
            try {
                data = content.getBytes("GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                LogUtils.debug("UnsupportedEncodingException");
                ret = -2;
                break;
            }
            LogUtils.debug(" {}", ByteUtils.byteArray2HexString(data));
            System.arraycopy(data, 0, sendData, offset, data.length);
            offset += data.length;

            ret = execCmd(0, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(sendData, offset), null);
            LogUtils.debug("ret = {}", ret);
        } while (false);
        return ret;
    }

    /**
     * @param brigtness 背光亮度
     * @param isOpen    true: 开启按键音
     *                  false: 关闭按键音
     */
    public int setBackLightAndKeypadTone(byte brigtness, boolean isOpen) {
        // Returns -1 when closed, otherwise execCmd's result for a 6-byte payload ending in the
        // brightness and 1 or 0 for the tone.
        int ret = 0;
        int offset = 0;
        byte[] sendData = new byte[128];

        do {
            if (isDeviceClosed()) {
                ret = -1;
                break;
            }

            /* 数据格式：
             byte 0： 0x01
             byte 1-2：0x20 0x00
             byte 3： 操作类型，0x05：设置背光亮度和按键音
             byte 4： 亮度
             byte 5： 按键音，0x01：开启，0x00：关掉
             */
            sendData[offset++] = 0x01;
            sendData[offset++] = 0x20;
            sendData[offset++] = 0x00;
            sendData[offset++] = 0x05;
            sendData[offset++] = brigtness;
            sendData[offset++] = (byte) (isOpen ? 0x01 : 0x00);

            ret = execCmd(0, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(sendData, offset), null);
            LogUtils.debug("ret = {}", ret);
        } while (false);
        return ret;
    }

    /**
     * @param hasWifi    true  有wifi标志
     *                   false 没有wifi标志
     * @param hasGprs    true  有gprs标志
     *                   false 没有gprs标志
     * @param signalbars 信号柱
     */
    public int setIconDisplay(boolean hasWifi, boolean hasGprs, int signalbars) {
        // Returns -1 when closed, otherwise execCmd's result; signalbars keeps only its low byte,
        // so 260 goes out as 4.
        int ret = 0;
        int offset = 0;
        byte[] sendData = new byte[128];

        do {
            if (isDeviceClosed()) {
                ret = -1;
                break;
            }

            // 0x01：wifi，0x02：gprs，0xFF：两者都有
            byte flags;
            // Wifi only gives 0x01, gprs only 0x02, both 0xFF, and neither 0x00.
            if (hasWifi) {
                flags = (byte) (hasGprs ? 0xFF : 0x01);
            } else {
                flags = (byte) (hasGprs ? 0x02 : 0x00);
            }

            /* 数据格式：
             byte 0： 0x01
             byte 1-2：0x20 0x00
             byte 3： 操作类型，0x07：设置图标显示
             byte 4： 图标标志
             byte 5： 信号柱
             */
            sendData[offset++] = 0x01;
            sendData[offset++] = 0x20;
            sendData[offset++] = 0x00;
            sendData[offset++] = 0x07;
            sendData[offset++] = flags;
            sendData[offset++] = (byte) signalbars;

            ret = execCmd(0, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(sendData, offset), null);
            LogUtils.debug("ret = {}", ret);
        } while (false);
        return ret;
    }

    /**
     * Returns bytes 4 to 7 of the reply data copied into an 8-byte buffer, or null when closed, on
     * a send failure, or after 200 ms without a reply. receiveType 1 keeps the plain 0x20 frame
     * from ending the wait; a 0x2F frame ends it and yields four zero bytes.
     */
    public byte[] getVersion() {
        int ret = 0;
        int offset = 0;
        byte[] sendData = new byte[128];
        byte[] outData = new byte[8];


        do {
            if (isDeviceClosed()) {
                break;
            }

            /* 数据格式：
             byte 0： 0x01
             byte 1-2：0x20 0x00
             byte 3： 操作类型，0x04：获取版本号信息
             */
            sendData[offset++] = 0x01;
            sendData[offset++] = 0x20;
            sendData[offset++] = 0x00;
            sendData[offset++] = 0x04;
            ret = execCmd(1, FrameData.FRAME_LONG, (byte) 0xDC, Arrays.copyOf(sendData, offset), outData);
            LogUtils.debug("getVersion ret = {}", ret);
            if (ret < 0) {
                break;
            }
            return  Arrays.copyOfRange(outData, 4, outData.length);
        } while (false);

        return null;
    }

    public void cancelInput() {
        LogUtils.error("Enter cancelInput");
        // Releasing each waiting worker's latch ends its wait with a true result, so no -3
        // follows. A repeated call counts down latches already released and does nothing.
        for (CountDownLatch latch : mAsyncLatches) {
            latch.countDown();
        }
    }

    /**
     * Sends one frame and blocks for at most 200 ms whatever the command. Returns -1 on a send
     * failure and -3 on a timeout or interruption. Otherwise it returns the length of the stored
     * reply data copied into outData, or 0 when there is no outData or no stored reply.
     */
    private int execCmd(int receiveType, byte frameId, byte cmd, byte[] data, byte[] outData) {
        int ret = 0;
        String strCmd = ByteUtils.byte2BinaryString(cmd);

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        ZeroOneObserver replyObserver = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData msg) {
                // A 0x20 frame ends the wait only when receiveType is 0, and a 0x2F frame always
                // ends it. Any other frame is stored under strCmd and ends the wait; this is how
                // getVersion gets its data.
                if (msg.cmd1 == (byte) 0x20) {
                    if (receiveType == 0) {
                        LogUtils.error("response Data ok");
                        countDownLatch.countDown();
                    }
                }else if (msg.cmd1 == (byte) 0x2F) {
                    LogUtils.error("response Data error");
                    countDownLatch.countDown();
                } else {
                    setRespFrame(strCmd, msg);
                    countDownLatch.countDown();
                }
            }
        };

        FrameData msg = initFrameData(frameId, cmd, data);
        // Clearing the buffer before registering and sending keeps earlier bytes from being read
        // as this reply.
        mCommInterface.commClearBuffer();
        mSubject.registerObserver(replyObserver);
        ret = replyObserver.sendData(msg);
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(replyObserver);
            ret = -1;
        } else {
            boolean result = false;
            try {
                result = countDownLatch.await(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtils.debug("CountDownLatch.await {}", result);
            mSubject.removeObserver(replyObserver);
            // Taking the stored reply clears its slot, so a later call with the same command does
            // not see it.
            msg = getRespFrame(strCmd);
            if (!result) {
                LogUtils.debug("time out");
                ret = -3;
            } else {
                ret = 0;
                if (null != msg && null != msg.data && null != outData) {
                    ret = msg.data.length;
                    System.arraycopy(msg.data, 0, outData, 0, msg.data.length);
                }
            }
        }
        return ret;
    }

    /**
     * Starts a worker that forwards key frames until the timeout or cancelInput. Returns -2 for a
     * null listener, else 0, without checking whether the device is open. mThread keeps only the
     * newest worker.
     */
    private int execCmd(final OnFrameListener onFrameListener, final int timeOut) {
        int ret = 0;
        if (onFrameListener == null) {
            ret = -2;
            return ret;
        }
        // Bound to the main looper, so key data reaches the listener on the main thread, with code
        // 0, in arrival order.
        final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogUtils.error("msg.what {}", msg.what);
                onFrameListener.onCommResult(msg.what, (byte[]) msg.obj);
            }
        };

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The latch is created inside the worker, so cancelInput() only reaches this wait
                // once these lines have run.
                final CountDownLatch latch = new CountDownLatch(1);
                mAsyncLatches.add(latch);
                // Read when the worker runs, and the observer is later removed from this same
                // subject.
                final ZeroOneSubject subject = mSubject;
                ZeroOneObserver keyObserver = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData msg) {
                        if (msg.cmd1 == (byte) 0x20) {
                            LogUtils.error("response Data ok");
                        }else if (msg.cmd1 == (byte) 0x2F) {
                            LogUtils.error("response Data error");
                        } else {
                            LogUtils.error("data {}", ByteUtils.byteArray2HexString(
                                    msg.data));
                            Message message = new Message();
                            message.what = 0;
                            message.obj = msg.data;
                            mHandler.sendMessage(message);
                        }
                    }
                };
                subject.registerObserver(keyObserver);
                boolean result = false;
                try {
                    if (0 == timeOut) {
                        // A latch cancelInput() already released returns at once.
                        latch.await();
                        subject.removeObserver(keyObserver);
                    } else {
                        result = latch.await(timeOut, TimeUnit.MILLISECONDS);
                        subject.removeObserver(keyObserver);
                        if (!result) {
                            LogUtils.error("time out");
                            onFrameListener.onCommResult(-3, null);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Removed on every path, including interruption, so cancelInput skips finished
                // workers.
                mAsyncLatches.remove(latch);

            }
        };

        mThread = new Thread(runnable);
        mThread.start();

        return ret;
    }


    @Override
    public void close() {
        if (mThread != null) {
            // Waking the waiting workers lets them remove their observers from the subject they used.
            cancelInput();
        }
        if (null != mCommInterface) {
            mCommInterface.commClose();
        }

        mUsbCdc = null;
        mCommInterface = null;
        if (null != mSubject) {
            mSubject.removeAllObserver();
        }
        mSubject = null;
        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed() {
        boolean result = false;
        do {
            if ((null == mCommInterface) || (null == mSubject)) {
                LogUtils.debug("Device is closed!");
                result = true;
                break;
            }
        } while (false);
        return result;
    }

    private FrameData initFrameData(byte frameId, byte cmd, byte[] data) {
        FrameData frameData = new FrameData();
        frameData.header = 0x01;
        frameData.end = 0x03;
        frameData.cmd1 = cmd;
        frameData.frameId = frameId;
        frameData.data = data;
        return frameData;
    }

    /**
     * Returns the stored reply and clears its slot, so the same frame is never returned twice.
     */
    private FrameData getRespFrame(String key) {
        FrameData frameData = mRespList.get(key);
        if (null != frameData) {
            mRespList.put(key, null);
        }
        return frameData;
    }

    private void setRespFrame(String key, FrameData value) {
        mRespList.put(key, value);
    }
}
