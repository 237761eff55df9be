/*
 * Routes Robolectric USB traffic to simulated peers. plugIn registers each peer's UsbDevice with
 * the shadowed UsbManager, and this connection shadow finds its peer by the device name stored in
 * the real connection. Claiming an interface opens a host session on the peer and close ends it.
 * Bulk transfers go to the peer by endpoint direction, and reads carry the session number along
 * with the caller's timeout.
 */
package com.dorvovan.external;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import sim.usb.UsbPeer;

/**
 * The USB bus under Robolectric: ShadowUsbManager lists the attached simulated devices and opens
 * connections to them; this connection shadow carries bulk transfers to the device the connection
 * was opened on (Robolectric's own sends every bulk transfer out, whatever the endpoint).
 */
@Implements(UsbDeviceConnection.class)
public class UsbBusShadow extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;
    /**
     * -1 until claimInterface opens a session; volatile so that a close on one thread is seen by
     * transfers running on another.
     */
    private volatile int session = -1;

    /** Attaches the devices, with permission granted. */
    public static void plugIn(Context context, UsbPeer... peers) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbPeer peer : peers) {
            shadowOf(manager).addOrUpdateUsbDevice(peer.usbDevice(), true);
        }
    }

    private UsbPeer peer() {
        // Reads the connection's private mDevice field by reflection; when it is null, every call
        // below fails.
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : UsbPeer.forDevice(device.getDeviceName());
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        UsbPeer peer = peer();
        // Only the first claim opens a session; a later claim on the same connection keeps the
        // session in use until close resets it.
        if (peer != null && session < 0) {
            session = peer.hostOpened();
        }
        return peer != null;
    }

    @Implementation
    protected void close() {
        session = -1;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        // Leaves the session open; only close ends it.
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbPeer peer = peer();
        // A connection with no matching peer, or with no claimed interface, answers -1 like a
        // failed transfer.
        if (peer == null || session < 0) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return peer.fromHost(buffer, offset, length);
        }
        return peer.toHost(session, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
