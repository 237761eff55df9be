/*
 * Exercises the ISO 15693 handler against a simulated tag: block reads and writes, locks, the
 * quiet and select states, AFI and DSFID, and the N5 driver path. setUp opens the handler and taps
 * a fresh tag, asserting that no card is present before the tap and one is present after it.
 * tearDown removes the tag and closes the handler. Among the codes shown, 0 means success, -1 a
 * refused operation such as a write to a locked block, and -2 data of the wrong length.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardEntity;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandlerImpl;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimIso15693;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** ISO 15693 tag jobs through the engine's handler. */
@RunWith(RobolectricTestRunner.class)
public class Rf15693Test {

    /**
     * The eight-byte UID that getCardInfo must return unchanged.
     */
    private static final byte[] UID = {(byte) 0xE0, 0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
    /**
     * Passed as the first argument of every block call. It is the same 4 that getSingleBlockSize
     * reports.
     */
    private static final byte FOUR = 4;

    /**
     * The handler and the simulated tag are both set up fresh before every test.
     */
    private Rf15693CardHandler tag;
    private SimIso15693 card;

    @Before
    public void setUp() {
        tag = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getRf15693CardHandler();
        // open must succeed, and isCardExist must be false until a tag is tapped.
        assertTrue(tag.open());
        assertFalse(tag.isCardExist());
        card = new SimIso15693(UID);
        Ddi.tapCard(card);
        assertTrue(tag.isCardExist());
    }

    @After
    public void tearDown() {
        Ddi.removeCard();
        tag.close();
    }

    @Test
    public void cardInfo() {
        Rf15693CardEntity info = tag.getCardInfo();
        assertArrayEquals(UID, info.getCardUid());
        // The simulated tag has 28 blocks of 4 bytes each, and its info flag is 0x0F.
        assertEquals(28, info.getTotalBlockNum());
        assertEquals(4, info.getSingleBlockSize());
        assertEquals(0x0F, info.getInfoFlag());
    }

    @Test
    public void singleAndMultipleBlocks() {
        assertEquals(0, tag.writeSingleBlock(FOUR, (byte) 3, new byte[]{1, 2, 3, 4}));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, tag.readSingleBlock(FOUR, (byte) 3));
        byte[] two = {10, 11, 12, 13, 14, 15, 16, 17};
        // Two blocks starting at block 5 take the 8 bytes, so block 6 holds the second half, 14 to
        // 17. A single byte for a 4-byte block gives -2.
        assertEquals(0, tag.writeMultiBlock(FOUR, (byte) 5, (byte) 2, two));
        assertArrayEquals(two, tag.readMultiBlock(FOUR, (byte) 5, (byte) 2));
        assertArrayEquals(new byte[]{14, 15, 16, 17}, card.block(6));
        assertEquals(-2, tag.writeSingleBlock(FOUR, (byte) 3, new byte[]{1}));
    }

    @Test
    public void lockBlock() {
        // After block 2 is locked, writes to it give -1, the lock shows as the 1 among the
        // security status bytes, and locking it a second time gives -1.
        assertEquals(0, tag.lockBlock((byte) 2));
        assertEquals(-1, tag.writeSingleBlock(FOUR, (byte) 2, new byte[]{1, 2, 3, 4}));
        assertArrayEquals(new byte[]{0, 1, 0}, tag.getCardSecInfo((byte) 1, (byte) 2));
        assertEquals(-1, tag.lockBlock((byte) 2));
    }

    @Test
    public void quietAndSelect() {
        // keepCalm puts the tag in the quiet state, in which reads return null. selectTag brings
        // it back, and so does resetReady after a second keepCalm. Block 0 has never been written,
        // so it reads as four zero bytes.
        assertEquals(0, tag.keepCalm());
        assertNull(tag.readSingleBlock(FOUR, (byte) 0));
        assertEquals(0, tag.selectTag());
        assertArrayEquals(new byte[4], tag.readSingleBlock(FOUR, (byte) 0));
        assertEquals(0, tag.keepCalm());
        assertEquals(0, tag.resetReady());
        assertArrayEquals(new byte[4], tag.readSingleBlock(FOUR, (byte) 0));
    }

    /** N5 terminals reach the tag through the driver's ioctls instead of the card library. */
    @Test
    public void onN5TheDriverServesTheTag() {
        // With the property set to N5, a new handler is constructed, yet the calls below still go
        // through the handler from setUp. The N5 path they reach therefore depends on what the
        // constructor sets up.
        ShadowSystemProperties.override("ro.xgd.type", "N5");
        new Rf15693CardHandlerImpl(RuntimeEnvironment.getApplication());
        try {
            Rf15693CardEntity info = tag.getCardInfo();
            assertArrayEquals(UID, info.getCardUid());
            assertEquals(28, info.getTotalBlockNum());
            assertEquals(4, info.getSingleBlockSize());
            assertEquals(0, tag.writeSingleBlock(FOUR, (byte) 1, new byte[]{5, 6, 7, 8}));
            assertArrayEquals(new byte[]{5, 6, 7, 8}, tag.readSingleBlock(FOUR, (byte) 1));
            byte[] two = {1, 2, 3, 4, 5, 6, 7, 8};
            assertEquals(0, tag.writeMultiBlock(FOUR, (byte) 8, (byte) 2, two));
            assertArrayEquals(two, tag.readMultiBlock(FOUR, (byte) 8, (byte) 2));
            assertEquals(0, tag.lockBlock((byte) 8));
            assertEquals(-1, tag.writeSingleBlock(FOUR, (byte) 8, two));
            // Here, reading two blocks from 8 gives one status byte each: 1 for the locked block 8
            // and 0 for block 9.
            assertArrayEquals(new byte[]{1, 0}, tag.getCardSecInfo((byte) 8, (byte) 2));
            assertEquals(0, tag.writeAfi((byte) 0x33));
            assertEquals((byte) 0x33, tag.getCardInfo().getAfi());
        } finally {
            // The property is cleared and a handler is constructed again in finally, so later
            // tests go back to the default path even if an assertion fails.
            ShadowSystemProperties.override("ro.xgd.type", "");
            new Rf15693CardHandlerImpl(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void afiAndDsfid() {
        // After lockAfi and lockDsfid, writes give -1, and the simulated tag still holds 0x92.
        assertEquals(0, tag.writeAfi((byte) 0x92));
        assertEquals(0, tag.writeDsfid((byte) 0x81));
        Rf15693CardEntity info = tag.getCardInfo();
        assertEquals((byte) 0x92, info.getAfi());
        assertEquals((byte) 0x81, info.getDsfid());
        assertEquals(0, tag.lockAfi());
        assertEquals(0, tag.lockDsfid());
        assertEquals(-1, tag.writeAfi((byte) 0x10));
        assertEquals(-1, tag.writeDsfid((byte) 0x10));
        assertEquals((byte) 0x92, card.afi());
    }
}
