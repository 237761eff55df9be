/*
 * Declares the calls an app makes on the terminal's security module. These cover identity and
 * custom info, RSA key reads and cipher by key type, group and key index, and SM2 key slots
 * addressed by a single index, with SM3 hashing. Updates, deletes and verifies return int codes,
 * and encryption, signing and hashing return byte arrays.
 */
package com.dorvovan.oaf.apiv3.hsm;

/**
 * The terminal's security module: identity, custom info, RSA keys of the PIN pad, and the SM2
 * key set (indexes 0 to 15) with SM3 hashing.
 */
public interface HSMDevice {

    TusnData getTUSN(int ucType, byte[] input);

    String readCustomInfo(int index);

    int writeCustomInfo(int index, String info);

    byte[] readPublicKey(int keyType, int groupIndex, int keyIndex);

    byte[] readSecretInfo(int keyType, int groupIndex, int keyIndex);

    byte[] cipher(int keyType, int groupIndex, int keyIndex, byte[] in, int inputdatalen);

    boolean isKeyExist(int keyType, int groupIndex, int keyIndex);

    int sm2UpdatePublicKey(int keyIndex, byte[] publicKey);

    int sm2UpdatePrivateKey(int keyIndex, byte[] privateKey);

    int sm2UpdateKeypair(int keyIndex, byte[] publicKey, byte[] privateKey);

    int sm2GenKeypair(int keyIndex);

    byte[] sm2Encrypt(int publicKeyIndex, byte[] plain);

    byte[] sm2Decrypt(int privateKeyIndex, byte[] cipher);

    byte[] sm2Sign(int keyIndex, byte[] id, byte[] data);

    int sm2Verify(int publicKeyIndex, byte[] id, byte[] data, byte[] sign);

    int sm2DeleteKey(int index);

    byte[] sm3Hash(byte[] data);

    /**
     * Takes a group mode so one hash can be built over several calls (SM3_FIRST, then SM3_MID,
     * then SM3_LAST) or over all data at once with SM3_TOTAL.
     */
    byte[] sm3Hash(Sm3GroupModeEnum groupMode, byte[] data);

    byte[] sm3IdHash(int keyIndex, byte[] id, byte[] data);
}
