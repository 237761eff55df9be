/*
 * Drives simulated MIFARE Classic, MIFARE Plus and MIFARE SAM cards through the device engine's
 * handlers, and checks each return code and each byte against the simulated card's own state.
 * Every test taps or inserts a fresh simulated card through Ddi before it asks the engine for a
 * handler, so no card state carries over from one test to the next. setUp opens the RF slot and
 * tearDown removes the card before closing that slot. Among the codes shown, 0 means success and
 * -4 means a Classic key that fails or a sector that is not authenticated. -1 covers the other
 * refusals.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.mifare.AuthEntity;
import com.dorvovan.oaf.apiv3.card.mifare.BlockEntity;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardOperTypeEnum;
import com.dorvovan.oaf.apiv3.card.mifare.M1KeyTypeEnum;
import com.dorvovan.oaf.apiv3.card.mifare.M1PlusCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.MifareSamCardEntity;
import com.dorvovan.oaf.apiv3.card.mifare.PSAMCardSlotEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimMifareClassic;
import com.obmelio.ddiinterface.sim.SimMifarePlus;
import com.obmelio.ddiinterface.sim.SimMifareSam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MIFARE Classic, MIFARE Plus and MIFARE SAM jobs through the engine's handlers. */
@RunWith(RobolectricTestRunner.class)
public class MifareCardsTest {

    /**
     * The two six-byte sector keys. tapClassic gives them to sector 1 only, and their byte
     * patterns differ, so a key sent with the wrong key type fails.
     */
    private static final byte[] KEY_A = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
    private static final byte[] KEY_B = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5};

    /**
     * Each call asks APIProxy again with the Robolectric application, and every handler in these
     * tests comes from the engine it returns.
     */
    private DeviceEngine engine() {
        return APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() {
        // The RF slot has to be open before a card is tapped and a handler reaches it.
        engine().getCardReader().open(CardSlotTypeEnum.RF);
    }

    @After
    public void tearDown() {
        // The card is removed before the slot is closed, so the next test starts with an empty
        // field.
        Ddi.removeCard();
        engine().getCardReader().close(CardSlotTypeEnum.RF);
    }

    /**
     * Builds n consecutive byte values that start at first and wrap through the byte cast. For
     * example, bytes(16, 0x40) gives 0x40 to 0x4F, and bytes(7, 0x01) gives 01 to 07.
     */
    private static byte[] bytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    /**
     * The four UID bytes come back from readUid as the hex string "11223344". Only sector 1, which
     * holds blocks 4 to 7 as the tests show, gets keys, so block 8 can't be authenticated.
     */
    private SimMifareClassic tapClassic() {
        SimMifareClassic card = new SimMifareClassic(new byte[]{0x11, 0x22, 0x33, 0x44});
        card.setKeys(1, KEY_A, KEY_B);
        Ddi.tapCard(card);
        return card;
    }

    @Test
    public void classicUidAndAuthority() {
        tapClassic();
        M1CardHandler m1 = engine().getM1CardHandler();
        String uid = m1.readUid();
        assertEquals("11223344", uid);
        // KEY_B sent as key type A gives -4, but the same bytes sent as type B pass. Block 7 then
        // authenticates with KEY_A because it lies in the same sector.
        assertEquals(-4, m1.authority(new AuthEntity(M1KeyTypeEnum.KEYTYPE_A, uid, 4, KEY_B)));
        assertEquals(0, m1.authority(new AuthEntity(M1KeyTypeEnum.KEYTYPE_B, uid, 4, KEY_B)));
        assertEquals(0, m1.authority(new AuthEntity(M1KeyTypeEnum.KEYTYPE_A, uid, 7, KEY_A)));
        // another sector stays closed
        assertEquals(-4, m1.readBlock(new BlockEntity(8)));
    }

    @Test
    public void classicBlocks() {
        SimMifareClassic card = tapClassic();
        M1CardHandler m1 = engine().getM1CardHandler();
        // Block 5 has to be authenticated before the write, or the handler refuses it.
        assertEquals(0, m1.authority(new AuthEntity(M1KeyTypeEnum.KEYTYPE_A, m1.readUid(), 5, KEY_A)));
        BlockEntity w = new BlockEntity(5);
        w.setBlkData(bytes(16, 0x40));
        assertEquals(0, m1.writeBlock(w));
        BlockEntity r = new BlockEntity(5);
        assertEquals(0, m1.readBlock(r));
        assertArrayEquals(bytes(16, 0x40), r.getBlkData());
        // Reading card.block(5) checks that the simulation really stored the bytes, beyond what
        // the handler read back.
        assertArrayEquals(bytes(16, 0x40), card.block(5));
    }

    @Test
    public void classicValueBlocks() {
        tapClassic();
        M1CardHandler m1 = engine().getM1CardHandler();
        assertEquals(0, m1.authority(new AuthEntity(M1KeyTypeEnum.KEYTYPE_B, m1.readUid(), 6, KEY_B)));
        BlockEntity v = new BlockEntity(6);
        v.setBlkValue(100);
        // Value-block arithmetic, traced: writeBlockValue stores 100, INCREMENT by 25 gives 125,
        // and DECREMENT by 5 gives 120. On Classic, readBlockValue shows the 120 at once, with no
        // separate transfer step. The same BlockEntity v carries each operand in turn.
        assertEquals(0, m1.writeBlockValue(v));
        v.setOperType(M1CardOperTypeEnum.INCREMENT);
        v.setBlkValue(25);
        assertEquals(0, m1.operateBlock(v));
        v.setOperType(M1CardOperTypeEnum.DECREMENT);
        v.setBlkValue(5);
        assertEquals(0, m1.operateBlock(v));
        BlockEntity read = new BlockEntity(6);
        assertEquals(0, m1.readBlockValue(read));
        assertEquals(120, read.getBlkValue());

        // BACKUP copies the value of block 6 into desBlkNo 4 in the same authenticated sector.
        // Block 4 then reads as a value block holding 120.
        v.setOperType(M1CardOperTypeEnum.BACKUP);
        v.setDesBlkNo(4);
        assertEquals(0, m1.operateBlock(v));
        BlockEntity backup = new BlockEntity(4);
        assertEquals(0, m1.readBlockValue(backup));
        assertEquals(120, backup.getBlkValue());
        // a data block is no value block
        BlockEntity data = new BlockEntity(5);
        assertEquals(-1, m1.readBlockValue(data));
    }

    @Test
    public void plusPersonaliseAuthenticateReadWriteValues() {
        // A MIFARE Plus card with the seven-byte UID 01 to 07.
        SimMifarePlus card = new SimMifarePlus(bytes(7, 0x01));
        Ddi.tapCard(card);
        M1PlusCardHandler mp = engine().getM1PlusCardHandler();
        byte[] key = bytes(16, 0x20);
        // MPInit(3) runs before any other MP call in this test.
        assertEquals(0, mp.MPInit(3));
        byte[] version = mp.MPGetVersion();
        // The version answer is 28 bytes with 0x04 first, and the originality signature is 32
        // bytes.
        assertEquals(28, version.length);
        assertEquals(0x04, version[0]);
        assertEquals(32, mp.MPGetOriginalitySig().length);

        // A key written to address 0x4002 at level 0 can't be used to authenticate until
        // MPCommitPersonal(3) raises the card to security level 3.
        assertEquals(0, mp.MPWritePersonal((short) 0x4002, key));
        assertEquals(-1, mp.MPAuthFirst((short) 0x4002, key, 0));   // still level 0
        assertEquals(0, mp.MPCommitPersonal(3));
        assertEquals(3, card.securityLevel());

        // A key that differs in every byte (0x21 onward) is refused, and a write before any
        // successful authentication is refused too. After MPAuthFirst, MPAuthNonFirst with the
        // same key also succeeds. A count of 2 then writes 32 bytes over blocks 4 and 5.
        assertEquals(-1, mp.MPAuthFirst((short) 0x4002, bytes(16, 0x21), 0));
        assertEquals(-1, mp.MPWrite((short) 4, 1, 0, 0, bytes(16, 0x60)));
        assertEquals(0, mp.MPAuthFirst((short) 0x4002, key, 0));
        assertEquals(0, mp.MPAuthNonFirst((short) 0x4002, key));
        assertEquals(0, mp.MPWrite((short) 4, 2, 0, 0, bytes(32, 0x60)));
        assertArrayEquals(bytes(32, 0x60), mp.MPRead((short) 4, 2, 0, 0, 0));

        // MPIncValue with 0 leaves the stored 100 until MPTransfer writes 110. MPDecValue with 1
        // as its third argument shows 80 (110 - 30) without a separate transfer.
        assertEquals(0, mp.MPWriteValue((short) 6, 100));
        assertEquals(0, mp.MPIncValue((short) 6, 10, 0, 0));
        assertEquals(100, mp.MPReadValue((short) 6));
        assertEquals(0, mp.MPTransfer((short) 6, 0));
        assertEquals(110, mp.MPReadValue((short) 6));
        assertEquals(0, mp.MPDecValue((short) 6, 30, 1, 0));
        assertEquals(80, mp.MPReadValue((short) 6));

        // After MPResetAuth a read returns null, so the earlier authentication is gone.
        assertEquals(0, mp.MPResetAuth());
        assertEquals(null, mp.MPRead((short) 4, 1, 0, 0, 0));
        assertEquals(0, mp.MPDeselect());
    }

    @Test
    public void samAuthHostAV2() {
        // The SAM holds the host key as key number 0x10, version 0x01, and sits in the physical
        // slot that CardUtils maps PSAM1 to.
        SimMifareSam sam = new SimMifareSam();
        byte[] key = bytes(16, 0x30);
        sam.setHostKey(0x10, 0x01, key);
        Ddi.insertCard(CardUtils.getFactSlotNo(CardSlotTypeEnum.PSAM1), sam);
        MifareSamCardEntity ok = engine().getMifareSamCardHandler().authHostAV2(PSAMCardSlotEnum.PSAM1, key, (byte) 0x10, (byte) 0x01, (byte) 0);
        // Success here is 1, not the 0 of the card handlers. The returned session keys must equal
        // the ones the simulated SAM derived.
        assertEquals(1, ok.getResult());
        assertNotNull(sam.sessionKeyEnc());
        assertArrayEquals(sam.sessionKeyEnc(), ok.getSessionKeyForEncryption());
        assertArrayEquals(sam.sessionKeyMac(), ok.getSessionKeyForMac());

        MifareSamCardEntity wrong = engine().getMifareSamCardHandler().authHostAV2(PSAMCardSlotEnum.PSAM1, bytes(16, 0x31), (byte) 0x10, (byte) 0x01, (byte) 0);
        // A host key that differs from the SAM's gives -1, and a null slot gives -2.
        assertEquals(-1, wrong.getResult());
        assertEquals(-2, engine().getMifareSamCardHandler().authHostAV2(null, key, (byte) 0x10, (byte) 0x01, (byte) 0).getResult());
    }
}
