/*
 * Part of the stand-in for an external PIN pad (a device, sim.SimExtPinPad): the pad's
 * contactless reader, driven by the terminal's 0x12/0xDB frames whose first data byte names the
 * step. The pad acks each frame, then:
 * - 40 03 search: a text frame (command 0x0C), then a 0xDB frame: 46 00 cid afi serial(4) sak
 *   for the card on the reader, or 40 03 while none is there (the terminal asks again);
 * - 41 activate: 41 00 when the card takes APDUs (ISO 14443-4), else 41 01;
 * - 42 00 APDU: 42 00 00 and the card's answer to the APDU, or 42 01 when no card is active;
 * - 43 power off: the card is deselected, and a text frame (0x0C) tells it.
 * Cards are the driver stand-in's simulated cards (sim.SimCard).
 *
 * Host-facing members: tapCard(card), removeCard().
 */
package com.obmelio.ddiinterface.sim;

import java.util.Arrays;

public final class SimExtPadReader {

    /** How the pad sends a data frame (0x12, command byte and data). */
    public interface Replies {
        void reply(byte cmd, byte[] data);
    }

    private static final byte TEXT = 0x0C;
    private static final byte READER = (byte) 0xDB;

    private SimCard card;
    private boolean active;

    public synchronized void tapCard(SimCard c) {
        removeCard();
        card = c;
    }

    public synchronized void removeCard() {
        if (card != null) {
            card.powerOff();
        }
        card = null;
        active = false;
    }

    /** True for the first data byte of a reader step (40-43). */
    public static boolean isReaderCommand(byte sub) {
        return sub >= 0x40 && sub <= 0x43;
    }

    public synchronized void onCommand(byte[] d, Replies out) {
        switch (d[0]) {
            case 0x40:
                out.reply(TEXT, new byte[0]);
                if (card == null || card.uid() == null) {
                    out.reply(READER, new byte[]{0x40, 0x03});
                } else {
                    byte[] found = new byte[9];
                    found[0] = 0x46;
                    System.arraycopy(card.uid(), 0, found, 4, Math.min(4, card.uid().length));
                    found[8] = card.sak();
                    out.reply(READER, found);
                }
                break;
            case 0x41:
                active = card != null && card.isoDep();
                out.reply(READER, new byte[]{0x41, (byte) (active ? 0x00 : 0x01)});
                break;
            case 0x42:
                if (!active) {
                    out.reply(READER, new byte[]{0x42, 0x01});
                } else {
                    byte[] answer = card.transmit(Arrays.copyOfRange(d, 2, d.length));
                    byte[] data = new byte[3 + answer.length];
                    data[0] = 0x42;
                    System.arraycopy(answer, 0, data, 3, answer.length);
                    out.reply(READER, data);
                }
                break;
            default:
                if (active) {
                    card.powerOff();
                }
                active = false;
                out.reply(TEXT, new byte[0]);
                break;
        }
    }
}
