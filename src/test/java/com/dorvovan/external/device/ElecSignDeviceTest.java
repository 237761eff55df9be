/*
 * Drives ElecSignDevice against a simulated signature pad on the shadowed USB bus, next to a
 * simulated card reader that it must pass over when opening. The tests cover opening by USB ids or
 * by a given link, signatures and refusals delivered through the frame listener, and cancel. The
 * device is a singleton shared by all tests, so each test closes it in tearDown before the next
 * one opens it again.
 */
package com.dorvovan.external.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvovan.external.UsbBusShadow;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sim.usb.ElecSignPeer;
import sim.usb.ReaderPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBusShadow.class)
public class ElecSignDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ElecSignDevice pad = ElecSignDevice.getInstance();
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Queues each callback as {ret, data} so a test can wait for it with a timeout while the
     * device answers on another thread.
     */
    private final OnFrameListener listener = (ret, data) -> results.add(new Object[]{ret, data});
    private ElecSignPeer peer;

    @Before
    public void setUp() {
        peer = new ElecSignPeer();
        UsbBusShadow.plugIn(context, new ReaderPeer(), peer);
    }

    @After
    public void tearDown() {
        pad.close();
    }

    @Test
    public void opensOnItsUsbIdsOrAGivenLinkAndCloses() {
        assertEquals(0, pad.open(context));
        assertFalse(pad.isDeviceClosed());
        pad.close();
        assertTrue(pad.isDeviceClosed());
        // Once the device is closed, a signature request is rejected at once with -1.
        assertEquals(-1, pad.signature("X", 1000, listener));
        // Opens on a link looked up by vendor 0x294A and product 0x3101 instead of searching the
        // bus.
        assertEquals(0, pad.open(DeviceHelper.getUsbCdc(context, 0x294A, 0x3101)));
        assertFalse(pad.isDeviceClosed());
    }

    @Test
    public void aSignatureComesBackOrTheRefusal() throws Exception {
        assertEquals(0, pad.open(context));
        byte[] image = new byte[700];
        for (int i = 0; i < image.length; i++) {
            // Values run 0 to 250 and start over at index 251, so the 700 bytes are not one
            // repeated value and any misplaced chunk shows in the comparison.
            image[i] = (byte) (i % 251);
        }
        assertEquals(0, pad.signature("A1B2", 5000, listener));
        Waits.until(peer::isSigning);
        assertEquals("A1B2", peer.shownCode());
        peer.sign(image);
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(0, r[0]);
        assertArrayEquals(image, (byte[]) r[1]);

        // The SDK waits only 10 ms for the pad's answer to A3; on a loaded machine it comes later
        // and would end the next signature's first step. A user pauses between two signatures.
        Thread.sleep(200);
        assertEquals(0, pad.signature("C3D4", 5000, listener));
        Waits.until(peer::isSigning);
        peer.refuse();
        r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        // A refused signature reports -6 with no data.
        assertEquals(-6, r[0]);
        assertNull(r[1]);
    }

    @Test
    public void cancelDropsTheSignature() throws Exception {
        assertEquals(0, pad.open(context));
        assertEquals(0, pad.signature("E5F6", 5000, listener));
        Waits.until(peer::isSigning);
        pad.cancel();
        peer.sign(new byte[]{1, 2, 3});
        // After cancel, the pad's late signature must not reach the listener within 500 ms.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }
}
