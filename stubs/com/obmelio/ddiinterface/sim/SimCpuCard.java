/*
 * Part of the stand-in for the terminal's driver (a device): a simulated CPU (smart) card, on
 * the contact interface (ATR), on the contactless one (type A with ATS or type B) or both. It
 * answers SELECT by name (00 A4 04 00) for the applications it holds with their FCI and 9000
 * (6A82 for any other name); other commands get 6D00. EMV and APDU-card subclasses add commands.
 *
 * Host-facing members: contact(atr), typeA(uid, atqa, ats), typeB(atqb, attrResp),
 * addApplication(aid, fci).
 */
package com.obmelio.ddiinterface.sim;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimCpuCard extends SimCard {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};

    protected final Map<String, byte[]> applications = new LinkedHashMap<>();
    protected byte[] selected;

    protected SimCpuCard() {
    }

    public static SimCpuCard contact(byte[] atr) {
        SimCpuCard card = new SimCpuCard();
        card.atr = atr.clone();
        return card;
    }

    /** A type A ISO 14443-4 card: SAK 0x20. */
    public static SimCpuCard typeA(byte[] uid, byte[] atqa, byte[] ats) {
        SimCpuCard card = new SimCpuCard();
        card.rfKind = RF_TYPE_A;
        card.uid = uid.clone();
        card.sak = 0x20;
        card.atqa = atqa.clone();
        card.ats = ats.clone();
        return card;
    }

    /** A type B ISO 14443-4 card: its UID is the PUPI, ATQB bytes 1..4. */
    public static SimCpuCard typeB(byte[] atqb, byte[] attrResp) {
        SimCpuCard card = new SimCpuCard();
        card.rfKind = RF_TYPE_B;
        card.atqb = atqb.clone();
        card.uid = Arrays.copyOfRange(atqb, 1, 5);
        card.attrResp = attrResp.clone();
        return card;
    }

    public SimCpuCard addApplication(byte[] aid, byte[] fci) {
        applications.put(SimCipher.toHex(aid), fci.clone());
        return this;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
            int lc = apdu[4] & 0xff;
            byte[] name = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
            byte[] fci = applications.get(SimCipher.toHex(name));
            if (fci == null) {
                return SW_NOT_FOUND.clone();
            }
            selected = name;
            return SimCipher.concat(fci, SW_OK);
        }
        return super.transmit(apdu);
    }

    @Override
    public void powerOff() {
        selected = null;
    }
}
