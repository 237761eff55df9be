/*
 * Tests the USB serial port, obtained from the device engine, under Robolectric with a shadowed
 * USB bus. Before each test a simulated vendor serial peer and a pin pad peer are plugged into
 * that bus. Each test opens the port with a config whose IDs match the peer. It then checks that
 * writes reach the peer and that bytes the peer sends come back, either through read or through a
 * listener passed to open. The two polling helpers retry for about three seconds to absorb the
 * asynchronous delivery.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorvovan.external.UsbBusShadow;
import com.dorvovan.oaf.apiv3.APIProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sim.usb.PinPadPeer;
import sim.usb.VendorSerialPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBusShadow.class)
public class UsbSerialTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The vendor and product IDs match the peer built in setUp, which lets open return 0; the
     * first test shows a non-matching pair gets -1.
     */
    private final UsbSerialCfgEntity cfg = new UsbSerialCfgEntity(0x1A86, 0x7523, 9600, 8, 1, 0);
    private UsbSerial serial;
    private VendorSerialPeer peer;

    @Before
    public void setUp() {
        serial = APIProxy.getDeviceEngine(context).getUsbSerial();
        peer = new VendorSerialPeer(0x1A86, 0x7523);
        UsbBusShadow.plugIn(context, new PinPadPeer(), peer);
    }

    @After
    public void tearDown() {
        // Closing after each test releases the port so the next test's open starts from a closed
        // state.
        serial.close();
    }

    /**
     * Collects the peer's received chunks until at least count bytes arrived or 300 rounds of 10
     * ms pass, so a short result surfaces as a failed string comparison rather than a hang.
     */
    private String received(int count) throws InterruptedException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 300 && all.size() < count; i++) {
            byte[] b = peer.received();
            all.write(b, 0, b.length);
            Thread.sleep(10);
        }
        return all.toString();
    }

    /**
     * Retries because the two-argument read returns -1 while nothing is buffered (the check after
     * clrBuffer relies on that); after 300 tries the last -1 is returned.
     */
    private int read(byte[] buf, int len) throws InterruptedException {
        int n = -1;
        for (int i = 0; i < 300 && n < 0; i++) {
            n = serial.read(buf, len);
            Thread.sleep(10);
        }
        return n;
    }

    @Test
    public void opensWritesReadsClearsAndCloses() throws Exception {
        assertEquals(-1, serial.open(new UsbSerialCfgEntity(0x1234, 0x5678, 9600, 8, 1, 0), null));
        assertEquals(0, serial.open(cfg, null));
        assertEquals(0, serial.write("HELLO".getBytes(), 5));
        // Only the first 3 of the 6 bytes are written, so the peer sees HELLO then ABC, 8 bytes in
        // total.
        assertEquals(0, serial.write("ABCDEF".getBytes(), 3, 500));
        assertEquals("HELLOABC", received(8));

        peer.send("0123456789".getBytes());
        byte[] buf = new byte[64];
        // A length of 4 takes 4 of the 10 bytes sent; the other 6 stay buffered for the next read.
        assertEquals(4, read(buf, 4));
        assertEquals("0123", new String(buf, 0, 4));
        assertEquals(6, read(buf, 64));
        assertEquals("456789", new String(buf, 0, 6));
        // the one-argument read hands out what fits and keeps the rest for the next read
        peer.send("ABCDEFGH".getBytes());
        byte[] three = new byte[3];
        int n = 0;
        // This overload reports 0 rather than -1 when nothing has arrived yet, so the loop waits
        // on n == 0.
        for (int i = 0; i < 300 && n == 0; i++) {
            Thread.sleep(10);
            n = ((UsbSerialImpl) serial).read(three);
        }
        assertEquals(3, n);
        assertEquals("ABC", new String(three));
        assertEquals(5, read(buf, 64));
        assertEquals("DEFGH", new String(buf, 0, 5));

        peer.send("STALE".getBytes());
        // The pause lets STALE reach the port's buffer, so clrBuffer has something to discard
        // before read returns -1 without retrying.
        Thread.sleep(300);
        serial.clrBuffer();
        assertEquals(-1, serial.read(buf, 64));

        assertEquals(0, serial.close());
        assertEquals(-1, serial.write("X".getBytes(), 1));
    }

    @Test
    public void aListenerGetsTheDataInsteadOfRead() throws Exception {
        BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        // With a listener, received bytes go to the queue rather than the read buffer, which is
        // why read then returns -1.
        assertEquals(0, serial.open(cfg, chunks::add));
        peer.send(new byte[]{0x02, 0x41, 0x03});
        assertArrayEquals(new byte[]{0x02, 0x41, 0x03}, chunks.poll(5, TimeUnit.SECONDS));
        assertEquals(-1, serial.read(new byte[16], 16));
    }
}
