/*
 * Emulates an NFC tag and builds the byte payloads it serves. The getNfcData methods check their
 * arguments and pass them to NfcUserMessage, and openNfc or openNfcExchangeCmd then start one
 * worker thread. The worker writes a fixed header into lParam, calls Ddi to open, configure and
 * power on, and loops until the deadline or until isRunning is cleared. Depending on the mode, the
 * loop only watches status, answers block reads from the payload itself, or passes each received
 * command to a listener. The open methods set the shared fields before Thread.start, and closeNfc
 * clears isRunning, joins the worker, and then powers off and closes.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.synerio.nfcusermessage.AarNdefRtd;
import com.synerio.nfcusermessage.CustomNdefRecord;
import com.synerio.nfcusermessage.NfcUserMessage;
import com.synerio.nfcusermessage.NfcUserMessageRecord;
import com.synerio.nfcusermessage.TextNdefRtd;
import com.synerio.nfcusermessage.UriNdefRtd;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * @Description: 卡模拟实现
 */
public class CardEmulationImpl implements CardEmulationHandler {
    /**
     * Status values compared with the return of Ddi.ddi_rf_get_status. The block-read and command
     * loops serve a reader only when the status equals one of these two. The direct-data loop
     * skips its 20 ms sleep only on TYPE_T2T.
     */
    private static final int TYPE_T2T = 20;
    private static final int TYPE_T4T = 21;
    /**
     * Command codes passed as the first argument of Ddi.ddi_rf_ioctl_for_java. Each run makes one
     * config call, then alternates get-command and set-response calls for each exchange in the two
     * serving loops.
     */
    private static final int DDI_RF_CTL_LM_CONFIG = 80;
    private static final int DDI_RF_CTL_LM_GET_CMD = 81;
    private static final int DDI_RF_CTL_LM_SET_RESPONSE = 82;
    /**
     * Seconds allowed for one worker run, compared as timeout * 1000L ms against the time taken
     * after power on, so 30 gives 30000 ms. The open methods reject values of zero or below.
     */
    private int timeout = 0;
    /**
     * The only worker thread. Each open method stops and joins the previous worker before
     * replacing it, and closeNfc joins it and sets it to null.
     */
    private Thread nfcThread;
    /**
     * Static, so every instance shares it. Volatile, so a false written by open or close on
     * another thread is seen by the worker loop. The worker also clears it itself on timeout and
     * on some setup failures.
     */
    private static volatile boolean isRunning = false;

    /**
     * Receives results from the two tag-data workers. cmdListener also receives results, and in
     * command mode it also supplies each response.
     */
    private OnCardEmulationListener listener;
    private OnCardEmulationCmdListener cmdListener;

    /**
     * The payload given to openNfc. inDataDouble holds two copies back to back, so a 16-byte block
     * read that runs past the end of inData continues from its start.
     */
    private byte[] inData;
    private byte[] inDataDouble;
    /**
     * Chooses which header values, T2T or T4T, the worker copies into the config.
     * openNfcExchangeCmd always sets T4T.
     */
    private NfcTagTypeEnum currentTagType = NfcTagTypeEnum.T2T;
    /**
     * When true (the default), openNfc runs runnableSp. When false, it runs the loop that answers
     * block reads itself. setDataHandleMode changes it.
     */
    private boolean isUseSpFlag = true;

    /**
     * @Description: 将字节数组转换成16进制字符串
     */
    protected String hex2String(byte[] hex, int len) {
        // Writes each of the first len bytes as two uppercase hex digits plus a space, so {0x50,
        // 0x01} with len 2 gives "50 01 ". len 0 gives "", and len must not exceed hex.length. It
        // is used only to log unrecognised commands.
        String result = "";
        for (int i = 0; i < len; i++) {
            String tmp = String.format("%02X ", hex[i]);
            result = result.concat(tmp);
        }
        return result;
    }

    /**
     * @Description: 直接进行传数据的处理方式
     */
    private final Runnable runnableSp = new Runnable() {
        int ret;
        byte offset;
        int i;

        @Override
        public void run() {
            // Both buffers are sized 328 plus the payload length, so the 78-byte config block, the
            // two length bytes and the whole of inData fit in lParam. wParam receives the reply,
            // and wplen[0] holds the reply length.
            byte[] lParam = new byte[328 + inData.length];
            int inDataLen = inData.length;
            byte[] wParam = new byte[328 + inData.length];
            int[] wplen = new int[1];

            LogUtils.debug("sp mode----thread:{}", Thread.currentThread());
            //Automatic polling parameter configuration
            offset = 0x00;
            // Header layout, traced: byte 0 is 0x01, bytes 1–10 hold NFCID1, byte 11 its length,
            // bytes 12–13 SENS_RES, byte 14 SEL_RES, bytes 15–29 the ATS historical bytes, and
            // byte 30 their length. That leaves offset at 31. The fixed += steps keep these
            // positions whatever the real lengths, so NFCID1 must fit in 10 bytes and the
            // historical bytes in 15.
            lParam[offset++] = 0x01;
            if (currentTagType == NfcTagTypeEnum.T2T) {
                // NFCID1 is read from the static field that setUid assigns. The other values come
                // from a new instance.
                T2T mT2T = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T2T.NFCID1.length;//NFCID length
                System.arraycopy(mT2T.SENS_RES, 0, lParam, offset, mT2T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT2T.SEL_RES;//SEL_RES
                System.arraycopy(mT2T.ATS_HistoricalByte, 0, lParam, offset, mT2T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT2T.ATS_HistoricalByte.length;//ATS_HistoricalByte length
            } else {
                T4T mT4T = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T4T.NFCID1.length;//NFCID length
                System.arraycopy(mT4T.SENS_RES, 0, lParam, offset, mT4T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT4T.SEL_RES;//SEL_RES
                System.arraycopy(mT4T.ATS_HistoricalByte, 0, lParam, offset, mT4T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4T.ATS_HistoricalByte.length;//ATS_HistoricalByte length
            }
            // The 47 bytes after offset 31 are left as allocated (zero here), giving a fixed
            // 78-byte block. The payload length then lands at bytes 78–79.
            int lplen = offset + 47;
            offset += 47;

            //sys_init
            Ddi.ddi_ddi_sys_init();
            //open
            ret = Ddi.ddi_rf_open();
            // If open fails, isRunning is cleared and ret is reported to the listener. The run
            // then ends before any config call.
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            if (ret != 0) {
                isRunning = false;
                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }

            try {
                LogUtils.debug("offset:{} inDataLen:{}", offset, inDataLen);
                //添加输入包长度
                lParam[offset++] = (byte) ((0xFF00 & inDataLen) >> 8);
                lParam[offset++] = (byte) (0x00FF & inDataLen);
                lplen += 2;

                System.arraycopy(inData, 0, lParam, offset, inDataLen);
                offset += inDataLen;
            } catch (Exception e) {
                // A failed copy is only logged. The run ends here and the listener is not called.
                LogUtils.error("current thread:{} ", Thread.currentThread());
                LogUtils.error("Added inData error", e);

                return;
            }

            lplen += inDataLen;

            // Every ioctl in this file presets the reply length to 1 and the first reply byte to
            // 0. Afterwards wplen[0] is read back as the reply length.
            wplen[0] = 1;
            wParam[0] = 0x00;
            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
            // In this mode the whole payload goes with the config call. A non-zero ret is reported
            // and ends the run.
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }

            // The deadline starts here, after config and power on. With timeout 5, the first check
            // after more than 5000 ms reports -3, clears isRunning and leaves the loop.
            long startTime = System.currentTimeMillis();
            while (isRunning) {
                try {
                    if ((System.currentTimeMillis() - startTime) > (timeout * 1000L)) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }

                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                    // No commands are fetched here; the loop only polls status and checks the
                    // deadline. It sleeps 20 ms between polls unless the status equals TYPE_T2T,
                    // in which case it polls again at once.
                    if (ret != TYPE_T2T) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // An interrupt from openNfc, openNfcExchangeCmd or closeNfc ends the
                            // sleep early. It is only logged, and the loop condition then sees
                            // isRunning.
                            LogUtils.error("Thread sleep 100ms exception:{}", e.toString());
                        }
                    }
                } catch (Exception e) {
                    // Any exception is reported as -1 and the loop continues. Only the deadline or
                    // a cleared isRunning ends it.
                    LogUtils.error("Thread exception", e);
                    if (listener != null) {
                        listener.onProcessResult(-1, "Thread exception: " + e.getMessage());
                    }
                    continue;
                }
            }

            // Reached after a timeout or once isRunning is cleared. closeNfc joins this thread
            // before its own poweroff and close, so this runs first.
            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();
            LogUtils.debug("ddi_rf_close ret:{}", ret);
        }
    };


    /**
     * @Description: 按应用方需求进行处理的方式
     */
    private final Runnable runnable = new Runnable() {
        int ret;
        byte offset;
        int i;

        // These buffers are created once with this Runnable and reused by every run, by the config
        // call and by each command exchange. Their size, 328, is also the capacity sent in each
        // get-command request.
        byte[] lParam = new byte[328];
        int lplen;
        byte[] wParam = new byte[328];
        int wplen[] = new int[1];

        @Override
        public void run() {
            //Automatic polling parameter configuration
            offset = 0x00;
            lParam[offset++] = 0x01;
            LogUtils.debug("ap mode----thread:{}", Thread.currentThread());
            if (currentTagType == NfcTagTypeEnum.T2T) {
                T2T mT2T = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T2T.NFCID1.length;//NFCID length
                System.arraycopy(mT2T.SENS_RES, 0, lParam, offset, mT2T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT2T.SEL_RES;//SEL_RES
                System.arraycopy(mT2T.ATS_HistoricalByte, 0, lParam, offset, mT2T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT2T.ATS_HistoricalByte.length;//ATS_HistoricalByte length
            } else {
                T4T mT4T = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T4T.NFCID1.length;//NFCID length
                System.arraycopy(mT4T.SENS_RES, 0, lParam, offset, mT4T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT4T.SEL_RES;//SEL_RES
                System.arraycopy(mT4T.ATS_HistoricalByte, 0, lParam, offset, mT4T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4T.ATS_HistoricalByte.length;//ATS_HistoricalByte length
            }
            // The same 78-byte block as direct mode, but no payload is appended. Data is served
            // block by block below.
            lplen = offset + 47;

            //sys_init
            Ddi.ddi_ddi_sys_init();
            //open
            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            // If open fails, isRunning is cleared, ret is reported, and the run ends before
            // config.
            if (ret != 0) {
                isRunning = false;
                listener.onProcessResult(ret, "ddi_rf_open fail");
                return;
            }

            wplen[0] = 1;
            wParam[0] = 0x00;
            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
            LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam, 0, wplen[0])));
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_ioctl_for_java fail ret:" + ret);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (ret != 0) {
                listener.onProcessResult(ret, "ddi_rf_poweron fail ret:" + ret);
                return;
            }

            //循环读取
            boolean isLoopExit = false;
            // Timeout works as in direct mode: -3 is reported and isRunning cleared once timeout *
            // 1000 ms have passed.
            long startTime = System.currentTimeMillis();
            while (isRunning) {
                try {
                    if ((System.currentTimeMillis() - startTime) > (timeout * 1000L)) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        listener.onProcessResult(-3, "timeout");
                        break;
                    }

                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                    // Only a status equal to TYPE_T2T or TYPE_T4T leads on to serving a reader.
                    // Any other status sleeps 20 ms and polls again.
                    if (ret == TYPE_T2T) {
                    } else if (ret == TYPE_T4T) {
                    } else {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            LogUtils.error("Thread sleep 100ms exception:{}", e.toString());
                        }
                        continue;
                    }

                    // A reader seen anew is served again after an earlier one halted the tag.
                    isLoopExit = false;
                    while (!isLoopExit) {
                        // The get-command request is four bytes giving the buffer capacity
                        // big-endian: 328 is 00 00 01 48. The command arrives in wParam with its
                        // length in wplen[0].
                        lplen = 0;
                        lParam[lplen++] = (byte) ((lParam.length >> 24) & 0xFF);
                        lParam[lplen++] = (byte) ((lParam.length >> 16) & 0xFF);
                        lParam[lplen++] = (byte) ((lParam.length >> 8) & 0xFF);
                        lParam[lplen++] = (byte) (lParam.length & 0xFF);
                        wplen[0] = 1;
                        wParam[0] = 0x00;
                        LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
                        ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_GET_CMD, lplen, lParam, wplen, wParam);
                        LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                        // For GET_CMD, a return of -2 means ask again while running. Any other
                        // non-zero return leaves the inner loop, and the outer loop polls status again.
                        if (0 == ret) {
                        } else if (-2 == ret && isRunning) {
                            // isRunning must be checked here because the inner loop's own
                            // condition tests only isLoopExit. Without the check, a stop request
                            // would not end repeated -2 retries.
                            continue;
                        } else {
                            break;
                        }
                        LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam, 0, wplen[0])));

                        // Only a four-byte command starting with 0x30 is answered with payload
                        // data.
                        if (0x30 == (wParam[0] & 0xFF) && 4 == wplen[0]) {
                            int start_block_no = 0;
                            // The block number is the second byte read as unsigned. 0x85 is -123
                            // as a Java byte; & 0x7F gives 5, and adding 0x80 gives 133, the same
                            // as wParam[1] & 0xFF.
                            if (wParam[1] < 0) {
                                start_block_no = wParam[1] & 0x7F;
                                start_block_no = start_block_no + 0x80;
                            } else {
                                start_block_no = wParam[1];
                            }
                            LogUtils.debug("start_block_no:{}", start_block_no);

                            // The buffer is cleared first, so no bytes from the four-byte request
                            // header remain in the 16-byte reply written from index 0.
                            Arrays.fill(lParam, (byte) 0x00);
                            lplen = 0;

                            // The reply is 16 bytes starting at byte block * 4. If that range lies
                            // inside inData it is copied directly. Otherwise each index is taken
                            // modulo the doubled buffer's length: with 40 bytes of inData and
                            // block 8, 32 + 16 = 48 > 40, and indices 40–47 give inData[0..7].
                            // With empty inData the modulo divides by zero, and the outer catch
                            // reports -1.
                            if (start_block_no * 4 + 16 <= inData.length) {
                                System.arraycopy(inData, start_block_no * 4, lParam, lplen, 16);
                            } else {
                                for (i = 0; i < 16; i++) {
                                    lParam[lplen + i] = inDataDouble[(start_block_no * 4 + i) % inDataDouble.length];
                                }
                            }
                            lplen += 16;

                            LogUtils.debug("lParam 2: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
                            // If the set-response call fails, the isRunning check below is skipped
                            // and the next command is requested.
                            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_SET_RESPONSE, lplen, lParam, wplen, wParam);
                            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                            if (ret != 0) {
                                continue;
                            }
                        } else if (0x50 == (wParam[0] & 0xFF) && 0x00 == wParam[1] && 4 == wplen[0]) {
                            // A four-byte command 0x50 0x00 ends this reader's session. The inner
                            // loop exits and status polling resumes; isLoopExit is reset before
                            // the next session.
                            LogUtils.debug("HLTA");
                            isLoopExit = true;
                            break;
                        } else {
                            // Any other command is logged and gets no reply. The loop asks for the
                            // next command.
                            LogUtils.debug("err: fail to identify. tips:{}", hex2String(wParam, wplen[0]));
                        }

                        // A stop request is checked after each handled command, so closeNfc takes
                        // effect between exchanges.
                        if (!isRunning) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception is reported as -1, and polling status continues until the
                    // deadline or a stop.
                    LogUtils.error("Thread exception", e);
                    if (listener != null) {
                        listener.onProcessResult(-1, "Thread exception: " + e.getMessage());
                    }
                    continue;
                }
            }

            // Runs once the outer loop ends; closeNfc joins the thread first, so this comes before
            // closeNfc's own calls.
            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();
            LogUtils.debug("ddi_rf_close ret:{}", ret);
        }
    };


    /**
     * @Description: 交换apdu命令方式
     */
    private final Runnable runnableCmd = new Runnable() {
        int ret;
        byte offset;
        int i;

        // The 2048-byte buffers are reused by every run. The capacity sent in each get-command
        // request is therefore 00 00 08 00.
        final byte[] lParam = new byte[2048];
        int lplen;
        final byte[] wParam = new byte[2048];
        final int[] wplen = new int[1];

        @Override
        public void run() {
            //Automatic polling parameter configuration
            offset = 0x00;
            lParam[offset++] = 0x01;
            LogUtils.debug("T4T apdu cmd----thread:{}", Thread.currentThread());
            if (currentTagType == NfcTagTypeEnum.T2T) {
                T2T mT2T = new T2T();
                System.arraycopy(T2T.NFCID1, 0, lParam, offset, T2T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T2T.NFCID1.length;//NFCID length
                System.arraycopy(mT2T.SENS_RES, 0, lParam, offset, mT2T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT2T.SEL_RES;//SEL_RES
                System.arraycopy(mT2T.ATS_HistoricalByte, 0, lParam, offset, mT2T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT2T.ATS_HistoricalByte.length;//ATS_HistoricalByte length
            } else {
                T4T mT4T = new T4T();
                System.arraycopy(T4T.NFCID1, 0, lParam, offset, T4T.NFCID1.length);
                offset += 10;
                lParam[offset++] = (byte) T4T.NFCID1.length;//NFCID length
                System.arraycopy(mT4T.SENS_RES, 0, lParam, offset, mT4T.SENS_RES.length);
                offset += 2;
                lParam[offset++] = mT4T.SEL_RES;//SEL_RES
                System.arraycopy(mT4T.ATS_HistoricalByte, 0, lParam, offset, mT4T.ATS_HistoricalByte.length);
                offset += 15;
                lParam[offset++] = (byte) mT4T.ATS_HistoricalByte.length;//ATS_HistoricalByte length
            }
            // Same 78-byte config block as the other workers; openNfcExchangeCmd has already
            // forced the T4T header.
            lplen = offset + 47;

            //sys_init
            Ddi.ddi_ddi_sys_init();
            //open
            ret = Ddi.ddi_rf_open();
            LogUtils.debug("ddi_rf_open ret:{}", ret);
            // Each setup failure in this worker clears isRunning, calls ddi_rf_close, and reports
            // ret to cmdListener with a null command.
            if (ret != 0) {
                isRunning = false;
                Ddi.ddi_rf_close();
                cmdListener.onExchangeCmd(ret, "ddi_rf_open fail", null);
                return;
            }

            wplen[0] = 1;
            wParam[0] = 0x00;
            LogUtils.debug("lplen:{}", lplen);
            LogUtils.debug("配置信息lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_CONFIG, lplen, lParam, wplen, wParam);
            LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
            LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam, 0, wplen[0])));
            if (ret != 0) {
                isRunning = false;
                Ddi.ddi_rf_close();
                cmdListener.onExchangeCmd(ret, "config parameters fail", null);
                return;
            }

            ret = Ddi.ddi_rf_poweron(0x80000000);
            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
            if (ret != 0) {
                isRunning = false;
                Ddi.ddi_rf_close();
                cmdListener.onExchangeCmd(ret, "powerOn fail", null);
                return;
            }

            //循环读取
            long startTime = System.currentTimeMillis();
            while (isRunning) {
                try {
                    // When the deadline passes, -3 is sent with a null command and the run ends.
                    if ((System.currentTimeMillis() - startTime) > (timeout * 1000L)) {
                        LogUtils.debug("timeout");
                        isRunning = false;
                        cmdListener.onExchangeCmd(-3, "timeout", null);
                        break;
                    }

                    ret = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status ret: {}", ret);
                    // A status other than TYPE_T2T or TYPE_T4T polls again at once, with no sleep
                    // in this loop.
                    if (ret == TYPE_T2T) {
                    } else if (ret == TYPE_T4T) {
                    } else {
                        continue;
                    }

                    // This loop is keyed on isRunning, so the -2 retry below still stops once the
                    // flag is cleared. Any other non-zero ret goes back to status polling.
                    while (isRunning) {
                        lplen = 0;
                        lParam[lplen++] = (byte) ((lParam.length >> 24) & 0xFF);
                        lParam[lplen++] = (byte) ((lParam.length >> 16) & 0xFF);
                        lParam[lplen++] = (byte) ((lParam.length >> 8) & 0xFF);
                        lParam[lplen++] = (byte) (lParam.length & 0xFF);
                        wplen[0] = 1;
                        wParam[0] = 0x00;
                        LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(lParam, 0, lplen)));
                        ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_GET_CMD, lplen, lParam, wplen, wParam);
                        LogUtils.debug("ddi_rf_ioctl_for_java ret:{} wplen:{}", ret, wplen[0]);
                        if (0 == ret) {
                        } else if (-2 == ret) {
                            continue;
                        } else {
                            break;
                        }
                        LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(wParam, 0, wplen[0])));

                        //将收到的APDU命令交给监听者获取响应
                        byte[] responseData = cmdListener.onExchangeCmd(ret, "", Arrays.copyOfRange(wParam, 0, wplen[0]));
                        LogUtils.debug("responseData:{}", ByteUtils.byteArray2HexString(responseData));
                        // The listener is given a copy of the first wplen[0] bytes, with ret 0 and
                        // an empty message. Whatever it returns is sent whole, with its own
                        // length. A null return sends nothing, and the loop waits for the next
                        // command. The set-response result is only logged.
                        if (null != responseData) {
                            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_LM_SET_RESPONSE, responseData.length, responseData, wplen, wParam);
                            LogUtils.debug("ddi_rf_ioctl_for_java ret:{}", ret);
                        }
                    }
                } catch (Exception e) {
                    // An exception is reported as -1 with a null command, and the outer loop keeps
                    // polling.
                    LogUtils.error("Thread exception", e);
                    if (cmdListener != null) {
                        cmdListener.onExchangeCmd(-1, "Thread exception:" + e.getMessage(), null);
                    }
                    continue;
                }
            }

            // Reached after a timeout or a stop, so the RF is powered off and closed once the
            // exchange loop ends.
            Ddi.ddi_rf_poweroff();
            ret = Ddi.ddi_rf_close();
            LogUtils.debug("ddi_rf_close ret:{}", ret);
        }
    };

    /**
     * @Description: 卡模拟实现构造函数
     */
    public CardEmulationImpl(Context context) {

    }

    /**
     * @Description: 获取带金额内容的byte流
     */
    @Override
    public byte[] getNfcDataWithAmt(NfcTagTypeEnum tagType, String amt, String languageCodeAmt, String activityFullName, String activityData, String packageName) {
        LogUtils.debug("getNfcDataWithAmt tagType:{} amt:{} languageCodeAmt:{}", tagType, amt, languageCodeAmt);
        LogUtils.debug("activityFullName:{} activityData:{} packageName:{}", activityFullName, activityData, packageName);
        // Returns null if tagType is null or amt, activityFullName or packageName is empty.
        // languageCodeAmt and activityData are not checked and are passed on as given.
        if (null == tagType || TextUtils.isEmpty(amt) || TextUtils.isEmpty(activityFullName) || TextUtils.isEmpty(packageName)) {
            LogUtils.error("amt/activityFullName/packageName is null");
            return null;
        } else {
            NfcUserMessage nfcUserMessage = new NfcUserMessage();
            return nfcUserMessage.getAppWithAmtData(tagType.getValue(), amt, languageCodeAmt, activityFullName, activityData, packageName);
        }
    }

    /**
     * @Description: 获取Text内容的byte流
     */
    @Override
    public byte[] getNfcDataWithText(NfcTagTypeEnum tagType, String languageCode, String text) {
        LogUtils.debug("getNfcDataWithText tagType:{} languageCode:{} text:{}", tagType, languageCode, text);
        // Returns null if tagType is null or languageCode or text is empty. Otherwise it builds
        // the bytes with 0 as the second argument.
        if (null == tagType || TextUtils.isEmpty(languageCode) || TextUtils.isEmpty(text)) {
            LogUtils.error("languageCode/text is null");
            return null;
        } else {
            NfcUserMessage nfcUserMessage = new NfcUserMessage();
            return nfcUserMessage.getNfcTextData(tagType.getValue(), 0, languageCode, text);
        }
    }

    /**
     * @Description: 获取uri内容的byte流
     */
    @Override
    public byte[] getNfcDataWithUri(NfcTagTypeEnum tagType, int uriProtocols, String uri) {
        LogUtils.debug("getNfcDataWithUri tagType:{} uriProtocols:{} uri:{}", tagType, uriProtocols, uri);
        // uriProtocols must lie in 0 to 0x24 inclusive, and uri must not be empty. Any other input
        // returns null.
        if (null == tagType || uriProtocols < 0 || uriProtocols > 0x24 || TextUtils.isEmpty(uri)) {
            LogUtils.error("uriProtocols/uri is null");
            return null;
        } else {
            NfcUserMessage nfcUserMessage = new NfcUserMessage();
            return nfcUserMessage.getNfcUriData(tagType.getValue(), uriProtocols, uri);
        }
    }

    /**
     * @Description: 获取自定义内容的byte流
     */
    @Override
    public byte[] getNfcDataWithUserMessage(NfcTagTypeEnum tagType, NdefUserMessageRecord ndefUserMessageRecord) {
        LogUtils.debug("getNfcDataWithUserMessage tagType:{} nfcUserMessageRecord:{}", tagType, ndefUserMessageRecord);
        // Returns null if either argument is null.
        if (null == tagType || null == ndefUserMessageRecord) {
            LogUtils.error("tagType/nfcUserMessageRecord is null");
            return null;
        } else {
            try {
                NfcUserMessageRecord nfcRecord = new NfcUserMessageRecord();
                // Each array that is non-null and non-empty is copied element by element into the
                // library's record types. A null or empty array leaves that field unset. The same
                // pattern repeats for the uri, aar and custom arrays below.
                if ((null != ndefUserMessageRecord.getTextArray()) && (ndefUserMessageRecord.getTextArray().length > 0)) {
                    final int len = ndefUserMessageRecord.getTextArray().length;
                    LogUtils.debug("textArray isn't null, len:{}", len);
                    nfcRecord.textArray = new TextNdefRtd[len];
                    for (int i = 0; i < len; i++) {
                        NdefTextRtd rtd = ndefUserMessageRecord.getTextArray()[i];
                        TextNdefRtd textNdefRtd = new TextNdefRtd();
                        textNdefRtd.encode = rtd.getEncode();
                        textNdefRtd.text = rtd.getText();
                        textNdefRtd.languageCode = rtd.getLanguageCode();
                        nfcRecord.textArray[i] = textNdefRtd;
                    }
                }

                if ((null != ndefUserMessageRecord.getUriArray()) && (ndefUserMessageRecord.getUriArray().length > 0)) {
                    final int len = ndefUserMessageRecord.getUriArray().length;
                    LogUtils.debug("uriArray isn't null, len:{}", len);
                    nfcRecord.uriArray = new UriNdefRtd[len];
                    for (int i = 0; i < len; i++) {
                        NdefUriRtd rtd = ndefUserMessageRecord.getUriArray()[i];
                        UriNdefRtd uriNdefRtd = new UriNdefRtd();
                        uriNdefRtd.uiProtocol = rtd.getUiProtocol();
                        uriNdefRtd.uri = rtd.getUri();
                        nfcRecord.uriArray[i] = uriNdefRtd;
                    }
                }

                if ((null != ndefUserMessageRecord.getAarArray()) && (ndefUserMessageRecord.getAarArray().length > 0)) {
                    final int len = ndefUserMessageRecord.getAarArray().length;
                    LogUtils.debug("AarArray isn't null, len:{}", len);
                    nfcRecord.AarArray = new AarNdefRtd[len];
                    for (int i = 0; i < len; i++) {
                        NdefAarRtd rtd = ndefUserMessageRecord.getAarArray()[i];
                        AarNdefRtd aarNdefRtd = new AarNdefRtd();
                        aarNdefRtd.packageName = rtd.getPackageName();
                        nfcRecord.AarArray[i] = aarNdefRtd;
                    }
                }

                if ((null != ndefUserMessageRecord.getCustomArray()) && (ndefUserMessageRecord.getCustomArray().length > 0)) {
                    final int len = ndefUserMessageRecord.getCustomArray().length;
                    LogUtils.debug("customArray isn't null, len:{}", len);
                    nfcRecord.customArray = new CustomNdefRecord[len];
                    for (int i = 0; i < len; i++) {
                        NdefCustomRecord rtd = ndefUserMessageRecord.getCustomArray()[i];
                        CustomNdefRecord customNdefRecord = new CustomNdefRecord();
                        customNdefRecord.id = rtd.getId();
                        customNdefRecord.type = rtd.getType();
                        customNdefRecord.tnf = rtd.getTnf();
                        customNdefRecord.payLoad = rtd.getPayLoad();
                        nfcRecord.customArray[i] = customNdefRecord;
                    }
                }

                // The library record, holding only the arrays that were set, is passed with the
                // tag type's value, and its result is returned unchanged.
                NfcUserMessage nfcUserMessage = new NfcUserMessage();
                return nfcUserMessage.getNfcUserMessage(tagType.getValue(), nfcRecord);
            } catch (Exception e) {
                // Any exception while copying or building, such as a null element in one of the
                // arrays, is logged and gives null.
                LogUtils.error("getNfcDataWithUserMessage error:{}", e);
                return null;
            }
        }
    }

    /**
     * @Description: 卡模拟开始(直接发送nfc数据)
     */
    @Override
    public int openNfc(NfcTagTypeEnum tagType, byte[] nfcData, int timeout, OnCardEmulationListener listener) {
        // Returns -2 if the listener, tagType or nfcData is null, or if timeout is not positive.
        // No state changes on that path.
        LogUtils.debug("openNdef type:{} timeout:{}", tagType, timeout);
        if (null == listener || null == tagType || null == nfcData || timeout <= 0) {
            LogUtils.error("Parameters invalid");
            return -2;
        }

        // The previous worker is stopped first: the flag is cleared, the interrupt ends any sleep,
        // and join waits until that worker has powered off and closed. Only then is a new one
        // configured.
        if (null != nfcThread) {
            isRunning = false;
            try {
                LogUtils.debug("nfcThread is exist, close ----");
                nfcThread.interrupt();
                nfcThread.join();
                LogUtils.debug("join ----isInterrupted:{}", nfcThread.isInterrupted());
            } catch (Exception e) {
                LogUtils.error("openNfc error:{}", e.getMessage());
            }
            nfcThread = null;
        }

        // These fields are assigned before Thread.start, which makes them visible to the worker.
        // The caller's nfcData array itself is kept, so later changes to it show up in the data
        // served.
        this.listener = listener;
        this.inData = nfcData;
        this.timeout = timeout;
        this.currentTagType = tagType;
        // For 40 payload bytes this builds an 80-byte array holding the payload twice, which the
        // block-read loop uses to wrap reads.
        inDataDouble = new byte[inData.length * 2];
        System.arraycopy(inData, 0, inDataDouble, 0, inData.length);
        System.arraycopy(inData, 0, inDataDouble, inData.length, inData.length);

        // Must be set before start; otherwise the new worker's loop would not run.
        isRunning = true;

        if (isUseSpFlag) {
            nfcThread = new Thread(runnableSp);
            nfcThread.setName("NfcSpThread");
            nfcThread.start();
        } else {
            nfcThread = new Thread(runnable);
            nfcThread.setName("NfcApThread");
            nfcThread.start();
        }

        // 0 means only that the worker was started. Setup and exchange results arrive later
        // through the listener.
        return 0;
    }


    /**
     * @Description: 卡模拟模式进行命令交换，Tag类型默认为T4T
     */
    @Override
    public int openNfcExchangeCmd(int timeout, OnCardEmulationCmdListener listener) {
        LogUtils.debug("openNfcExchangeCmd timeout:{}", timeout);
        // Returns -2 if the listener is null or timeout is not positive. Otherwise it stores both,
        // forces T4T, and replaces any running worker with the command worker.
        if (null == listener || timeout <= 0) {
            LogUtils.error("Parameters invalid");
            return -2;
        } else {
            cmdListener = listener;
            this.timeout = timeout;
            this.currentTagType = NfcTagTypeEnum.T4T;
            // Same stop-and-join sequence as openNfc, so only one worker uses the RF calls at a
            // time.
            if (null != nfcThread) {
                isRunning = false;
                try {
                    LogUtils.debug("nfcCmdThread is exist, close ----");
                    nfcThread.interrupt();
                    nfcThread.join();
                    LogUtils.debug("join ----isInterrupted:{}", nfcThread.isInterrupted());
                } catch (Exception e) {
                    LogUtils.error("openNfcExchangeCmd error:{}", e.getMessage());
                }
                nfcThread = null;
            }
            isRunning = true;
            nfcThread = new Thread(runnableCmd);
            nfcThread.setName("NfcCmdThread");
            nfcThread.start();
            return 0;
        }
    }

    /**
     * @Description: 关闭非接触式卡模拟
     */
    @Override
    public void closeNfc() {
        LogUtils.debug("closeNfc");
        try {
            // The flag is cleared before the join, so the worker's loop ends and it runs its own
            // shutdown. Poweroff and close are then called here even when no worker existed.
            // Catching Error as well keeps failures from these calls inside this method.
            isRunning = false;
            if (null != nfcThread) {
                try {
                    nfcThread.interrupt();
                    nfcThread.join();
                } catch (Exception e) {
                    LogUtils.error("closeNfc error:{}", e.getMessage());
                }
                nfcThread = null;
            }
            Ddi.ddi_rf_poweroff();
            LogUtils.debug("closeNfc ddi_rf_close ret:{}", Ddi.ddi_rf_close());
        } catch (Exception | Error e) {
            LogUtils.error("closeNfc error:{}", e.getMessage());
        }
    }

    /**
     * @Description: 设置卡模拟UID号
     */
    @Override
    public int setUid(NfcTagTypeEnum tagType, byte[] uid) {
        LogUtils.debug("setUid type:{} uid:{}", tagType, ByteUtils.byteArray2HexString(uid));
        // Accepts only a 4-byte uid, although the header leaves room for 10; anything else returns
        // -2.
        if (null == tagType || null == uid || uid.length != 4) {
            LogUtils.error("Parameters invalid");
            return -2;
        }

        // The static NFCID1 is replaced, so every later worker run for that tag type uses it,
        // whichever instance starts it. The array itself is stored, and the header is built when a
        // worker starts, so a running emulation is not affected.
        if (tagType == NfcTagTypeEnum.T2T) {
            T2T.NFCID1 = uid;
        } else {
            T4T.NFCID1 = uid;
        }
        return 0;
    }

    public void setDataHandleMode(boolean isUseFastMode) {
        // Read only by openNfc when it starts a worker, so it affects the next openNfc and not the
        // current run.
        this.isUseSpFlag = isUseFastMode;
    }

    private CardEmulationImpl() {

    }

}
