/*
 * Stand-in for the terminal's card slots as the card-handler cards see them (part of the simulated
 * terminal): the card in the RF field (a MIFARE Classic, MIFARE Plus, Ultralight/NTAG or ISO 15693
 * tag) and the MIFARE SAMs in the PSAM slots. The driver's RF calls and the card library
 * (CardsJni) both reach the card here.
 * Host-facing: tap(card), takeAway(), insertSam(slot, sam).
 */
package com.obmelio.ddiinterface.sim;

public final class SimCardField {

    private static volatile Object rfCard;
    private static final SimMifareSam[] SAMS = new SimMifareSam[5];

    private SimCardField() {
    }

    /** Holds the card to the terminal's field (a new tap starts its session afresh). */
    public static synchronized void tap(Object card) {
        if (card instanceof SimMifareClassic) {
            ((SimMifareClassic) card).reset();
        } else if (card instanceof SimMifarePlus) {
            ((SimMifarePlus) card).reset();
        } else if (card instanceof SimUltralight) {
            ((SimUltralight) card).reset();
        } else if (card instanceof SimIso15693) {
            ((SimIso15693) card).reset();
        }
        rfCard = card;
    }

    public static synchronized void takeAway() {
        rfCard = null;
    }

    /** The card in the field if it is of this kind, else null. */
    public static <T> T rf(Class<T> kind) {
        Object c = rfCard;
        return kind.isInstance(c) ? kind.cast(c) : null;
    }

    public static Object rf() {
        return rfCard;
    }

    public static synchronized void insertSam(int slot, SimMifareSam sam) {
        SAMS[slot] = sam;
    }

    public static SimMifareSam sam(int slot) {
        return slot >= 0 && slot < SAMS.length ? SAMS[slot] : null;
    }
}
