/*
 * Stand-in for the USB-serial driver library (outside code): a CDC-ACM device with one port. The
 * port uses the communications interface (class 2) for control requests and the data interface
 * (class 10) for bulk transfers in and out; a device with one interface uses it for both.
 */
package com.synerio.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    @Override
    public String toString() {
        return "CdcAcmSerialDriver " + mDevice.getDeviceName();
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        private boolean mDtr;
        private boolean mRts;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IllegalArgumentException("connection is null");
            }
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) {
                    mControlInterface = intf;
                } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && mDataInterface == null) {
                    mDataInterface = intf;
                }
            }
            if (mDataInterface == null && mDevice.getInterfaceCount() > 0) {
                mDataInterface = mDevice.getInterface(0);
            }
            if (mControlInterface == null) {
                mControlInterface = mDataInterface;
            }
            if (mDataInterface == null) {
                throw new IOException("No data interface");
            }
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = mDataInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = ep;
                } else {
                    mWriteEndpoint = ep;
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            if (!connection.claimInterface(mControlInterface, true)
                    || (mDataInterface != mControlInterface && !connection.claimInterface(mDataInterface, true))) {
                throw new IOException("Could not claim interfaces");
            }
            mConnection = connection;
        }

        @Override
        public synchronized void close() throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("Already closed");
            }
            mConnection = null;
            connection.releaseInterface(mDataInterface);
            if (mControlInterface != mDataInterface) {
                connection.releaseInterface(mControlInterface);
            }
            connection.close();
            mControlInterface = null;
            mDataInterface = null;
        }

        private UsbDeviceConnection connection() throws IOException {
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }

        private void control(int request, int value, byte[] buf) throws IOException {
            int len = buf == null ? 0 : buf.length;
            int ret = connection().controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value,
                    mControlInterface.getId(), buf, len, 5000);
            if (ret < 0) {
                throw new IOException("Control transfer " + request + " failed: " + ret);
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 3
                    || parity < PARITY_NONE || parity > PARITY_SPACE) {
                throw new IllegalArgumentException("Bad line settings " + baudRate + " " + dataBits
                        + " " + stopBits + " " + parity);
            }
            // CDC line coding: dwDTERate (LE), bCharFormat (0 = 1, 1 = 1.5, 2 = 2 stop bits), bParityType, bDataBits
            byte charFormat = (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2);
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), charFormat, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            mDtr = value;
            // The RTS bit sent here is always 0 in this stub, because nothing in it ever sets
            // mRts; the library's port also has a setRTS call that drives that bit.
            control(SET_CONTROL_LINE_STATE, (mDtr ? 1 : 0) | (mRts ? 2 : 0), null);
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            int offset = 0;
            while (offset < src.length) {
                int chunk = Math.min(src.length - offset, mWriteEndpoint.getMaxPacketSize());
                byte[] packet = java.util.Arrays.copyOfRange(src, offset, offset + chunk);
                int n = connection().bulkTransfer(mWriteEndpoint, packet, chunk, timeoutMs);
                if (n <= 0) {
                    throw new IOException("Error writing " + chunk + " bytes at offset " + offset
                            + " of " + src.length);
                }
                offset += n;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            if (dest.length == 0) {
                throw new IllegalArgumentException("Read buffer too small");
            }
            long start = System.currentTimeMillis();
            int n = connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMs);
            if (n < 0) {
                // Android reports a timeout as -1 too; anything sooner means the link was lost
                if (timeoutMs != 0 && System.currentTimeMillis() - start >= timeoutMs) {
                    return 0;
                }
                connection();
                throw new IOException("Connection lost");
            }
            return n;
        }

        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            throw new UnsupportedOperationException("CDC-ACM has no purge request");
        }
    }
}
