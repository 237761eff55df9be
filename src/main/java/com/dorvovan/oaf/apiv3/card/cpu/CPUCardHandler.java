package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

/**
 * A CPU (APDU) card in one slot: the chip card, a PSAM or the contactless card.
 */
public interface CPUCardHandler {

    /** INNER uses the terminal's reader; OUTER sends contactless calls to the external reader. */
    void initCardReader(ReaderTypeEnum readerTypeEnum);

    /** The contactless card's UID in hex, or null. */
    String readUid();

    /** Powers the contact card; atr gets its length byte then the ATR. */
    boolean powerOn(byte[] atr);

    void powerOff();

    /** 0 success (SW and data set in the entity), -2 no entity, -1 failure. */
    int exchangeAPDUCmd(APDUEntity inApdu);

    /** The response with SW1 SW2, or null. */
    byte[] exchangeAPDUCmd(byte[] cmd);

    byte[] exchangeAPDUCmdForIdentityCard(byte[] cmd);

    /** Activates the contactless card. */
    boolean active();

    /** Waits for the contactless card to be taken away. */
    boolean remove();
}
