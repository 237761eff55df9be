/*
 * Runs chip (ICC1) and contactless (RF) card jobs through the engine's CPUCardHandler, with a
 * SimCpuCard inserted or tapped through Ddi and removed after each test. Each test powers the card
 * on and sends SELECT by AID, both as an APDUEntity and as raw bytes. It then checks the answers
 * and how the calls fail once the card is off or removed. The card answers SELECT for its added
 * AID with the given FCI and status 9000.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimCpuCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** CPU card jobs through the engine's handler: the chip card and the contactless card. */
@RunWith(RobolectricTestRunner.class)
public class CpuCardTest {

    private static final byte[] ATR = {0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11, 0x01, 0x01, 0x03};
    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10};
    private static final byte[] FCI = {0x6F, 0x04, (byte) 0x84, 0x02, 0x01, 0x02};
    private static final byte[] UID = {0x08, 0x12, 0x34, 0x56};

    private DeviceEngine engine() {
        return APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Ddi.removeCard();
    }

    /**
     * Entity form of SELECT by AID, with Lc set to the AID length and Le to 0; the handler fills
     * the status and data-out fields read afterwards.
     */
    private static APDUEntity select() {
        APDUEntity apdu = new APDUEntity();
        apdu.setCla((byte) 0x00);
        apdu.setIns((byte) 0xA4);
        apdu.setP1((byte) 0x04);
        apdu.setP2((byte) 0x00);
        apdu.setLc(AID.length);
        apdu.setDataIn(AID);
        apdu.setLe(0);
        return apdu;
    }

    private static byte[] selectBytes(byte[] aid) {
        // Raw SELECT: 4 header bytes, Lc, the AID, then Le. CLA, P2 and Le stay 0 from array
        // creation, so a 7-byte AID makes 13 bytes.
        byte[] cmd = new byte[6 + aid.length];
        cmd[1] = (byte) 0xA4;
        cmd[2] = 0x04;
        cmd[4] = (byte) aid.length;
        System.arraycopy(aid, 0, cmd, 5, aid.length);
        return cmd;
    }

    @Test
    public void chipCardPowerOnApduPowerOff() {
        Ddi.insertCard(SimCpuCard.contact(ATR).addApplication(AID, FCI));
        CPUCardHandler icc = engine().getCPUCardHandler(CardSlotTypeEnum.ICC1);
        byte[] atr = new byte[64];
        // powerOn writes the ATR length into byte 0 and the ATR right after it.
        assertTrue(icc.powerOn(atr));
        assertEquals(ATR.length, atr[0]);
        assertArrayEquals(ATR, Arrays.copyOfRange(atr, 1, 1 + ATR.length));

        APDUEntity apdu = select();
        assertEquals(0, icc.exchangeAPDUCmd(apdu));
        assertEquals((byte) 0x90, apdu.getSwa());
        assertEquals(0x00, apdu.getSwb());
        assertArrayEquals(FCI, apdu.getDataOut());
        assertEquals(FCI.length, apdu.getDataOutLen());

        // The raw form returns the card's answer bytes; for an AID the card lacks, that is just
        // the status 6A82.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, icc.exchangeAPDUCmd(selectBytes(new byte[]{1, 2, 3, 4, 5})));
        // A null entity is refused with -2.
        assertEquals(-2, icc.exchangeAPDUCmd((APDUEntity) null));

        icc.powerOff();
        // After powerOff the entity form fails with -1, and the raw form returns null.
        assertEquals(-1, icc.exchangeAPDUCmd(select()));
        assertNull(icc.exchangeAPDUCmd(selectBytes(AID)));
    }

    @Test
    public void contactlessCardActiveUidApduRemove() {
        Ddi.tapCard(SimCpuCard.typeA(UID, new byte[]{0x00, 0x04}, new byte[]{0x05, 0x78, (byte) 0x80, 0x70, 0x02}).addApplication(AID, FCI));
        // The RF slot is opened on the card reader before the RF handler is used.
        engine().getCardReader().open(CardSlotTypeEnum.RF);
        CPUCardHandler rf = engine().getCPUCardHandler(CardSlotTypeEnum.RF);
        assertTrue(rf.powerOn(new byte[64]));
        assertTrue(rf.active());
        // readUid gives the UID as upper-case hex with no separators.
        assertEquals("08123456", rf.readUid());

        APDUEntity apdu = select();
        assertEquals(0, rf.exchangeAPDUCmd(apdu));
        assertArrayEquals(FCI, apdu.getDataOut());
        // The raw answer is the FCI followed by the two status bytes.
        byte[] answer = rf.exchangeAPDUCmd(selectBytes(AID));
        assertArrayEquals(FCI, Arrays.copyOf(answer, FCI.length));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOfRange(answer, FCI.length, answer.length));

        // After remove the card takes no commands (-1), and after powerOff active reports false.
        assertTrue(rf.remove());
        assertEquals(-1, rf.exchangeAPDUCmd(select()));
        rf.powerOff();
        assertFalse(rf.active());
    }
}
