package com.dorvovan.external;

import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;

import java.io.ByteArrayOutputStream;

/**
 * Frame layer of the external PIN pad link (the pad also drives its LCD, card reader and keys).
 *
 * <p>Wire format, the one pinpad/ImportMkey parses and answers:
 * <ul>
 * <li>fid 0x12: {@code 01 12 CMD LEN DATA 03 SUM}, LEN one byte;</li>
 * <li>fid 0x15: {@code 01 15 CMD LEN_HI LEN_LO DATA 03 SUM};</li>
 * <li>fid 0x13: {@code 01 13 CMD SUM}, a short frame without data, acked by the pad;</li>
 * <li>SUM is the 8-bit sum of 01, fid, cmd, the low length byte, the data bytes and 03 (the high
 * length byte of a 0x15 frame is not summed: ImportMkey sums {@code data.length & 0xFF});</li>
 * <li>ack {@code 01 13 20 34}; a 0x13 frame with 0x2F (or another command byte) reports a failure
 * and one with 0x8C or 0xBC a cancel on the pad. Extra leading 0x01 bytes are skipped.</li>
 * </ul>
 * Choices where the tree is silent: an extended command byte ({@code exCmd}) goes as the first
 * data byte; a 0x12 frame whose data is longer than 255 bytes goes as a 0x15 frame (same command);
 * the pad acks every 0x12/0x15 frame and then, for a command with an answer, sends one data frame
 * (0x12 or 0x15) whose command byte echoes the request's. Receiving data skips acks, so a caller
 * may or may not wait for the ack first.
 *
 * <p>Time units, as the callers use them: {@code receiveFrameData}, {@code receiveAckFrame},
 * {@code receiveTextFrame} and {@code sectionFrameData} take milliseconds;
 * {@code sendFrameData(..., out, t)}, {@code sendExtendFrameData(..., t, out)} and the
 * asynchronous {@code sendFrameData(..., timeout, listener)} take seconds.
 *
 * <p>Every send opens the link first (callers close it after each exchange). Return codes: 0 or a
 * count on success, -1 link or pad error, -3 timeout, -6 cancelled.
 */
public class ExternalComm extends FrameLink {

    private static final byte SOH = 0x01;
    private static final byte ETX = 0x03;
    private static final byte FID_SHORT = 0x13;
    private static final byte FID_DATA = 0x12;
    private static final byte FID_LONG = 0x15;
    private static final byte CMD_ACK = 0x20;
    private static final byte CMD_CANCEL = (byte) 0x8C;
    private static final byte CMD_CANCEL2 = (byte) 0xBC;

    public ExternalComm(CommInterface commInterface) {
        super(commInterface);
    }

    /** Sends one frame; data may be null. Returns 0, or -1 on a link error. */
    public int sendFrameData(byte fid, byte cmd, byte[] data) {
        return writeFrame(encode(fid, cmd, data));
    }

    /**
     * Sends one frame and waits up to timeoutSec seconds for its answer: the ack, then, if out is
     * not null, the data frame, copied into out. The cancel 0x13 0x8C is only sent (its ack is the
     * caller's to wait for). Returns 0 on success.
     */
    public int sendFrameData(byte fid, byte cmd, byte[] data, byte[] out, int timeoutSec) {
        return exchange(fid, cmd, data, out, timeoutSec * 1000L);
    }

    /**
     * Sends one frame and returns 0 once it is out; the answer (a data frame, skipping acks) comes
     * to the listener on another thread within timeoutSec seconds (0: no limit), else -3; a cancel
     * gives -6.
     */
    public int sendFrameData(byte fid, byte cmd, byte[] data, int timeoutSec, OnFrameListener listener) {
        int ret = sendFrameData(fid, cmd, data);
        if (ret != 0) {
            return ret;
        }
        if (listener != null) {
            waitAsync(DATA_FILTER, timeoutSec * 1000L, listener);
        }
        return 0;
    }

    /** As {@link #sendFrameData(byte, byte, byte[], byte[], int)}, the time in milliseconds. */
    public int sectionFrameData(byte fid, byte cmd, byte[] data, byte[] out, int timeoutMs) {
        return exchange(fid, cmd, data, out, timeoutMs);
    }

    /** Sends a frame whose data is exCmd followed by data. */
    public int sendExtendFrameData(byte fid, byte cmd, byte exCmd, byte[] data) {
        return sendFrameData(fid, cmd, withExCmd(exCmd, data));
    }

    /** Sends a frame whose data is exCmd followed by data, and waits as sendFrameData(..., out, t). */
    public int sendExtendFrameData(byte fid, byte cmd, byte exCmd, byte[] data, int timeoutSec, byte[] out) {
        return exchange(fid, cmd, withExCmd(exCmd, data), out, timeoutSec * 1000L);
    }

    /**
     * Waits up to timeoutMs for a data frame (acks are skipped) and copies its data into out.
     * Returns the count of bytes copied, -1 if the pad answers with a failure, -6 with a cancel,
     * -3 on timeout.
     */
    public int receiveFrameData(byte[] out, int timeoutMs) {
        Frame[] got = new Frame[1];
        int ret = waitFrame(DATA_FILTER, timeoutMs, got);
        if (ret < 0) {
            return ret;
        }
        byte[] data = got[0].data;
        int n = out == null ? data.length : Math.min(data.length, out.length);
        if (out != null) {
            System.arraycopy(data, 0, out, 0, n);
        }
        return n;
    }

    /** Waits up to timeoutMs for the ack. Returns 0, -1 on a failure frame, -6 on cancel, -3 on timeout. */
    public int receiveAckFrame(int timeoutMs) {
        Frame[] got = new Frame[1];
        int ret = waitFrame(ACK_FILTER, timeoutMs, got);
        return ret < 0 ? ret : 0;
    }

    /**
     * Waits up to timeoutMs for a data frame whose command byte is cmd (the pad's text/status
     * frame of a reader step); other frames stay for later reads. Returns 0 or a wait error.
     */
    public int receiveTextFrame(int timeoutMs, final int cmd) {
        Frame[] got = new Frame[1];
        int ret = waitFrame(new FrameFilter() {
            @Override
            public int accept(Frame f) {
                if (f.fid == FID_SHORT) {
                    return shortFrameResult(f);
                }
                return (f.cmd & 0xFF) == (cmd & 0xFF) ? 1 : 0;
            }
        }, timeoutMs, got);
        return ret < 0 ? ret : 0;
    }

    private int exchange(byte fid, byte cmd, byte[] data, byte[] out, long timeoutMs) {
        int ret = sendFrameData(fid, cmd, data);
        if (ret != 0 || (fid == FID_SHORT && cmd == CMD_CANCEL)) {
            return ret;
        }
        ret = receiveAckFrame((int) Math.min(Integer.MAX_VALUE, timeoutMs));
        if (ret != 0) {
            LogUtils.debug("ack err {}", ret);
            return ret;
        }
        if (out == null) {
            return 0;
        }
        ret = receiveFrameData(out, (int) Math.min(Integer.MAX_VALUE, timeoutMs));
        if (ret <= 0) {
            return ret == 0 ? RET_ERROR : ret;
        }
        return 0;
    }

    /** A 0x13 frame other than the ack: a cancel on the pad (-6) or a failure (-1). */
    private static int shortFrameResult(Frame f) {
        if (f.cmd == CMD_ACK) {
            return 0;
        }
        return (f.cmd == CMD_CANCEL || f.cmd == CMD_CANCEL2) ? RET_CANCEL : RET_ERROR;
    }

    private static final FrameFilter DATA_FILTER = new FrameFilter() {
        @Override
        public int accept(Frame f) {
            return f.fid == FID_SHORT ? shortFrameResult(f) : 1;
        }
    };

    private static final FrameFilter ACK_FILTER = new FrameFilter() {
        @Override
        public int accept(Frame f) {
            if (f.fid != FID_SHORT) {
                return 0;
            }
            return f.cmd == CMD_ACK ? 1 : shortFrameResult(f);
        }
    };

    private static byte[] withExCmd(byte exCmd, byte[] data) {
        int len = data == null ? 0 : data.length;
        byte[] all = new byte[len + 1];
        all[0] = exCmd;
        if (len > 0) {
            System.arraycopy(data, 0, all, 1, len);
        }
        return all;
    }

    /** Encodes one frame in the format above. */
    static byte[] encode(byte fid, byte cmd, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int len = data == null ? 0 : data.length;
        if (fid == FID_DATA && len > 0xFF) {
            fid = FID_LONG;
        }
        o.write(SOH);
        o.write(fid);
        o.write(cmd);
        int sum = SOH + fid + cmd;
        if (fid != FID_SHORT) {
            if (fid == FID_LONG) {
                o.write(len >> 8);
            }
            o.write(len);
            sum += len;
            if (len > 0) {
                o.write(data, 0, len);
                for (byte b : data) {
                    sum += b;
                }
            }
            o.write(ETX);
            sum += ETX;
        }
        o.write(sum);
        return o.toByteArray();
    }

    @Override
    ParseResult parse(byte[] buf, int len) {
        int i = 0;
        while (i < len && buf[i] != SOH) {
            i++;
        }
        if (i > 0) {
            return new ParseResult(i, null);
        }
        while (i < len && buf[i] == SOH) {
            i++;
        }
        if (i >= len) {
            return new ParseResult(0, null);
        }
        byte fid = buf[i];
        if (fid != FID_DATA && fid != FID_SHORT && fid != FID_LONG) {
            return new ParseResult(i, null);
        }
        if (len < i + 3) {
            return new ParseResult(0, null);
        }
        byte cmd = buf[i + 1];
        if (fid == FID_SHORT) {
            byte sum = (byte) (SOH + fid + cmd);
            if (buf[i + 2] != sum) {
                return new ParseResult(1, null);
            }
            return new ParseResult(i + 3, new Frame(fid, cmd, new byte[0]));
        }
        if (fid == FID_LONG && len < i + 4) {
            return new ParseResult(0, null);
        }
        int p = i + 2;
        int dataLen;
        if (fid == FID_LONG) {
            dataLen = ((buf[p] & 0xFF) << 8) | (buf[p + 1] & 0xFF);
            p += 2;
        } else {
            dataLen = buf[p] & 0xFF;
            p += 1;
        }
        if (len < p + dataLen + 2) {
            return new ParseResult(0, null);
        }
        int sum = SOH + fid + cmd + dataLen;
        for (int k = 0; k < dataLen; k++) {
            sum += buf[p + k];
        }
        sum += ETX;
        if (buf[p + dataLen] != ETX || buf[p + dataLen + 1] != (byte) sum) {
            LogUtils.debug("bad frame dropped");
            return new ParseResult(1, null);
        }
        byte[] data = java.util.Arrays.copyOfRange(buf, p, p + dataLen);
        return new ParseResult(p + dataLen + 2, new Frame(fid, cmd, data));
    }
}
