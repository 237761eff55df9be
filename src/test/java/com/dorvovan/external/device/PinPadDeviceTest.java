/*
 * Tests PinPadDevice against a simulated PIN pad on the shadowed USB bus, comparing each
 * cryptographic result with one computed in the test through the PinPadKit helpers. Keys follow
 * one layout: master key 1 holds MK and work key 2 holds WK for DES-family calls, while master key
 * 4 holds WK and work key 5 holds MK for SM4. PIN results come through a frame listener and are
 * queued so the test can wait for them. The pad is a singleton and is closed after every test.
 */
package com.dorvovan.external.device;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hexOf;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.jce;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.sm4;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.xor;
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


import sim.usb.NumberPeer;
import sim.usb.PinPadPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBusShadow.class)
public class PinPadDeviceTest {

    /**
     * Two 16-byte keys, used as double-length 3DES keys and, in the SM4 steps, as SM4 keys.
     */
    private static final byte[] MK = hex("00112233445566778899AABBCCDDEEFF");
    private static final byte[] WK = hex("0123456789ABCDEFFEDCBA9876543210");

    private final Context context = RuntimeEnvironment.getApplication();
    private final PinPadDevice pad = PinPadDevice.getInstance();
    private PinPadPeer peer;

    @Before
    public void setUp() {
        // The peer is created but not plugged in, so a test can first try to open with nothing on
        // the bus.
        peer = new PinPadPeer();
    }

    @After
    public void tearDown() {
        pad.close();
    }

    private void openWithKeys() throws Exception {
        UsbBusShadow.plugIn(context, peer);
        assertEquals(0, pad.open(context));
        assertEquals(0, pad.writeMasterKey(1, MK, 0));
        // Work key 2 is sent as WK encrypted by MK, so the pad must unwrap it under master key 1.
        assertEquals(0, pad.writeWorkKey(1, 2, jce("DESede", MK, true, WK), 0));
    }

    @Test
    public void opensOnItsUsbIdsOrAGivenLinkAndCloses() {
        // With nothing plugged in, and then with only a keypad, open finds no PIN pad by its USB
        // ids and returns -1.
        assertEquals(-1, pad.open(context));
        UsbBusShadow.plugIn(context, new NumberPeer());
        assertEquals(-1, pad.open(context));
        UsbBusShadow.plugIn(context, peer);
        assertEquals(0, pad.open(context));
        assertFalse(pad.isDeviceClosed());
        assertEquals("4202SCPU", pad.getDeviceInfo());
        pad.close();
        assertTrue(pad.isDeviceClosed());
        // A closed pad reports no device info.
        assertNull(pad.getDeviceInfo());
        assertEquals(0, pad.open(DeviceHelper.getUsbCdc(context, 0x294A, 0x8A01)));
        assertEquals(PinPadPeer.SN, pad.getDeviceSn());
    }

    @Test
    public void writesKeysAndCryptsByMasterAndWorkKey() throws Exception {
        openWithKeys();
        byte[] data = hex("1122334455667788");
        assertArrayEquals(jce("DESede", MK, true, data), pad.calcByMasterKey(1, data, 0, 0));
        assertArrayEquals(jce("DESede", WK, true, data), pad.desByWorkKey(2, data, 2, 0));
        // Mode 0 encrypts and mode 1 decrypts with the same work key.
        assertArrayEquals(data, pad.desByWorkKey(2, jce("DESede", WK, true, data), 2, 1));
        // a master key sent encrypted under master key 1
        byte[] mk3 = hex("FEDCBA98765432100123456789ABCDEF");
        // Master key 3 is stored as the clear mk3, as encrypting with it below shows.
        assertEquals(0, pad.writeEncMasterKey(3, 1, 0, jce("DESede", MK, true, mk3)));
        assertArrayEquals(jce("DESede", mk3, true, data), pad.calcByMasterKey(3, data, 0, 0));
        // master key 9 is not there
        assertEquals(-1, pad.writeEncMasterKey(6, 9, 0, jce("DESede", MK, true, mk3)));
        // Crypting by the missing master key 9 returns null rather than a result.
        assertNull(pad.calcByMasterKey(9, data, 0, 0));
        // SM4 keys: master key 4 = WK, work key 5 = MK
        byte[] block = hex("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, pad.writeMasterKey(4, WK, 1));
        assertEquals(0, pad.writeWorkKey(4, 5, sm4(WK, true, MK), 1));
        assertArrayEquals(sm4(WK, true, block), pad.calcByMasterKey(4, block, 1, 0));
        byte[] enc = pad.sm4ByWorkKey(5, block, 0);
        assertArrayEquals(sm4(MK, true, block), enc);
        assertArrayEquals(block, pad.sm4ByWorkKey(5, enc, 1));
        // Work key 2 is a DES key, so SM4 by it returns null.
        assertNull(pad.sm4ByWorkKey(2, block, 0));
    }

    @Test
    public void macRandomAndDisplay() throws Exception {
        openWithKeys();
        byte[] data = "0200 payment 12.50".getBytes();
        // 18 bytes are zero-padded to 24, giving three 8-byte blocks.
        byte[] padded = Arrays.copyOf(data, 24);
        // ANSI X9.19: CBC by the left half, the last block by the whole key
        byte[] chain = new byte[8];
        for (int i = 0; i < 24; i += 8) {
            byte[] in = xor(chain, Arrays.copyOfRange(padded, i, i + 8));
            // The blocks at 0 and 8 use single DES with the left 8 bytes of WK; the block at 16
            // uses the full key.
            chain = i == 16 ? jce("DESede", WK, true, in) : jce("DES", Arrays.copyOf(WK, 8), true, in);
        }
        assertArrayEquals(chain, pad.calcMac(2, null, data, 0, 1));
        // macType 0: the XOR of the blocks as hex text, its two halves chained through the work key
        byte[] x = new byte[8];
        for (int i = 0; i < 24; i += 8) {
            x = xor(x, Arrays.copyOfRange(padded, i, i + 8));
        }
        // The 8 bytes become 16 hex characters; the first 8 are encrypted, XORed with the last 8,
        // and encrypted again.
        byte[] text = hexOf(x).getBytes();
        byte[] e = jce("DESede", WK, true, xor(jce("DESede", WK, true, Arrays.copyOf(text, 8)), Arrays.copyOfRange(text, 8, 16)));
        // The MAC is the first 8 hex characters of that result, taken as bytes.
        assertArrayEquals(Arrays.copyOf(hexOf(e).getBytes(), 8), pad.calcMac(2, null, data, 0, 0));
        byte[] random = new byte[16];
        assertEquals(0, pad.getRandom(random));
        // Only checks that the 16 bytes were not all left at zero.
        assertFalse(Arrays.equals(new byte[16], random));
        assertEquals(0, pad.lcdDisplay(2, 0, true, "PIN PLEASE".getBytes()));
        assertEquals("PIN PLEASE", peer.display(2));
    }

    @Test
    public void pinEntryGivesTheEncryptedBlockAndCancelStopsIt() throws Exception {
        openWithKeys();
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        OnFrameListener listener = (ret, data) -> results.add(new Object[]{ret, data});
        String pan = "4761739001010119";
        // Work key 2, key type 0, PIN length 4 to 12, a 30 second timeout.
        assertEquals(0, pad.inputPin(2, 0, 4, 12, pan, 30, listener));
        Waits.until(peer::isWaitingPin);
        peer.enterPin("1234");
        Object[] r = result(results);
        assertEquals(0, r[0]);
        byte[] clear = jce("DESede", WK, false, (byte[]) r[1]);
        // ISO format 0: 04 is the PIN length, followed by 1234 and F fill; the PAN field is 0000
        // plus the 12 digits before the check digit, 173900101011 out of 4761739001010119.
        assertArrayEquals(xor(hex("041234FFFFFFFFFF"), hex("0000173900101011")), clear);

        // SM4: master key 4 = WK, work key 5 = MK; the block is PIN field XOR PAN field, 16 bytes
        assertEquals(0, pad.writeMasterKey(4, WK, 1));
        assertEquals(0, pad.writeWorkKey(4, 5, sm4(WK, true, MK), 1));
        assertEquals(0, pad.inputPin(5, 1, 4, 12, pan, 30, listener));
        Waits.until(peer::isWaitingPin);
        peer.enterPin("123456");
        r = result(results);
        assertEquals(0, r[0]);
        // For SM4 the PIN field 06123456 is filled with F to 16 bytes, and the PAN field
        // 0000173900101011 with zeros to 16 bytes.
        assertArrayEquals(hex("06123456FFFFFFFFFFFFFFFFFFFFFFFF"),
                xor(pad.sm4ByWorkKey(5, (byte[]) r[1], 1), hex("00001739001010110000000000000000")));

        assertEquals(0, pad.inputPin(2, 0, 4, 12, pan, 30, listener));
        Waits.until(peer::isWaitingPin);
        // the customer cancels a moment after the prompt: cancel() takes any frame for its answer,
        // so the pad's ack of the entry must not be on its way still
        Thread.sleep(200);
        pad.cancel();
        r = result(results);
        assertEquals(-6, r[0]);
        // A cancelled entry gives -6 with no data, and nothing else follows within 300 ms.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
    }

    /** The next PIN result, once the wait for it has ended (its observer stays a moment after). */
    private static Object[] result(BlockingQueue<Object[]> results) throws InterruptedException {
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        // Waits for PinPadDevice's worker threads to end, so the next call does not overlap the
        // previous entry's observer.
        Waits.workersDone(PinPadDevice.class);
        return r;
    }
}
