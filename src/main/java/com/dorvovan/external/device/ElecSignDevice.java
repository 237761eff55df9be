/*
 * Drives a USB signature pad through an ElecSignSubject, which passes incoming ElecSignFrameData
 * to the observers registered on it. Callers take the shared instance, open it with a Context or a
 * ready CommInterface, and then send commands. isDeviceClosed blocks every command until both the
 * link and the subject are set. Short commands block the calling thread on a latch until a frame
 * arrives or the timeout ends. The signing request runs on a worker thread and reports through an
 * OnFrameListener, and cancel and close release that worker's wait.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ElecSignObserver;
import com.dorvovan.external.comm.ElecSignSubject;
import com.dorvovan.external.protocol.ElecSignFrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ElecSignDevice implements Device
{
    private Context mContext;

    private static ElecSignDevice instance = new ElecSignDevice();

    private CommInterface mCommInterface;
    private ElecSignSubject mSubject;

    /**
     * Holds reply frames keyed by the string ByteUtils makes from the expected response byte;
     * execCmd writes here, and open and close empty it.
     */
    private Map<String, ElecSignFrameData> mRespList = new HashMap<String, ElecSignFrameData>();

    private Thread mThread = null;

    private CommInterface mUsbCdc = null;

    /**
     * Holds the latch of the pending signing worker. The worker writes it, and cancel and close
     * read it from other threads. A later request overwrites it, so only the newest wait can be
     * released.
     */
    private volatile CountDownLatch mAsyncCountDownLatch = null;

    private ElecSignDevice()
    {

    }

    public static ElecSignDevice getInstance() {
        return instance;
    }

    /**
     * Opens the link at most once: while mUsbCdc is set it returns 0 without touching the device.
     * A failed lookup returns -1, and a failed open returns its code and clears mUsbCdc so the
     * next call searches again.
     */
    public int open(Context context)
    {
        mContext = context;

        if (null == mUsbCdc)
        {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, 0x294A, 0x3101);
            if(mUsbCdc == null){
                return -1;
            }
            else{
                int ret = open(mUsbCdc);
                if (ret != 0)
                {
                    mUsbCdc = null;
                }
                return ret;
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * Closes the link before opening it so it starts fresh, then drops stored replies and binds a
     * new subject to the link. Returns -2 for null or the nonzero commOpen code; on failure
     * mCommInterface is already replaced but mSubject keeps its old value.
     */
    @Override
    public int open(CommInterface commInterface)
    {
        int ret = 0;
        do
        {
            if (commInterface == null)
            {
                ret = -2;
                LogUtils.debug("commInterface null");
                break;
            }
            mCommInterface = commInterface;

            mCommInterface.commClose();
            ret = mCommInterface.commOpen();
            if (0 != ret)
            {
                LogUtils.debug("commOpen err = {}", ret);
                break;
            }
            mRespList.clear();
            mSubject = new ElecSignSubject(mCommInterface);
        }
        while (false);
        return ret;
    }

    /**
     * Signs in three steps: a blocking 0xD0 command with argument 1 awaiting 0xE0, then the 0xA2
     * request carrying signCode on a worker, then, once the worker reports, a 0xA3 command
     * awaiting 0xB3. Returns -1 when closed, the first step's code if it fails, otherwise 0; the
     * signature arrives later through listener.
     */
    public int signature(String signCode, int timeout, OnFrameListener listener) {
        int ret = 0;
        do {
            if(isDeviceClosed()){
                ret = -1;
                break;
            }

            byte[] args = new byte[1];
            args[0] = 1;
            ret = execCmd((byte) 0xD0,args, (byte)0xE0, timeout);
            if(ret != 0 ){
                break;
            }

            OnFrameListener callback = new OnFrameListener()
            {
                @Override
                public void onCommResult(int retCode, byte[] data)
                {
                    byte[] resp = null;
                    // On success the first three bytes of the frame data are dropped, so a 10-byte
                    // payload reaches the listener as 7 bytes; any other code passes null.
                    if(retCode == 0)
                    {
                        resp = Arrays.copyOfRange(data,3,data.length);
                    }

                    // The closing command is sent whatever retCode was, with a fixed 10 ms wait,
                    // and its result is only logged.
                    int signRet = execCmd((byte)0xA3,null,(byte)0xB3,10);
                    LogUtils.error("call sign finish {}",signRet);
                    listener.onCommResult(retCode,resp);
                }
            };

            ElecSignFrameData frameData = initFrameData((byte)0xA2, signCode.getBytes());
            ret =  asyncExecCmd(frameData, (byte) 0xB2,callback, timeout);

            if(ret != 0 ){
                LogUtils.error("call sign err{}",ret);
            }
            break;
        } while (false);
        return ret ;
    }

    /**
     * Releases the worker's wait, then detaches every observer, the worker's included, so later
     * frames reach no listener. With a nonzero timeout the released wait reads as success, so no
     * -3 follows.
     */
    public void cancel() {
        LogUtils.error("Enter cancel");
        LogUtils.error("Enter cancelInput");
        CountDownLatch latch = mAsyncCountDownLatch;
        if(latch != null){
            latch.countDown();
            mAsyncCountDownLatch = null;
        }

        if(mSubject != null){
            mSubject.removeAllObserver();
        }
    }

    /**
     * Sends one frame and blocks for up to timeOut ms. The observer is registered before sending
     * so that a fast reply is not missed, and it is removed on every path. Returns -1 on a send
     * failure, -3 on a timeout or an interrupted wait, else 0.
     */
    private int execCmd(byte cmd, byte[] data, byte respCmd, int timeOut)
    {
        int ret = 0;
        String strCmd = ByteUtils.byte2BinaryString(respCmd);

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        ElecSignObserver elecSignObserver = new ElecSignObserver(mCommInterface)
        {
            @Override
            public void notifyMessage(ElecSignFrameData msg)
            {
                LogUtils.debug(String.format(Locale.UK,"commandId = %02X; resp = %02X", msg.commandId, respCmd));
                // Any incoming frame ends the wait; only a frame whose commandId equals respCmd is
                // stored.
                countDownLatch.countDown();
                if (msg.commandId == respCmd)
                {
                    setRespFrame(strCmd, msg);
                }
                else
                {
                    LogUtils.debug("resp = {}", respCmd);
                }
            }
        };

        ElecSignFrameData msg = initFrameData(cmd, data);
        mSubject.registerObserver(elecSignObserver);
        ret = elecSignObserver.sendData(msg);
        if (ret < 0)
        {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(elecSignObserver);
            ret = -1;
            return ret;
        }
        boolean result = false;
        try
        {
            result = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e)
        {
            LogUtils.debug(e.getMessage());
        }
        mSubject.removeObserver(elecSignObserver);

        if (!result || null == msg)
        {
            LogUtils.debug("time out");
            ret = -3;
            return ret;
        }
        LogUtils.debug("suc");
        return 0;
    }

    /**
     * Returns -2 for a null listener and 0 otherwise. The listener then gets 0 with the data of a
     * respCmd frame, -6 for a 0xC2 frame, -1 for any other frame or a send failure, and -3 when a
     * nonzero timeOut passes.
     */
    private int asyncExecCmd(final ElecSignFrameData frameData, final byte respCmd, final OnFrameListener onFrameListener, final int timeOut) {
        if(onFrameListener == null)
        {
            return -2;
        }

        // Captured now, so the worker still detaches from this subject after close clears
        // mSubject.
        final ElecSignSubject subject = mSubject;

        Runnable runnable = new Runnable()
        {

            @Override
            public void run()
            {
                final CountDownLatch latch = new CountDownLatch(1);
                // Set inside the worker, so a cancel that runs before this line finds no latch to
                // release.
                mAsyncCountDownLatch = latch;
                ElecSignObserver elecSignObserver = new ElecSignObserver(mCommInterface)
                {
                    @Override
                    public void notifyMessage(ElecSignFrameData msg)
                    {
                        latch.countDown();
                        if (respCmd == msg.commandId)
                        {
                            onFrameListener.onCommResult(0,msg.data);
                        }
                        else if((byte)0xC2 == msg.commandId)
                        {
                            onFrameListener.onCommResult(-6,null);
                        }
                        else
                        {
                            onFrameListener.onCommResult(-1,null);
                        }
                    }
                };

                subject.registerObserver(elecSignObserver);
                int ret = elecSignObserver.sendData(frameData);
                if (ret < 0)
                {
                    LogUtils.debug("sendData err = {}", ret);
                    subject.removeObserver(elecSignObserver);
                    onFrameListener.onCommResult(-1,null);
                }
                else{
                    boolean result = false;
                    try
                    {
                        // A timeOut of 0 waits with no limit until a frame, cancel or close
                        // releases the latch.
                        if (0 == timeOut)
                        {
                            latch.await();
                            subject.removeObserver(elecSignObserver);
                        }
                        else
                        {
                            result = latch.await(timeOut, TimeUnit.MILLISECONDS);
                            subject.removeObserver(elecSignObserver);
                            if (!result)
                            {
                                LogUtils.error("time out");
                                onFrameListener.onCommResult(-3,null);
                            }
                        }
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        mThread = new Thread(runnable);
        mThread.start();
        return  0;
    }

    /**
     * Closes the link, then wakes the pending worker so it removes its observer from its captured
     * subject. It then clears every observer and all state, so isDeviceClosed reports true and
     * open(Context) looks the device up again.
     */
    @Override
    public void close()
    {
        if (null != mCommInterface)
        {
            mCommInterface.commClose();
        }

        CountDownLatch latch = mAsyncCountDownLatch;
        if (null != latch)
        {
            latch.countDown();
            mAsyncCountDownLatch = null;
        }

        mUsbCdc = null;
        mCommInterface = null;
        if (null != mSubject)
        {
            mSubject.removeAllObserver();
        }
        mSubject = null;
        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed()
    {
        boolean result = false;
        do
        {
            if ((null == mCommInterface) || (null == mSubject))
            {
                LogUtils.debug("Device is closed!");
                result = true;
                break;
            }
        } while (false);

        return result;
    }

    /**
     * Wraps the command byte and payload between the fixed stx 0x02 and etx 0x03; data may be
     * null, as with the 0xA3 command.
     */
    private ElecSignFrameData initFrameData(byte cmd, byte[] data)
    {
        ElecSignFrameData frameData = new ElecSignFrameData();
        frameData.stx = 0x02;
        frameData.etx = 0x03;
        frameData.commandId = cmd;
        frameData.data = data;
        return frameData;
    }

    private ElecSignFrameData getRespFrame(String key)
    {
        ElecSignFrameData frameData = mRespList.get(key);
        if (null != frameData)
        {
            mRespList.put(key, null);
        }
        return frameData;
    }

    private void setRespFrame(String key, ElecSignFrameData value)
    {
        mRespList.put(key,value);
    }


}
