/*
 * Opens a USB serial port picked by vendor and product id through the usb-serial library, and
 * moves bytes to and from it. Both open variants first probe the attached devices. They can fall
 * back to a custom probe table that binds the requested ids to the CDC-ACM driver, then take the
 * first matching port, open a connection, apply line settings and start a SerialInputOutputManager
 * on a single-thread executor. Incoming chunks go either to the listener given to open or, when
 * none is set, into a 4096-byte buffer that read drains from the front under this object's lock.
 * Writes go straight to the port, and close stops the reader before closing the port.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.synerio.android.usbserial.driver.CdcAcmSerialDriver;
import com.synerio.android.usbserial.driver.ProbeTable;
import com.synerio.android.usbserial.driver.UsbSerialDriver;
import com.synerio.android.usbserial.driver.UsbSerialPort;
import com.synerio.android.usbserial.driver.UsbSerialProber;
import com.synerio.android.usbserial.util.HexDump;
import com.synerio.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialImpl implements UsbSerial {
    private OnUsbSerialReadListener readListener;
    private Context mContext;
    private UsbManager mUsbManager;
    private UsbSerialPort mUsbPort = null;
    /**
     * Tasks run one after another on one thread, so a manager submitted on restart starts only
     * after the previous manager's run has returned.
     */
    private final ExecutorService mExecutor
            = Executors.newSingleThreadExecutor();
    /**
     * Current reader, set by startIoManager and nulled by stopIoManager; null while no reader is
     * running.
     */
    private SerialInputOutputManager mSerialIoManager;
    private static final String TAG = "usbcdc";
    /**
     * Bytes 0..rcvLen-1 are valid. read() takes what it copies off the front, so each byte is
     * returned once.
     */
    private volatile byte[] rcvData = new byte[4096];
    private volatile int rcvLen = 0;

    public UsbSerialImpl(Context contxt) {
        mContext = contxt;
    }

    /**
     * Returns -2 for null params and -1 when no driver is found, no port matches, the connection
     * can't be opened or setup throws. It returns 0 once the reader has been started.
     */
    @Override
    public int open(UsbSerialCfgEntity params, OnUsbSerialReadListener listener) {
        if (null == params) {
            return -2;
        }
        // Stored before any probing, so even an open that fails replaces the old listener; a null
        // listener sends later data to the internal buffer.
        this.readListener = listener;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        int vid = params.getVid();
        int pid = params.getPid();

        Log.e(TAG, "open input :vid = " + params.getVid() + "  pid = " + params.getPid());
        List<UsbSerialDriver> usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        // 判断是否包含指定的VID和PID，若不包含，则增加
        LogUtils.debug("usbSerialDrivers.size:{}", usbSerialDrivers.size());
        // Keeps the default prober's list when any driver's device has exactly this vid and pid;
        // otherwise the list is replaced by what the custom table finds, which holds only devices
        // with that pair.
        boolean isNeedAddDevice = true;
        if (!usbSerialDrivers.isEmpty()) {
            LogUtils.debug("遍历找到的USB设备，对比是否有需要的VID和PID");
            for (UsbSerialDriver driver : usbSerialDrivers) {
                if (driver.getDevice().getVendorId() == params.getVid()
                        && driver.getDevice().getProductId() == params.getPid()) {
                    LogUtils.debug("找到匹配USB设备, 不需要增加USB设备");
                    isNeedAddDevice = false;
                    break;
                }
            }
        } else {
            LogUtils.debug("未找到任何USB设备，需要增加USB设备");
        }
        if (isNeedAddDevice) {
            LogUtils.debug("没有匹配的USB设备，添加USB设备");
            // 自定义添加VID和PID
            ProbeTable customTable = new ProbeTable();
            // Maps exactly this vid/pid pair to the CDC-ACM driver, so a device the default prober
            // does not recognise can still be driven as CDC-ACM.
            customTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
            UsbSerialProber prober = new UsbSerialProber(customTable);
            usbSerialDrivers = prober.findAllDrivers(mUsbManager);
            LogUtils.error("add usb cdc device ");
        }
        LogUtils.debug("再次 usbSerialDrivers.size:{}", usbSerialDrivers.size());

        if (usbSerialDrivers.isEmpty()) {
            Log.e(TAG, "find device failed");
            return -1;
        }

        // All ports of all drivers are flattened in driver order, so the search below takes the
        // first port of the first matching device.
        List<UsbSerialPort> usbSerialPorts = new ArrayList<UsbSerialPort>();
        // 遍历
        for (UsbSerialDriver driver : usbSerialDrivers) {
            LogUtils.debug("driver vid:{} pid:{}", driver.getDevice().getVendorId(),
                    driver.getDevice().getProductId());
            List<UsbSerialPort> ports = driver.getPorts();
            Log.d(TAG, String.format("**** %s: %s port%s",
                    driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
            usbSerialPorts.addAll(ports);
        }

        for (UsbSerialPort port : usbSerialPorts) {
            UsbSerialDriver driver = port.getDriver();
            UsbDevice device = driver.getDevice();
            Log.e(TAG, "usb debice:vid = " + device.getVendorId()
                    + "  pid = " + device.getProductId());
            // vid and pid both 0 act as a wildcard: the first port is taken whatever its ids. The
            // hex strings are only logged.
            if (vid == 0 && pid == 0) {
                String vidHex = HexDump.toHexString((short) device.getVendorId());
                String pidHex = HexDump.toHexString((short) device.getProductId());
                Log.e(TAG, "vid = " + vidHex + "  pid = " + pidHex);
                mUsbPort = port;
                break;
            } else if (device.getVendorId() == vid && device.getProductId() == pid) {
                mUsbPort = port;
                break;
            }
        }

        if (mUsbPort != null) {
            Log.e(TAG, "mUsbPort :" + mUsbPort.getDriver().getDevice());
            // openDevice returns null when the device can't be opened. The port is then cleared so
            // write sees no device.
            UsbDeviceConnection connection = mUsbManager.openDevice(
                    mUsbPort.getDriver().getDevice());
            if (connection == null) {
                mUsbPort = null;
                Log.e(TAG, "connect device failed");
                return -1;
            }
            try {
                mUsbPort.open(connection);
                mUsbPort.setParameters(params.getBaudRate(), params.getDataBits(),
                        params.getStopBits(), params.getParity());
                // DTR is raised only after the line parameters are set; close lowers it again
                // before closing.
                mUsbPort.setDTR(true);
            } catch (IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                // Closing here releases the connection opened above. A second failure is swallowed
                // so the original failure's -1 is what the caller gets.
                try {
                    mUsbPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mUsbPort = null;
                Log.e(TAG, "Opening device failed");
                return -1;
            }
            // Stops any reader left from an earlier open and submits a new one bound to this port.
            onDeviceStateChange();
            return 0;
        } else {
            Log.e(TAG, "no device: ");
            return -1;
        }
    }

    @Override
    public int close() {
        // The reader is told to stop before DTR is dropped and the port closed. Buffered bytes in
        // rcvData are kept, and the result is always 0.
        stopIoManager();
        Log.d(TAG, "usb close");
        if (mUsbPort != null) {
            try {
                mUsbPort.setDTR(false);
                mUsbPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            mUsbPort = null;
        }
        return 0;
    }

    @Override
    public int write(byte[] input, int len) {
        int ret = -1;
        if (mUsbPort != null && input != null) {
            ret = 0;
            try {
                // Sends the first min(len, input.length) bytes with a 1000 ms timeout; for example
                // len 10 with a 4-byte array sends 4 bytes. Returns 0 on success, and -1 with no
                // open port, a null array or an IOException.
                mUsbPort.write(Arrays.copyOf(input, Math.min(len, input.length)), 1000);
            } catch (IOException e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
                ret = -1;
            }
        }
        return ret;
    }

    @Override
    public int write(byte[] input, int len, int timeout) {
        int ret = -1;
        if (mUsbPort != null && input != null) {
            ret = 0;
            try {
                mUsbPort.write(Arrays.copyOf(input, Math.min(len, input.length)), timeout);
            } catch (Exception e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Returns -1 when nothing is buffered. Otherwise copies at most len bytes, returns their count
     * and keeps the rest for the next read.
     */
    @Override
    public synchronized int read(byte[] buffer, int len) {
        int ret = -1;
        if (rcvLen != 0) {
            // Example: rcvLen 10 and len 4 copy 4 bytes out, shift the other 6 to index 0 and
            // leave rcvLen 6. The caller's buffer must hold at least min(rcvLen, len) bytes; len 0
            // returns 0 and leaves the buffer unchanged.
            ret = Math.min(rcvLen, len);
            System.arraycopy(rcvData, 0, buffer, 0, ret);
            System.arraycopy(rcvData, ret, rcvData, 0, rcvLen - ret);
            rcvLen -= ret;
        }
        return ret;
    }

    @Override
    public synchronized void clrBuffer() {
        // Holds the lock onNewData() stores under, so no chunk's length is counted against the
        // new, empty array.
        this.rcvLen = 0;
        this.rcvData = new byte[4096];
    }

    /**
     * Positional variant of open. It falls back to the custom CDC-ACM table only when the default
     * prober finds nothing at all, never raises DTR, and leaves readListener as it was.
     */
    public int open(int vid, int pid, int bauds, int bits, int stopb, int parity) {
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        Log.e(TAG, "open input :vid = " + vid + "  pid = " + pid);
        List<UsbSerialDriver> usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        // If the default prober finds any device, even one with other ids, the custom table is not
        // tried, and the search below can end with no match.
        if (usbSerialDrivers.isEmpty()) {
            // 自定义添加VID和PID
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
            UsbSerialProber prober = new UsbSerialProber(customTable);
            usbSerialDrivers = prober.findAllDrivers(mUsbManager);
            Log.e(TAG, "add usb cdc device");
        }

        if (usbSerialDrivers.isEmpty()) {
            Log.e(TAG, "find device failed");
            return -1;
        }

        List<UsbSerialPort> usbSerialPorts = new ArrayList<UsbSerialPort>();
        // 遍历
        for (UsbSerialDriver driver : usbSerialDrivers) {
            List<UsbSerialPort> ports = driver.getPorts();
            Log.d(TAG, String.format("**** %s: %s port%s", driver, Integer.valueOf(ports.size()), ports.size() == 1 ? "" : "s"));
            usbSerialPorts.addAll(ports);
        }

        for (UsbSerialPort port : usbSerialPorts) {
            UsbSerialDriver driver = port.getDriver();
            UsbDevice device = driver.getDevice();
            Log.e(TAG, "usb debice:vid = " + device.getVendorId() + "  pid = " + device.getProductId());
            if (vid == 0 && pid == 0) {
                String vidHex = HexDump.toHexString((short) device.getVendorId());
                String pidHex = HexDump.toHexString((short) device.getProductId());
                Log.e(TAG, "vid = " + vidHex + "  pid = " + pidHex);
                mUsbPort = port;
                break;
            } else if (device.getVendorId() == vid && device.getProductId() == pid) {
                mUsbPort = port;
                break;
            }
        }

        if (mUsbPort != null) {
            Log.e(TAG, "mUsbPort :" + mUsbPort.getDriver().getDevice());
            UsbDeviceConnection connection = mUsbManager.openDevice(mUsbPort.getDriver().getDevice());
            if (connection == null) {
                mUsbPort = null;
                Log.e(TAG, "connect device failed");
                return -1;
            }
            try {
                mUsbPort.open(connection);
                mUsbPort.setParameters(bauds, bits, stopb, parity);
            } catch (IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    mUsbPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mUsbPort = null;
                Log.e(TAG, "Opening device failed");
                return -1;
            }
            onDeviceStateChange();
            return 0;
        } else {
            Log.e(TAG, "no device: ");
            return -1;
        }
    }

    public int write(byte[] input) {
        int ret = -1;
        if (mUsbPort != null && input != null) {
            ret = 0;
            try {
                // Sends the whole array with a 1000 ms timeout; same return codes as the
                // two-argument write.
                mUsbPort.write(input, 1000);
            } catch (IOException e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * read(buffer, buffer.length), but returns 0, not -1, when nothing is buffered.
     */
    public int read(byte[] buffer) {
        // Math.max turns the -1 for an empty buffer into 0; otherwise the byte count passes
        // through.
        return Math.max(read(buffer, buffer.length), 0);
    }

    /**
     * Called after each successful open, so only the newest manager reads from the port.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    private void startIoManager() {
        if (mUsbPort != null) {
            Log.i(TAG, "Starting io manager ..");
            // Every manager shares mListener, so data from any open ends up in onNewData and in
            // the same buffer.
            mSerialIoManager = new SerialInputOutputManager(mUsbPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Callbacks from the I/O manager, invoked from its run loop on the executor thread.
     */
    private final SerialInputOutputManager.Listener mListener
            = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            // Only logs. The manager is not restarted, so no more data arrives until the next
            // open.
            Log.d(TAG, "Runner stopped.");
        }

        @Override
        public void onNewData(final byte[] data) {
            Log.d(TAG, "new data = " + ByteUtils.byteArray2HexString(data));
            if (null != readListener) {
                // With a listener set, chunks bypass rcvData entirely, so read keeps returning -1
                // for them.
                readListener.onReadResult(data);
            } else {
                // Under the lock read() and clrBuffer() take, so neither runs between the copy
                // and the length update. The offset is clamped in case rcvLen exceeds the array
                // length. For example, rcvLen 4000 and a 200-byte chunk give count 96 and rcvLen
                // 4096; the next chunk is then dropped.
                synchronized (UsbSerialImpl.this) {
                    byte[] buf = rcvData;
                    int offset = Math.min(rcvLen, buf.length);
                    int count = Math.min(data.length, buf.length - offset);
                    if (count > 0) {
                        System.arraycopy(data, 0, buf, offset, count);
                        rcvLen = offset + count;
                    } else {
                        Log.e(TAG, "receive buffer full, dropped " + data.length + " bytes");
                    }
                }
            }
        }
    };
}
