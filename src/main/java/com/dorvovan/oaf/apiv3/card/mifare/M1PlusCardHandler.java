package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * A MIFARE Plus card on the contactless reader. Results: 0 success, -1 failure, -2 bad
 * parameter; byte arrays are null on failure.
 */
public interface M1PlusCardHandler {

    boolean active();

    /** Selects the card for protection mode 3 or 4 (ISO 14443-3 or -4 framing). */
    int MPInit(int protectStatus);

    byte[] MPGetVersion();

    byte[] MPGetOriginalitySig();

    /** First authentication with the AES key at keyBN; smMode 0 or 1. */
    int MPAuthFirst(short keyBN, byte[] authKey, int smMode);

    int MPAuthNonFirst(short keyBN, byte[] authKey);

    int MPResetAuth();

    /** Writes personalisation data (a key or a block) at keyBN, in security level 0. */
    int MPWritePersonal(short keyBN, byte[] data);

    /** Commits the personalisation and switches to security level 1 or 3. */
    int MPCommitPersonal(int securityLevel);

    byte[] MPRead(short BNr, int blockNum, int cmdNoMac, int plain, int respMac);

    int MPWrite(short BNr, int blockNum, int plain, int respMac, byte[] pData);

    int MPIncValue(short BNr, int value, int transfer, int respMac);

    int MPDecValue(short BNr, int value, int transfer, int respMac);

    int MPTransfer(short BNr, int respMac);

    int MPWriteValue(short BNr, int value);

    /** The value, or -1. */
    int MPReadValue(short BNr);

    int MPVcSupportLast(byte[] pIid, byte[] pRndq, char lenCap, byte[] pOut, byte[] VCMACKey, byte[] VCEncKey);

    int MPDeselect();
}
