/*
 * Stand-in for the face-detection service (another program), bound by the SDK's FaceDeviceImpl
 * as com.dorvovan.face/.core.service.FaceDetectService. A plain Android Service whose binder is a
 * FaceController.Stub. It looks at what its camera sees: a detection run checks the camera image
 * every 20 ms until it finds a face, is stopped, or its time is up. A face is a compact region of
 * skin-coloured pixels (the bounding box of the skin pixels, filled at least half, and at least
 * 1/50 of the image); the result carries that box.
 * Result codes: 0 success, -2 bad argument, -4 stopped (user exit), -5 timeout, -6 called while
 * detecting, -7 model not loaded.
 * initModel reads one setting: "detectTimeoutMs" (default 10000), how long a run looks.
 *
 * Host-facing members (the world outside, for the host example and tests):
 *   showToCamera(Bitmap)  what the camera sees from now on (null: nothing)
 * Under Robolectric the host binds it with ShadowApplication.setComponentNameAndServiceForBindService,
 * giving the binder from onBind.
 */
package com.dorvovan.face.core.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.face.FaceController;
import com.dorvovan.face.OnDetectListener;
import com.dorvovan.face.OnInitListener;
import com.dorvovan.face.entity.ResultInfo;

public class FaceDetectService extends Service {

    private static final int SUCCESS = 0;
    private static final int PARAM_ERROR = -2;
    private static final int USER_EXIT = -4;
    private static final int TIME_OUT = -5;
    private static final int CALL_FREQUENTLY = -6;
    private static final int SDK_NOT_LOADED = -7;
    private static final long FRAME_MS = 20;

    private static volatile Bitmap sCameraImage;

    /** Host: what the camera sees from now on; null for nothing. */
    public static void showToCamera(Bitmap image) {
        sCameraImage = image;
    }

    private final Object mLock = new Object();
    private boolean mModelLoaded;
    private long mTimeoutMs;
    private Thread mDetectThread;
    private volatile boolean mStopRequested;

    private final FaceController.Stub mBinder = new FaceController.Stub() {
        @Override
        public int initModel(Bundle setting, OnInitListener listener) throws RemoteException {
            if (setting == null || listener == null) {
                return PARAM_ERROR;
            }
            synchronized (mLock) {
                mTimeoutMs = setting.getLong("detectTimeoutMs", 10000);
                mModelLoaded = true;
            }
            listener.onInitResult(SUCCESS);
            return SUCCESS;
        }

        @Override
        public int startDetect(final OnDetectListener listener) {
            if (listener == null) {
                return PARAM_ERROR;
            }
            synchronized (mLock) {
                if (!mModelLoaded) {
                    return SDK_NOT_LOADED;
                }
                if (mDetectThread != null && mDetectThread.isAlive()) {
                    return CALL_FREQUENTLY;
                }
                mStopRequested = false;
                final long deadline = System.currentTimeMillis() + mTimeoutMs;
                mDetectThread = new Thread(() -> detect(listener, deadline), "FaceDetect");
                mDetectThread.start();
            }
            return SUCCESS;
        }

        @Override
        public void stopDetect() {
            Thread thread;
            synchronized (mLock) {
                thread = mDetectThread;
                mStopRequested = true;
            }
            if (thread != null) {
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public String getVersionName() {
            return "1.0.0";
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void detect(OnDetectListener listener, long deadline) {
        int code;
        ResultInfo info = null;
        while (true) {
            if (mStopRequested) {
                code = USER_EXIT;
                break;
            }
            Bitmap image = sCameraImage;
            Rect face = image == null ? null : findFace(image);
            if (face != null) {
                code = SUCCESS;
                info = new ResultInfo(face);
                break;
            }
            if (System.currentTimeMillis() >= deadline) {
                code = TIME_OUT;
                break;
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                code = USER_EXIT;
                break;
            }
        }
        try {
            listener.onDetectResult(code, info);
        } catch (RemoteException e) {
            // the client has gone: nobody to tell
        }
    }

    /** The bounding box of the skin-coloured pixels when they make a face, else null. */
    private static Rect findFace(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        int count = 0;
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isSkin(pixels[y * w + x])) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count == 0 || count * 50L < (long) w * h) {
            return null;
        }
        long box = (long) (right - left + 1) * (bottom - top + 1);
        if (count * 2L < box) {
            return null;
        }
        return new Rect(left, top, right + 1, bottom + 1);
    }

    /** A common RGB rule for skin tones under daylight. */
    private static boolean isSkin(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }
}
