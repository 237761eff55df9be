/*
 * Stand-in for the terminal's scanner camera (a device). While open it delivers preview frames
 * (NV21, WIDTH x HEIGHT, about 30 a second) of whatever the host holds in front of it: a code is
 * seen as a printed QR code on white paper (rendered with zxing), nothing as a blank white frame.
 * A held code stays in front, and in every frame, until the host shows another or takes it away.
 *
 * Host-facing member (plays the world outside): show(String code) holds a code in front of the
 * camera; show(null) takes it away.
 */
package com.obmelio.camera;

import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

public final class Camera {

    public static final int WIDTH = 480;
    public static final int HEIGHT = 360;
    private static final int FRAME_MS = 33;
    private static final String TAG = "Camera";

    private static boolean sOpen;
    private static byte[] sScene = blank();

    private Camera() {
    }

    public static synchronized int open() {
        sOpen = true;
        return 0;
    }

    public static synchronized void close() {
        sOpen = false;
    }

    /** Waits for the next preview frame; null when the camera is closed (or the wait interrupted). */
    public static byte[] takeFrame() {
        try {
            Thread.sleep(FRAME_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        synchronized (Camera.class) {
            return sOpen ? sScene.clone() : null;
        }
    }

    // ---- host-facing ----

    public static void show(String code) {
        byte[] scene = blank();
        if (code != null && !code.isEmpty()) {
            try {
                BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
                int left = (WIDTH - qr.getWidth()) / 2;
                int top = (HEIGHT - qr.getHeight()) / 2;
                for (int y = 0; y < qr.getHeight(); y++) {
                    for (int x = 0; x < qr.getWidth(); x++) {
                        int fx = left + x;
                        int fy = top + y;
                        if (qr.get(x, y) && fx >= 0 && fx < WIDTH && fy >= 0 && fy < HEIGHT) {
                            scene[fy * WIDTH + fx] = 0x10;
                        }
                    }
                }
            } catch (WriterException e) {
                Log.w(TAG, "cannot show " + code + ": " + e);
            }
        }
        synchronized (Camera.class) {
            sScene = scene;
        }
    }

    /** A white sheet: Y plane bright, chroma neutral. */
    private static byte[] blank() {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 0xF0);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
        return frame;
    }
}
