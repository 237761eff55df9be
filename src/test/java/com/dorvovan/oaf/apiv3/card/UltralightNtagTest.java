/*
 * Taps simulated Ultralight, Ultralight C, Ultralight EV1 and NTAG216 cards and drives them
 * through the engine's four handlers. Each test checks that password- or key-protected writes fail
 * before authentication and work after it. Reads are checked against earlier writes and against
 * the simulated pages. setUp opens the RF slot, and tearDown removes the card before closing that
 * slot.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimUltralight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Ultralight, Ultralight C, Ultralight EV1 and NTAG jobs through the engine's handlers. */
@RunWith(RobolectricTestRunner.class)
public class UltralightNtagTest {

    /**
     * The seven-byte UID shared by every simulated card kind.
     */
    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    /**
     * The four-byte password, and the two-byte PACK that comes back when that password
     * authenticates.
     */
    private static final byte[] PWD = {0x12, 0x34, 0x56, 0x78};
    private static final byte[] PACK = {(byte) 0xAB, (byte) 0xCD};

    private DeviceEngine engine() {
        return APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() {
        engine().getCardReader().open(CardSlotTypeEnum.RF);
    }

    @After
    public void tearDown() {
        Ddi.removeCard();
        engine().getCardReader().close(CardSlotTypeEnum.RF);
    }

    private static SimUltralight tap(SimUltralight.Kind kind) {
        SimUltralight card = new SimUltralight(kind, UID);
        Ddi.tapCard(card);
        return card;
    }

    /**
     * Four consecutive byte values from first, for example page(0x50) = 50 51 52 53.
     */
    private static byte[] page(int first) {
        return new byte[]{(byte) first, (byte) (first + 1), (byte) (first + 2), (byte) (first + 3)};
    }

    @Test
    public void ultralightHandlerOnEv1() {
        SimUltralight card = tap(SimUltralight.Kind.ULTRALIGHT_EV1);
        // With 4 as the last argument, the write to page 5 fails until the password is given. A
        // wrong password returns null, and the right one returns PACK.
        card.setPassword(PWD, PACK, 4);
        UltralightCardHandler ul = engine().getUltralightCardHandler();
        assertArrayEquals(new byte[]{0, 4, 3, 1, 1, 0, 0x0B, 3}, ul.getCardVersion());
        assertEquals(-1, ul.write((byte) 5, page(0x50)));
        assertNull(ul.authorityForUltralightEV1(new byte[]{1, 2, 3, 4}));
        assertArrayEquals(PACK, ul.authorityForUltralightEV1(PWD));
        assertEquals(0, ul.write((byte) 5, page(0x50)));
        // writeWithCompatibility takes 16 bytes, but only the first four land in page 6.
        // read((byte) 4) returns 16 bytes for pages 4 to 7, so page 5 sits at offsets 4 to 8 and
        // page 6 at 8 to 12.
        assertEquals(0, ul.writeWithCompatibility((byte) 6, Arrays.copyOf(page(0x60), 16)));
        byte[] four = ul.read((byte) 4);
        assertArrayEquals(page(0x50), Arrays.copyOfRange(four, 4, 8));
        assertArrayEquals(page(0x60), Arrays.copyOfRange(four, 8, 12));
        // pages 4 to 7, the end page included
        assertArrayEquals(four, ul.fastRead((byte) 4, (byte) 7));
        // Counter 1 goes up by 5, and readCNT returns three bytes with the 5 in the first.
        assertEquals(0, ul.increaseCNT((byte) 1, 5));
        assertArrayEquals(new byte[]{5, 0, 0}, ul.readCNT((byte) 1));
        assertEquals(32, ul.readSIG().length);
        assertArrayEquals(new byte[]{(byte) 0xBD}, ul.checkTearingEvent((byte) 0));
        // The raw frame 30 04 answers with the same 16 bytes as read of page 4.
        assertArrayEquals(four, ul.exchangeCmd(new byte[]{0x30, 0x04}));
    }

    @Test
    public void ultralightHandlerReadsPagesAbove0x7F() {
        // As a Java byte, (byte) 0x90 is negative, so these calls pass only if each handler treats
        // the page number as unsigned.
        SimUltralight card = tap(SimUltralight.Kind.NTAG216);
        UltralightCardHandler ul = engine().getUltralightCardHandler();
        NTAGCardHandler ntag = engine().getNTAGCardHandler();
        assertEquals(0, ntag.write((byte) 0x90, page(0x90), false));
        assertArrayEquals(page(0x90), card.page(0x90));
        assertArrayEquals(page(0x90), Arrays.copyOf(ul.read((byte) 0x90), 4));
        assertArrayEquals(page(0x90), Arrays.copyOf(ntag.read((byte) 0x90), 4));
        assertEquals(0, ntag.write((byte) 0xA0, page(0xA0), false));
        // Page 0xA1 gets the bytes of page(0xA4), so its half of the fast read can't be confused
        // with page 0xA0's.
        assertEquals(0, ntag.write((byte) 0xA1, page(0xA4), false));
        byte[] upper = ntag.fastRead((byte) 0xA0, (byte) 0xA1);
        assertArrayEquals(page(0xA0), Arrays.copyOf(upper, 4));
        assertArrayEquals(page(0xA4), Arrays.copyOfRange(upper, 4, 8));
    }

    @Test
    public void ultralightC() {
        SimUltralight card = tap(SimUltralight.Kind.ULTRALIGHT_C);
        // The 16-byte key runs 0x40 to 0x4F. setKey also takes 0x10, and the write to page 0x10
        // fails until authentication.
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (0x40 + i);
        }
        card.setKey(key, 0x10);
        UltralightCCardHandler ulc = engine().getUltralightCCardHandler();
        assertEquals(-1, ulc.writeBlock((byte) 0x10, page(0x70)));
        // A key other than the card's gives -4 from the Ultralight C handler.
        assertEquals(-4, ulc.authority(new byte[16]));
        assertEquals(0, ulc.authority(key));
        assertEquals(0, ulc.writeBlock((byte) 0x10, page(0x70)));
        assertArrayEquals(page(0x70), Arrays.copyOf(ulc.readBlock((byte) 0x10), 4));
        assertArrayEquals(page(0x70), Arrays.copyOf(ulc.exchangeCmd(new byte[]{0x30, 0x10}), 4));

        // The same simulated card is tapped again and authenticated through the general Ultralight
        // handler. There a wrong key gives -1, and after the right key page 0x11 can be written.
        Ddi.removeCard();
        Ddi.tapCard(card);
        UltralightCardHandler ul = engine().getUltralightCardHandler();
        assertEquals(-1, ul.authorityForUltralightC(new byte[16]));
        assertEquals(0, ul.authorityForUltralightC(key));
        assertEquals(0, ul.write((byte) 0x11, page(0x71)));
        assertArrayEquals(page(0x71), card.page(0x11));
    }

    @Test
    public void ultralightEv1Handler() {
        SimUltralight card = tap(SimUltralight.Kind.ULTRALIGHT_EV1);
        // With 0 as the last argument, the write to page 4 is refused until the password
        // authenticates.
        card.setPassword(PWD, PACK, 0);
        UltralightEV1CardHandler ev1 = engine().getUltralightEV1CardHandler();
        assertEquals(8, ev1.getCardVersion().length);
        assertEquals(-1, ev1.write((byte) 4, page(0x40), false));
        assertEquals(-1, ev1.authority(new byte[]{9, 9, 9, 9}));
        assertEquals(0, ev1.authority(PWD));
        assertEquals(0, ev1.write((byte) 4, page(0x40), false));
        assertEquals(0, ev1.write((byte) 5, page(0x50), true));
        byte[] four = ev1.read((byte) 4);
        assertArrayEquals(page(0x40), Arrays.copyOf(four, 4));
        assertArrayEquals(four, ev1.fastRead((byte) 4, (byte) 7));
        // The counter increase takes four bytes, yet readCNT returns three. Here checkTearingEvent
        // returns an int, where the general handler returns a byte array.
        assertEquals(0, ev1.increaseCNT((byte) 2, new byte[]{3, 0, 0, 0}));
        assertArrayEquals(new byte[]{3, 0, 0}, ev1.readCNT((byte) 2));
        assertEquals(32, ev1.readSIG().length);
        assertEquals(0xBD, ev1.checkTearingEvent((byte) 2));
        assertArrayEquals(four, ev1.exchangeCmd(new byte[]{0x30, 0x04}));
    }

    @Test
    public void ntag() {
        SimUltralight card = tap(SimUltralight.Kind.NTAG216);
        card.setPassword(PWD, PACK, 4);
        NTAGCardHandler ntag = engine().getNTAGCardHandler();
        assertArrayEquals(new byte[]{0, 4, 4, 2, 1, 0, 0x13, 3}, ntag.getCardVersion());
        assertEquals(-1, ntag.write((byte) 4, page(0x44), false));
        assertEquals(-1, ntag.authority(new byte[]{0, 0, 0, 0}));
        assertEquals(0, ntag.authority(PWD));
        assertEquals(0, ntag.write((byte) 4, page(0x44), false));
        // Of the 16 bytes given, only the first four land in page 5, as the read at offsets 4 to 8
        // shows.
        assertEquals(0, ntag.write((byte) 5, Arrays.copyOf(page(0x55), 16), true));
        // Counter 2 still reads zero here because no page has been read in this tap yet.
        assertArrayEquals(new byte[]{0, 0, 0}, ntag.readCNT((byte) 2));
        byte[] four = ntag.read((byte) 4);
        assertArrayEquals(page(0x44), Arrays.copyOf(four, 4));
        assertArrayEquals(page(0x55), Arrays.copyOfRange(four, 4, 8));
        assertArrayEquals(four, ntag.fastRead((byte) 4, (byte) 7));
        // the NFC counter counts the first read of the tap
        assertArrayEquals(new byte[]{1, 0, 0}, ntag.readCNT((byte) 2));
        assertEquals(32, ntag.readSIG().length);
        assertArrayEquals(four, ntag.exchangeCmd(new byte[]{0x30, 0x04}));
    }
}
