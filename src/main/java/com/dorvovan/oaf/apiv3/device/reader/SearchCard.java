package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The card search behind {@link CardReader#searchCard}: one at a time. start opens a monitor for
 * each slot asked (ICC1, RF, SWIPE; other slots have none) and polls them in turn on its own
 * thread. The first result ends the search: every monitor is closed, then the listener hears the
 * result once. A timeout ends it the same way and reports {@link #ERR_TIMEOUT}; stop ends it
 * without a report. The options are copied in by the reader before each start.
 */
class SearchCard {
    static final int ERR_TIMEOUT = -3;
    private static final long POLL_INTERVAL_MS = 20;
    private static final long STOP_WAIT_MS = 2000;

    private static SearchCard sInstance;

    /** RF idle mode: field on and off times in ms; 0 keeps the field on. */
    int rfPowerOnTime;
    int rfPowerOffTime;

    private boolean mSupportFelica;
    private byte[] mFelicaSystemCode;
    private byte[] mFelicaRequestCode;
    private RfCardTypeEnum mReadOnlyOneCardType;
    private boolean mMagReaderRawData;
    private ExternalReader mExternalReader;
    private Search mSearch;

    static synchronized SearchCard getInstance() {
        if (sInstance == null) {
            sInstance = new SearchCard();
        }
        return sInstance;
    }

    void setSupportFelica(boolean supportFelica) {
        mSupportFelica = supportFelica;
    }

    void setFelicaSystemCode(byte[] code) {
        mFelicaSystemCode = code;
    }

    void setFelicaRequestCode(byte[] code) {
        mFelicaRequestCode = code;
    }

    void setReadOnlyOneCardType(RfCardTypeEnum type) {
        mReadOnlyOneCardType = type;
    }

    void setMagReaderRawData(boolean raw) {
        mMagReaderRawData = raw;
    }

    void setExternalReader(ExternalReader externalReader) {
        mExternalReader = externalReader;
    }

    /** Ends a search still running (without a report), opens the slots' monitors and starts polling. */
    void start(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener) {
        stop();
        synchronized (this) {
            Search search = new Search(listener, timeout);
            if (slotTypes.contains(CardSlotTypeEnum.ICC1)) {
                search.monitors.add(new IccSlotMonitor(search, listener));
            }
            if (slotTypes.contains(CardSlotTypeEnum.RF)) {
                search.monitors.add(new RfSlotMonitor(search, listener, mExternalReader, mSupportFelica,
                        mFelicaSystemCode, mFelicaRequestCode, mReadOnlyOneCardType, rfPowerOnTime, rfPowerOffTime));
            }
            if (slotTypes.contains(CardSlotTypeEnum.SWIPE)) {
                search.monitors.add(new MscSlotMonitor(search, listener, mMagReaderRawData));
            }
            LogUtils.debug("searchCard slots {} timeout {}s monitors {}", slotTypes, timeout, search.monitors.size());
            mSearch = search;
            search.thread.start();
        }
    }

    /** Ends the running search, if any, and waits for its monitors to close. Nothing is reported. */
    void stop() {
        Search search;
        synchronized (this) {
            search = mSearch;
            mSearch = null;
        }
        if (search != null) {
            search.cancel();
        }
    }

    private synchronized void finished(Search search) {
        if (mSearch == search) {
            mSearch = null;
        }
    }

    private class Search implements SlotMonitorListener, Runnable {
        final List<Monitor> monitors = new ArrayList<>();
        final Thread thread = new Thread(this, "searchCard");
        private final OnCardInfoListener mListener;
        private final int mTimeout;
        private volatile boolean mCancelled;
        private SlotResult mResult;

        Search(OnCardInfoListener listener, int timeout) {
            mListener = listener;
            mTimeout = timeout;
        }

        @Override
        public void onResult(Monitor monitor, SlotResult result) {
            if (mResult == null) {
                mResult = result;
            }
        }

        void cancel() {
            mCancelled = true;
            if (Thread.currentThread() != thread) {
                try {
                    thread.join(STOP_WAIT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            long deadline = mTimeout > 0 ? System.currentTimeMillis() + mTimeout * 1000L : Long.MAX_VALUE;
            while (!mCancelled && mResult == null && System.currentTimeMillis() < deadline) {
                for (Monitor monitor : monitors) {
                    try {
                        monitor.run();
                    } catch (RuntimeException | LinkageError e) {
                        LogUtils.error("monitor {} failed: {}", monitor.getClass().getSimpleName(), e);
                    }
                    if (mCancelled || mResult != null) {
                        break;
                    }
                }
                if (!mCancelled && mResult == null) {
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            for (Monitor monitor : monitors) {
                try {
                    monitor.close();
                } catch (RuntimeException | LinkageError e) {
                    LogUtils.error("monitor {} close failed: {}", monitor.getClass().getSimpleName(), e);
                }
            }
            finished(this);
            if (mCancelled) {
                LogUtils.debug("searchCard stopped");
                return;
            }
            if (mResult != null) {
                LogUtils.debug("searchCard result {} slot {}", mResult.code,
                        mResult.cardInfo == null ? null : mResult.cardInfo.getCardExistslot());
                mResult.listener.onCardInfo(mResult.code, mResult.cardInfo);
            } else {
                LogUtils.debug("searchCard timeout");
                mListener.onCardInfo(ERR_TIMEOUT, null);
            }
        }
    }
}
