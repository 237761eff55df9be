/*
 * Part of the stand-in for the terminal's driver (a device): a simulated contactless card that
 * is not ISO 14443-4: a type A memory card (UID, SAK, ATQA; no ATS), a Felica card (IDm and
 * system code) or an extended type B memory card (SRT512, CTS512). It takes no APDUs; the
 * MIFARE, Ultralight and NTAG card handlers subclass it with their blocks and commands.
 *
 * Host-facing members: typeA(uid, sak, atqa), felica(idm, systemCode), srt512(uid), cts512(uid).
 */
package com.obmelio.ddiinterface.sim;

public class SimMemoryCard extends SimCard {

    protected SimMemoryCard() {
    }

    public static SimMemoryCard typeA(byte[] uid, byte sak, byte[] atqa) {
        SimMemoryCard card = new SimMemoryCard();
        card.rfKind = RF_TYPE_A;
        card.uid = uid.clone();
        card.sak = sak;
        card.atqa = atqa.clone();
        return card;
    }

    public static SimMemoryCard felica(byte[] idm, byte[] systemCode) {
        SimMemoryCard card = new SimMemoryCard();
        card.rfKind = RF_FELICA;
        card.uid = idm.clone();
        card.systemCode = systemCode.clone();
        return card;
    }

    public static SimMemoryCard srt512(byte[] uid) {
        SimMemoryCard card = new SimMemoryCard();
        card.rfKind = RF_SRT512;
        card.uid = uid.clone();
        return card;
    }

    public static SimMemoryCard cts512(byte[] uid) {
        SimMemoryCard card = new SimMemoryCard();
        card.rfKind = RF_CTS512;
        card.uid = uid.clone();
        return card;
    }
}
