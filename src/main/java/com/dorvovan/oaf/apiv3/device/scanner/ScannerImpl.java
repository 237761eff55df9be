package com.dorvovan.oaf.apiv3.device.scanner;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.obmelio.camera.Camera;

/**
 * The code scanner: reads the camera's preview frames and decodes them with zxing. A scan ends
 * after the first result in single mode, goes on in bulk mode with at most one result per
 * interval ms, and ends at its timeout or on stopScan. Results reach {@link OnScannerListener}
 * on a worker thread.
 * Result codes: 0 success, -30101 bad parameter or not initialised, -30102 already scanning,
 * -30103 timeout (reported through onScannerResult), -30104 camera not available.
 */
public class ScannerImpl implements Scanner {

    private static final int SCANNER_ERR_PARAM = -30101;
    private static final int SCANNER_ERR_BUSY = -30102;
    private static final int SCANNER_ERR_TIMEOUT = -30103;
    private static final int SCANNER_ERR_CAMERA = -30104;

    /** One running scan; stopped once it is no longer the scanner's current session. */
    private static class Session {
        volatile boolean stopped;
    }

    private boolean mInitialised;
    private boolean mBulkMode;
    private int mInterval;
    private Session mSession;

    public ScannerImpl(Context context) {
    }

    /** Takes the settings (ending any scan still running) and reports 0 from a worker thread. */
    @Override
    public void initScanner(ScannerCfgEntity cfg, final OnScannerListener listener) {
        if (listener == null) {
            return;
        }
        final int result;
        synchronized (this) {
            stopScan();
            mInitialised = cfg != null && cfg.getInterval() >= 0;
            if (mInitialised) {
                mBulkMode = cfg.isBulkMode();
                mInterval = cfg.getInterval();
            }
            result = mInitialised ? 0 : SCANNER_ERR_PARAM;
        }
        LogUtils.debug("initScanner result {}", result);
        ExecutorFactory.getInstance().execute(() -> listener.onInitResult(result));
    }

    @Override
    public synchronized int startScan(int timeoutSeconds, final OnScannerListener listener) {
        if (!mInitialised || listener == null || timeoutSeconds <= 0) {
            return SCANNER_ERR_PARAM;
        }
        if (mSession != null) {
            return SCANNER_ERR_BUSY;
        }
        if (Camera.open() != 0) {
            return SCANNER_ERR_CAMERA;
        }
        final Session session = new Session();
        final boolean bulk = mBulkMode;
        final int interval = mInterval;
        final long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        mSession = session;
        LogUtils.debug("startScan timeout {}s bulk {} interval {}", timeoutSeconds, bulk, interval);
        ExecutorFactory.getInstance().execute(() -> scan(session, bulk, interval, deadline, listener));
        return 0;
    }

    /** Ends the running scan, if any; nothing more is reported for it. */
    @Override
    public synchronized void stopScan() {
        if (mSession != null) {
            LogUtils.debug("stopScan");
            mSession.stopped = true;
            mSession = null;
            Camera.close();
        }
    }

    private void scan(Session session, boolean bulk, int interval, long deadline, OnScannerListener listener) {
        MultiFormatReader reader = new MultiFormatReader();
        long nextResult = 0;
        while (!session.stopped) {
            if (System.currentTimeMillis() >= deadline) {
                synchronized (this) {
                    if (mSession == session) {
                        stopScan();
                        LogUtils.debug("scan timed out");
                        listener.onScannerResult(SCANNER_ERR_TIMEOUT, null);
                    }
                }
                return;
            }
            byte[] frame = Camera.takeFrame();
            if (frame == null || System.currentTimeMillis() < nextResult) {
                continue;
            }
            String code = decode(reader, frame);
            if (code == null) {
                continue;
            }
            synchronized (this) {
                if (mSession != session) {
                    return;
                }
                if (!bulk) {
                    stopScan();
                }
                nextResult = System.currentTimeMillis() + interval;
                LogUtils.debug("scanned {}", code);
                listener.onScannerResult(0, code);
            }
        }
    }

    private static String decode(MultiFormatReader reader, byte[] frame) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, Camera.WIDTH, Camera.HEIGHT,
                0, 0, Camera.WIDTH, Camera.HEIGHT, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
