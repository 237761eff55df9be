/*
 * Part of the stand-in for the terminal's driver (a device): a simulated card, the base of every
 * card the host inserts in a contact slot or taps on the contactless reader (DdiCards). A card
 * has a contact interface (an ATR), a contactless one (type A: UID, SAK, ATQA and, for an
 * ISO 14443-4 card, an ATS; type B: ATQB and ATTRIB answer; Felica: IDm and system code;
 * the extended type B memory cards SRT512/CTS512), or both. Subclasses answer commands:
 * transmit() gets each APDU once the card is powered (contact) or activated (ISO 14443-4), and
 * may keep state (files, blocks, counters) reset by powerOff(). Card handlers add their own
 * subclasses (MIFARE, Ultralight, NTAG, ISO 15693 ...) with the commands the driver passes them.
 */
package com.obmelio.ddiinterface.sim;

public abstract class SimCard {
    /** Contactless kinds, each the poll-mask bit that finds the card (as ddi_rf_poweron takes it). */
    public static final int RF_NONE = 0;
    public static final int RF_TYPE_A = 0x01;
    public static final int RF_TYPE_B = 0x02;
    public static final int RF_FELICA = 0x04;
    public static final int RF_SRT512 = 0x100;
    public static final int RF_CTS512 = 0x200;

    protected byte[] atr;
    protected int rfKind = RF_NONE;
    protected byte[] uid;
    protected byte sak;
    protected byte[] atqa;
    protected byte[] ats;
    protected byte[] atqb;
    protected byte[] attrResp;
    protected byte[] systemCode;

    public final byte[] atr() {
        return atr;
    }

    public final int rfKind() {
        return rfKind;
    }

    public final byte[] uid() {
        return uid;
    }

    public final byte sak() {
        return sak;
    }

    public final byte[] atqa() {
        return atqa;
    }

    public final byte[] ats() {
        return ats;
    }

    public final byte[] atqb() {
        return atqb;
    }

    public final byte[] attrResp() {
        return attrResp;
    }

    public final byte[] systemCode() {
        return systemCode;
    }

    /** True when the card speaks ISO 14443-4 over the air (it can be activated for APDUs). */
    public boolean isoDep() {
        return (rfKind == RF_TYPE_A && ats != null) || (rfKind == RF_TYPE_B && attrResp != null);
    }

    /** Answers one APDU with data and SW1 SW2; a card that knows no commands: 6D00. */
    public byte[] transmit(byte[] apdu) {
        return new byte[]{0x6D, 0x00};
    }

    /** The card lost power (power off, removal): forget the session state. */
    public void powerOff() {
    }
}
