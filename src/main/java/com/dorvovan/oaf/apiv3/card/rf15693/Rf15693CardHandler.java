package com.dorvovan.oaf.apiv3.card.rf15693;

/**
 * An ISO 15693 (vicinity) tag. Results: 0 success, negative failure; byte arrays are null on
 * failure.
 */
public interface Rf15693CardHandler {

    /** Opens and powers the contactless field. */
    boolean open();

    void close();

    boolean isCardExist();

    /** The tag's system information. */
    Rf15693CardEntity getCardInfo();

    /** The block security status bytes of blocksNum blocks from blockStart. */
    byte[] getCardSecInfo(byte blockStart, byte blocksNum);

    int writeSingleBlock(byte blockSize, byte blockNum, byte[] writeData);

    byte[] readSingleBlock(byte blockSize, byte blockNum);

    int writeMultiBlock(byte blockSize, byte blockStart, byte blocksNum, byte[] writeData);

    byte[] readMultiBlock(byte blockSize, byte blockStart, byte blocksNum);

    int selectTag();

    /** Stay quiet. */
    int keepCalm();

    int resetReady();

    int lockBlock(byte blockNum);

    int writeAfi(byte afi);

    int lockAfi();

    int writeDsfid(byte dsfid);

    int lockDsfid();
}
