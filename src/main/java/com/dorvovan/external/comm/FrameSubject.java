package com.dorvovan.external.comm;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reads frames from one link and hands each to every registered observer.
 * <ul>
 * <li>The link is read on a reader thread only while at least one observer is registered (the
 * thread ends when the last one leaves and starts again with the next), so a
 * reply that comes before its observer registers waits in the link rather than being lost. Frames
 * a read brings in after the last observer left are kept, like bytes left in the link, and go to
 * the next observer that registers; removeAllObserver() drops them.</li>
 * <li>Frames are delivered in order on a separate dispatch thread, never on the reader thread.
 * Observers may register, remove or send from inside notifyMessage: the list is copied on
 * change, and a frame goes to the observers registered when its delivery starts.</li>
 * <li>One subject reads a link at a time: a new subject on the same link stops the old one. The
 * reader also stops for good when the link reports an error (it was closed).</li>
 * </ul>
 */
abstract class FrameSubject<F, O> {

    private static final Map<CommInterface, FrameSubject<?, ?>> sReaders = new WeakHashMap<>();

    private final CommInterface mComm;
    private final List<O> mObservers = new CopyOnWriteArrayList<>();
    /** frames read while no observer was registered; guarded by mHeld */
    private final List<F> mHeld = new ArrayList<>();
    private final ExecutorService mDispatcher;
    private final Object mLock = new Object();
    private final String mName;
    private volatile boolean mRunning = true;
    /** a reader thread is running; guarded by mLock */
    private boolean mReading;
    /** commRead's second argument: the ms one read may wait (DeviceHelper's USB links take it so) */
    private volatile int mReadTimeout = 20;
    /** ms to pause after a read that brought nothing */
    private volatile int mPollDelay = 2;

    private byte[] mPending = new byte[512];
    private int mPendingLen = 0;

    FrameSubject(CommInterface comm, final String name) {
        mComm = comm;
        FrameSubject<?, ?> old;
        synchronized (sReaders) {
            old = sReaders.put(comm, this);
        }
        if (old != null) {
            old.stop();
        }
        mName = name;
        ThreadPoolExecutor dispatcher = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + " dispatch");
                    t.setDaemon(true);
                    return t;
                });
        dispatcher.allowCoreThreadTimeOut(true);
        mDispatcher = dispatcher;
    }

    public void registerObserver(O observer) {
        if (observer == null) {
            return;
        }
        synchronized (mHeld) {
            mObservers.add(observer);
            for (F frame : mHeld) {
                dispatch(frame);
            }
            mHeld.clear();
        }
        synchronized (mLock) {
            if (mRunning && !mReading) {
                mReading = true;
                Thread reader = new Thread(this::readLoop, mName + " reader");
                reader.setDaemon(true);
                reader.start();
            }
        }
    }

    public void removeObserver(O observer) {
        mObservers.remove(observer);
    }

    public void removeAllObserver() {
        synchronized (mHeld) {
            mObservers.clear();
            mHeld.clear();
        }
    }

    void setTimers(int readTimeoutMs, int pollDelayMs) {
        mReadTimeout = Math.max(1, readTimeoutMs);
        mPollDelay = Math.max(0, pollDelayMs);
    }

    private void stop() {
        mRunning = false;
    }

    /** @return the next whole frame at the head of the pending bytes (consumed), or null */
    protected abstract F nextFrame();

    protected abstract void deliver(O observer, F frame);

    protected int pendingLength() {
        return mPendingLen;
    }

    protected int pendingAt(int index) {
        return mPending[index] & 0xFF;
    }

    protected byte[] pendingRange(int from, int to) {
        return Arrays.copyOfRange(mPending, from, to);
    }

    protected void consume(int count) {
        System.arraycopy(mPending, count, mPending, 0, mPendingLen - count);
        mPendingLen -= count;
    }

    private void readLoop() {
        byte[] buf = new byte[4096];
        while (true) {
            synchronized (mLock) {
                if (!mRunning || mObservers.isEmpty()) {
                    mReading = false;
                    return;
                }
            }
            int n;
            try {
                n = mComm.commRead(buf, mReadTimeout);
            } catch (RuntimeException e) {
                n = -1;
            }
            if (n < 0) {
                LogUtils.debug("link read error {}, reader stops", n);
                stopForGood();
                return;
            }
            if (n == 0) {
                if (mPollDelay > 0) {
                    try {
                        Thread.sleep(mPollDelay);
                    } catch (InterruptedException e) {
                        synchronized (mLock) {
                            mReading = false;
                        }
                        return;
                    }
                }
                continue;
            }
            append(buf, n);
            F frame;
            while ((frame = nextFrame()) != null) {
                synchronized (mHeld) {
                    if (mObservers.isEmpty()) {
                        mHeld.add(frame);
                    } else {
                        dispatch(frame);
                    }
                }
            }
        }
    }

    private void stopForGood() {
        synchronized (mLock) {
            mRunning = false;
            mReading = false;
        }
        synchronized (sReaders) {
            if (sReaders.get(mComm) == this) {
                sReaders.remove(mComm);
            }
        }
    }

    private void dispatch(final F frame) {
        mDispatcher.execute(() -> {
            for (O observer : mObservers) {
                try {
                    deliver(observer, frame);
                } catch (RuntimeException e) {
                    LogUtils.error("observer failed on a frame: {}", e.toString());
                }
            }
        });
    }

    private void append(byte[] buf, int n) {
        if (mPendingLen + n > mPending.length) {
            mPending = Arrays.copyOf(mPending, Math.max(mPending.length * 2, mPendingLen + n));
        }
        System.arraycopy(buf, 0, mPending, mPendingLen, n);
        mPendingLen += n;
    }
}
