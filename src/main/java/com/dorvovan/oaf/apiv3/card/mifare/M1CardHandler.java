package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * A MIFARE Classic card on the contactless reader. Results: 0 success, -2 bad parameter,
 * -4 (driver -7), 8 as the driver gives it, -1 other failure (-10301 for a failed authority).
 */
public interface M1CardHandler {

    /** The card's UID in hex, or null. */
    String readUid();

    /** Authenticates the entity's block (its sector) with key A or B. */
    int authority(AuthEntity entity);

    /** Reads 16 bytes of the entity's block into its block data. */
    int readBlock(BlockEntity entity);

    /** Reads the value of the entity's value block into its block value. */
    int readBlockValue(BlockEntity entity);

    int writeBlock(BlockEntity entity);

    /** Formats the entity's block as a value block holding its block value. */
    int writeBlockValue(BlockEntity entity);

    /** Increments or decrements the block by the block value, or backs it up to desBlkNo. */
    int operateBlock(BlockEntity entity);
}
