package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * What ExternalComm and ElectronicSignComm share: the link, the bytes read but not yet parsed, the
 * frames parsed but not yet taken, and waiting for a wanted frame by polling the link (commRead
 * returns 0 while nothing has come). Waits end with -3 on timeout, -6 after cancel() and -1 when
 * the link reports an error.
 */
abstract class FrameLink {

    static final int RET_ERROR = -1;
    static final int RET_TIMEOUT = -3;
    static final int RET_CANCEL = -6;

    private static final int POLL_MS = 5;

    /** One parsed frame: its frame id (0 where the format has none), command byte and data. */
    static final class Frame {
        final byte fid;
        final byte cmd;
        final byte[] data;

        Frame(byte fid, byte cmd, byte[] data) {
            this.fid = fid;
            this.cmd = cmd;
            this.data = data;
        }
    }

    /** Picks the frames a waiter takes: a non-zero result ends the wait with it. */
    interface FrameFilter {
        int accept(Frame frame);
    }

    protected final CommInterface mComm;
    private final Object mLock = new Object();
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private final List<Frame> mFrames = new ArrayList<>();
    private volatile int mCancelCount = 0;
    private volatile Thread mAsyncWait;

    FrameLink(CommInterface commInterface) {
        mComm = commInterface;
    }

    /** Parses one frame from the start of buf (length len). */
    abstract ParseResult parse(byte[] buf, int len);

    static final class ParseResult {
        /** Bytes used from the start of the buffer (a frame, or junk to drop); 0: need more. */
        final int used;
        /** The frame found, or null when the used bytes are dropped. */
        final Frame frame;

        ParseResult(int used, Frame frame) {
            this.used = used;
            this.frame = frame;
        }
    }

    /**
     * Opens the link and writes one encoded frame; frames and bytes left from an earlier exchange
     * are dropped first. Returns 0, or -1 if the link cannot be opened or written.
     */
    int writeFrame(byte[] frame) {
        int ret = mComm.commOpen();
        if (ret < 0) {
            LogUtils.error("commOpen err {}", ret);
            return RET_ERROR;
        }
        synchronized (mLock) {
            mPending.reset();
            mFrames.clear();
        }
        LogUtils.debug("send frame {}", ByteUtils.byteArray2HexString(frame));
        ret = mComm.commWrite(frame, frame.length);
        if (ret != frame.length) {
            LogUtils.error("commWrite err {}", ret);
            return RET_ERROR;
        }
        return 0;
    }

    /**
     * Waits up to timeoutMs (no limit if 0 or less) for a frame the filter accepts (a positive
     * result is success, a negative one an error code); that frame is taken and out[0] gets it.
     * Frames the filter passes over (result 0) stay for later waits.
     */
    int waitFrame(FrameFilter filter, long timeoutMs, Frame[] out) {
        return waitFrame(filter, timeoutMs, out, mCancelCount);
    }

    private int waitFrame(FrameFilter filter, long timeoutMs, Frame[] out, int cancelAtStart) {
        long deadline = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        byte[] buf = new byte[1024];
        while (true) {
            synchronized (mLock) {
                int n = mComm.commRead(buf, buf.length);
                if (n < 0) {
                    LogUtils.error("commRead err {}", n);
                    return RET_ERROR;
                }
                if (n > 0) {
                    mPending.write(buf, 0, n);
                    parsePending();
                }
                Iterator<Frame> it = mFrames.iterator();
                while (it.hasNext()) {
                    Frame f = it.next();
                    int r = filter.accept(f);
                    if (r != 0) {
                        it.remove();
                        out[0] = f;
                        return r;
                    }
                }
            }
            if (mCancelCount != cancelAtStart) {
                LogUtils.debug("wait cancelled");
                return RET_CANCEL;
            }
            if (System.currentTimeMillis() >= deadline) {
                LogUtils.debug("wait timeout {} ms", timeoutMs);
                return RET_TIMEOUT;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return RET_CANCEL;
            }
        }
    }

    private void parsePending() {
        byte[] all = mPending.toByteArray();
        int off = 0;
        while (off < all.length) {
            byte[] rest = java.util.Arrays.copyOfRange(all, off, all.length);
            ParseResult r = parse(rest, rest.length);
            if (r.used == 0) {
                break;
            }
            if (r.frame != null) {
                LogUtils.debug("recv frame {}", ByteUtils.byteArray2HexString(java.util.Arrays.copyOf(rest, r.used)));
                mFrames.add(r.frame);
            }
            off += r.used;
        }
        mPending.reset();
        mPending.write(all, off, all.length - off);
    }

    /**
     * Ends the waits running now (and the asynchronous one) with -6, and returns once the
     * asynchronous one has told its listener (at most 2 s; at once when called from that listener).
     */
    public void cancel() {
        mCancelCount++;
        Thread t = mAsyncWait;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the wait on a thread of its own and hands its result to the listener. */
    void waitAsync(final FrameFilter filter, final long timeoutMs, final OnFrameListener listener) {
        final int cancelAtStart = mCancelCount;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Frame[] got = new Frame[1];
                int r = waitFrame(filter, timeoutMs, got, cancelAtStart);
                if (r > 0) {
                    listener.onCommResult(0, got[0].data);
                } else {
                    listener.onCommResult(r, null);
                }
            }
        }, "external-frame-wait");
        t.setDaemon(true);
        mAsyncWait = t;
        t.start();
    }
}
