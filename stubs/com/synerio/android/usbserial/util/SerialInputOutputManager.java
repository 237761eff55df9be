/*
 * Stand-in for the USB-serial driver library (outside code): a Runnable that reads a port until
 * stop() and hands each chunk read to its listener, on the thread that runs it. A read error ends
 * the run and is reported through onRunError.
 */
package com.synerio.android.usbserial.util;

import com.synerio.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT_MS = 100;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mStopped;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!mStopped) {
                int n = mPort.read(buffer, READ_TIMEOUT_MS);
                if (n > 0 && !mStopped && mListener != null) {
                    mListener.onNewData(Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!mStopped && mListener != null) {
                mListener.onRunError(e);
            }
        }
    }
}
