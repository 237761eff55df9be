/*
 * Stand-in for a device on the USB bus (simulated): a USB device with bulk endpoints in and out,
 * either CDC-ACM (a communications and a data interface) or vendor-specific (one interface). What
 * the host writes is handled on the device's own thread; what the device sends waits in its IN
 * queue until the host reads it. Opening the device (claiming an interface) starts a new session:
 * the queue is emptied and transfers of an earlier session fail.
 *
 * Host-facing members: usbDevice() (attach it with Robolectric's ShadowUsbManager), and for the
 * USB bus (a connection shadow in the tests): forDevice(name), hostOpened() (returns the session),
 * fromHost(...) (a bulk OUT transfer) and toHost(session, ...) (a bulk IN transfer).
 */
package sim.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class UsbPeer {

    private static final Map<String, UsbPeer> sPeers = new ConcurrentHashMap<>();
    private static final AtomicInteger sAddress = new AtomicInteger(1);

    private final UsbDevice mDevice;
    private final ExecutorService mWorker;
    private final Object mLock = new Object();
    private byte[] mIn = new byte[1024];
    private int mInLen;
    private int mSession;

    protected UsbPeer(String product, int vendorId, int productId, boolean cdcAcm) {
        final String name = String.format("/dev/bus/usb/001/%03d", sAddress.getAndIncrement());
        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        Parcelable[] interfaces;
        if (cdcAcm) {
            UsbInterface comm = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
            comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
            UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            data.setEndpoints(new Parcelable[]{bulkIn, bulkOut});
            interfaces = new Parcelable[]{comm, data};
        } else {
            UsbInterface vendor = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            vendor.setEndpoints(new Parcelable[]{bulkIn, bulkOut});
            interfaces = new Parcelable[]{vendor};
        }
        UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 50);
        config.setInterfaces(interfaces);
        mDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Sim", product, "1.00",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(
                new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name.substring(name.length() - 3);
                    }
                });
        ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, product + " device");
            t.setDaemon(true);
            return t;
        });
        worker.allowCoreThreadTimeOut(true);
        mWorker = worker;
        sPeers.put(name, this);
    }

    public UsbDevice usbDevice() {
        return mDevice;
    }

    public static UsbPeer forDevice(String deviceName) {
        return deviceName == null ? null : sPeers.get(deviceName);
    }

    /** The host opened the device: what it had not read yet is gone. @return the new session */
    public int hostOpened() {
        synchronized (mLock) {
            mInLen = 0;
            mSession++;
            mLock.notifyAll();
            return mSession;
        }
    }

    /** A bulk OUT transfer: the device takes the bytes and handles them on its own thread. */
    public int fromHost(byte[] buf, int offset, int length) {
        final byte[] bytes = Arrays.copyOfRange(buf, offset, offset + length);
        mWorker.execute(() -> onHostBytes(bytes));
        return length;
    }

    /**
     * A bulk IN transfer: waits up to timeoutMs (0: no limit) for the device to send, then copies
     * what is queued, up to length bytes. @return the count, or -1 when the time ran out or the
     * session is over
     */
    public int toHost(int session, byte[] buf, int offset, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + (timeoutMs <= 0 ? Long.MAX_VALUE / 2 : timeoutMs);
        synchronized (mLock) {
            while (mInLen == 0 || session != mSession) {
                if (session != mSession) {
                    return -1;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return -1;
                }
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            int n = Math.min(length, mInLen);
            System.arraycopy(mIn, 0, buf, offset, n);
            System.arraycopy(mIn, n, mIn, 0, mInLen - n);
            mInLen -= n;
            return n;
        }
    }

    /** Queues bytes for the host to read. */
    protected void send(byte[] bytes) {
        synchronized (mLock) {
            if (mInLen + bytes.length > mIn.length) {
                mIn = Arrays.copyOf(mIn, Math.max(mIn.length * 2, mInLen + bytes.length));
            }
            System.arraycopy(bytes, 0, mIn, mInLen, bytes.length);
            mInLen += bytes.length;
            mLock.notifyAll();
        }
    }

    /** Runs an action of the world outside (a key press, a card) on the device's thread. */
    protected void onDevice(Runnable action) {
        mWorker.execute(action);
    }

    /** Called on the device's thread with each chunk the host wrote. */
    protected abstract void onHostBytes(byte[] bytes);
}
