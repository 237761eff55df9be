/*
 * Drives the USB reader through ReaderDevice.getInstance() against a ReaderPeer, which setUp plugs
 * onto the shadowed USB bus before each test. Each test checks the reader's return values and the
 * peer's state. Every test opens the reader first, and tearDown closes it, so each test starts
 * from a closed reader. Scans and ID card jobs answer asynchronously through one listener, which
 * queues each (code, data) pair. result() takes the next pair and then waits for the reader's
 * worker threads to end, so the following command does not start early.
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

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sim.usb.ElecSignPeer;
import sim.usb.ReaderPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBusShadow.class)
public class ReaderDeviceTest {

    /**
     * Identity the peer's card reports; the tests compare it with the reader's answers past their
     * leading bytes.
     */
    private static final byte[] UID = {0x04, (byte) 0xA2, 0x19, 0x7C};
    private static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};

    private final Context context = RuntimeEnvironment.getApplication();
    private final ReaderDevice reader = ReaderDevice.getInstance();
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Queues each callback as {ret, data}, so answers from worker threads reach the test thread in
     * order through result().
     */
    private final OnFrameListener listener = (ret, data) -> results.add(new Object[]{ret, data});
    private ReaderPeer peer;

    @Before
    public void setUp() {
        // A new peer per test, so lamps, beeps, cards and scan state do not carry over from an
        // earlier test.
        peer = new ReaderPeer();
        UsbBusShadow.plugIn(context, peer, new ElecSignPeer());
    }

    @After
    public void tearDown() {
        // The reader is obtained with getInstance rather than built per test, so closing here lets
        // the next test open it again.
        reader.close();
    }

    /** The next result, once the wait for it has ended (its observer stays a moment after). */
    private Object[] result() throws InterruptedException {
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        Waits.workersDone(ReaderDevice.class);
        return r;
    }

    @Test
    public void opensOnItsUsbIdsOrAGivenLinkAndCloses() {
        assertEquals(0, reader.open(context));
        assertFalse(reader.isDeviceClosed());
        assertEquals(0, reader.powerOff());
        reader.close();
        assertTrue(reader.isDeviceClosed());
        // Once closed, commands fail with -1 instead of reaching the peer.
        assertEquals(-1, reader.powerOff());
        // Opening from a link looked up by two USB ids reaches the one peer plugged in, as
        // open(context) did.
        assertEquals(0, reader.open(DeviceHelper.getUsbCdc(context, 0x294A, 0xB601)));
        assertEquals(0, reader.powerOff());
    }

    @Test
    public void powerOnActivateApduAndPowerOff() {
        assertEquals(0, reader.open(context));
        peer.tapCard(UID, ATS, "A0000000031010");
        byte[] card = reader.powerOn(3000, true, true);
        // powerOn's answer starts with three bytes the test skips, and the rest must equal UID;
        // active's answer past its first two bytes must equal ATS.
        assertArrayEquals(UID, Arrays.copyOfRange(card, 3, card.length));
        byte[] ats = reader.active();
        assertArrayEquals(ATS, Arrays.copyOfRange(ats, 2, ats.length));
        byte[] rApdu = new byte[256];
        int[] rLen = new int[1];
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x00};
        // SELECT by name (00 A4 04 00, Lc 7) with the AID given to tapCard; the expected answer
        // holds that AID inside the card's response and ends in status 9000.
        assertEquals(0, reader.exchangeApdu(select, rApdu, rLen, 1000));
        assertEquals("6F098407A00000000310109000", hex(Arrays.copyOf(rApdu, rLen[0])));
        // Le of 8 asks for 8 bytes; with the two status bytes, rLen is 10.
        assertEquals(0, reader.exchangeApdu(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}, rApdu, rLen, 1000));
        assertEquals(10, rLen[0]);
        assertEquals(0, reader.powerOff());
        assertFalse(peer.isPowered());
        // After powerOff the peer's card is unpowered, so the same SELECT now fails with -1.
        assertEquals(-1, reader.exchangeApdu(select, rApdu, rLen, 1000));
    }

    @Test
    public void ledsAndBeeper() {
        assertEquals(0, reader.open(context));
        // controlLed reports success as a positive value rather than 0, and the peer's four lamps
        // match the four flags in order.
        assertTrue(reader.controlLed(true, false, true, false) > 0);
        assertArrayEquals(new byte[]{1, 0, 1, 0}, peer.leds());
        assertEquals(0, reader.beeper((byte) 2));
        assertEquals(2, peer.beeps());
    }

    @Test
    public void scanGivesTheCode() throws Exception {
        assertEquals(0, reader.open(context));
        assertEquals(0, reader.startScan(5, listener));
        // A second scan while the first one runs is refused with -1.
        assertEquals(-1, reader.startScan(5, listener));
        // The code is shown only once the peer is scanning, so the reader cannot miss it.
        Waits.until(peer::isScanning);
        peer.showCode("ORDER-4711");
        Object[] r = result();
        assertEquals(0, r[0]);
        assertEquals("ORDER-4711", new String((byte[]) r[1]));
        // The reader stops the peer's scan after it delivers the code; the wait bounds how long
        // that may take.
        Waits.until(() -> !peer.isScanning());
        assertFalse(peer.isScanning());
    }

    @Test
    public void searchesAndReadsTheIdCard() throws Exception {
        assertEquals(0, reader.open(context));
        byte[] record = new byte[1295];
        for (int i = 0; i < record.length; i++) {
            // A pattern that changes along the record, so most drops or shifts within the 1295
            // bytes alter the bytes compared.
            record[i] = (byte) (i * 7);
        }
        peer.placeIdCard(record);
        assertEquals(0, reader.searchCert(5, listener));
        // searchCert must report 0 before readCert, which then returns the placed record whole.
        assertEquals(0, result()[0]);
        assertEquals(0, reader.readCert(5, listener));
        Object[] r = result();
        assertEquals(0, r[0]);
        assertArrayEquals(record, (byte[]) r[1]);
    }

    @Test
    public void cancelEndsSearchAndScanWithoutAnAnswer() throws Exception {
        assertEquals(0, reader.open(context));
        assertEquals(0, reader.searchCert(5, listener));
        assertEquals(0, reader.startScan(5, listener));
        Waits.until(peer::isScanning);
        // cancel stops the peer's scan at once; the next line checks this without waiting.
        reader.cancel();
        assertFalse(peer.isScanning());
        peer.placeIdCard(new byte[600]);
        // Neither the cancelled search, even with a card now placed, nor the cancelled scan calls
        // the listener within 300 ms.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(0, reader.startScan(1, listener));
        // A new scan is accepted after cancel; with nothing shown and a timeout of 1, it answers
        // -3.
        assertEquals(-3, result()[0]);
    }

    /**
     * Upper-case hex with two digits per byte, so answers can be compared as strings.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
