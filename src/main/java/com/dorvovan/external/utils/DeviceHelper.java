/*
 * Opens a USB serial port on an Android device, chosen by vendor and product ID, and exposes it
 * through CommInterface for open, write, read, buffer purge and close. getUsbCdc returns an object
 * that keeps the port and connection its commOpen creates. Write and read return -1 until commOpen
 * has succeeded. Line settings live in static fields that every such object shares; they are
 * changed through setParameters and applied only when a port is opened. Most failures are logged
 * and reported as -1 rather than thrown.
 */
package com.dorvovan.external.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.synerio.android.usbserial.driver.UsbSerialDriver;
import com.synerio.android.usbserial.driver.UsbSerialPort;
import com.synerio.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceHelper {

    /**
     * Serial settings passed to setParameters on the port at each commOpen, shared by all objects
     * from getUsbCdc.
     */
    private static int mBaudRate = 115200;
    private static int mDataBits = 8;
    private static int mStopBits = 1;
    private static int mParity = 0;

    /**
     * Returns null for a null context; otherwise the object touches no hardware until commOpen is
     * called.
     */
    public static CommInterface getUsbCdc(final Context context, final int vendorId, final int productId) {
        if (context == null) {
            return null;
        }
        return new CommInterface() {
            // Both stay null until commOpen succeeds and are reset to null by commClose, so the
            // same object can be reopened.
            UsbSerialPort port;
            UsbDeviceConnection connection = null;
            @Override
            public int commOpen() {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    usbManager.getDeviceList();
                }
                // Any device the prober recognises is listed here, whatever its IDs; the IDs are
                // filtered below.
                final List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
                UsbSerialDriver driver = null;
                LogUtils.error("availableDrivers size = {}", availableDrivers.size());
                if (availableDrivers.isEmpty()) {
                    return -1;
                } else {
                    // This first entry is never opened unless it matches, because device stays
                    // null when no driver matches and the method then returns -1.
                    driver = availableDrivers.get(0);
                }
                UsbDevice device = null;
                // Only the driver matching the requested VID/PID is taken
                if (availableDrivers.size() > 0) {
                    for (int i = 0; i < availableDrivers.size(); i++) {
                        int pid = availableDrivers.get(i).getDevice().getProductId();
                        int vid = availableDrivers.get(i).getDevice().getVendorId();
                        // IDs are logged as four hex digits, so product 0x5678 from vendor 0x1234
                        // shows as PID = 5678, VID = 1234.
                        LogUtils.error(String.format(Locale.US,"PID = %04X， VID = %04X", pid, vid));
                        if (pid == productId && vid == vendorId) {
                            driver = availableDrivers.get(i);
                            device = driver.getDevice();
                            break;
                        }
                    }
                }
                if (device == null) {
                    return -1;
                }
                connection = usbManager.openDevice(device);
                if (connection == null) {
                    LogUtils.error("connection null");
                    return -1;
                }

                LogUtils.error("port size = {}", driver.getPorts().size());
                // Only the driver's first port is used, even on a device that offers several.
                port = driver.getPorts().get(0);
                try {
                    port.open(connection);
                    // A failure while opening or configuring returns -1 but leaves port and
                    // connection set, so commClose can still release them.
                    port.setParameters(mBaudRate, mDataBits, mStopBits, mParity);
                } catch(IOException | NullPointerException e) {
                    LogUtils.error("a null object reference");
                    return -1;
                }
                return 0;
            }

            @Override
            public int commWrite(byte[] data, int length) {
                try {
                    port.write(data, length);
                } catch (IOException | NullPointerException e) {
                    LogUtils.error("commWrite(byte[], int)' on a null object reference");
                    return -1;
                }
                return length;
            }

            @Override
            public int commRead(byte[] inputData, int timeout) {
                try {
                    // ret is the number of bytes placed at the start of inputData, and only those
                    // bytes are logged as hex.
                    int ret = port.read(inputData, timeout);
                    if (ret > 0) {
                        LogUtils.error("usb read ret = {} data = {}", ret, ByteUtils.byteArray2HexString(Arrays.copyOf(inputData, ret)));
                    }
                    return ret;
                } catch (IOException | NullPointerException e) {
                    LogUtils.error("commRead(byte[], int)' on a null object reference");
                    return -1;
                }

            }

            @Override
            public void commClearBuffer() {
                if (port == null) {
                    return;
                }
                try {
                    // Both receive and transmit buffers are purged; an unsupported purge is logged
                    // and ignored.
                    port.purgeHwBuffers(true, true);
                } catch (IOException | NullPointerException | UnsupportedOperationException e) {
                    LogUtils.error("commClearBuffer()' on a null object reference");
                }
            }

            @Override
            public void commClose() {

                // Either field still being null means nothing was opened, so close does nothing.
                if (connection == null) {
                    return;
                }
                if (port == null) {
                    return;
                }
                try {
                    port.close();
                    connection.close();
                } catch (IOException | NullPointerException e) {
                    LogUtils.error("commClose()' on a null object reference");
                }
                port = null;
                connection = null;
            }
        };
    }

    /**
     * New values affect only ports opened after the call; an already open port keeps its settings.
     */
    public static void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        mBaudRate = baudRate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
    }

}
