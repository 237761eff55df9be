/*
 * Checks the internal PIN pad's key operations against values the test works out itself. Each test
 * starts from PinPadKit.internalPad(), which means empty key slots and DES/ECB. A test writes a
 * master key at its own index, wraps work keys under it with loadWorkKeys, and compares each pad
 * result with the same operation done through PinPadKit.jce or sm4. The mode setters change the
 * pad for every later call. So the order of setAlgorithmMode, setCipherMode and
 * setCipherInitializationVector within a test decides what each assertion checks.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.jce;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.sm4;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;


/**
 * The internal PIN pad's key jobs through the engine: master key in clear, work keys under it,
 * encryption by master and work key (DES/3DES, SM4, AES; ECB and CBC), track data, random
 * numbers, MACs, and the codes for a bad index or a missing key. Expected values come from JCE
 * (and BouncyCastle for SM4).
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeysTest {

    /**
     * These keys are 16 bytes, so under DESede they act as double-length keys, which jce expands
     * to K1 K2 K1.
     */
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIK = hex("11111111111111112222222222222222");
    private static final byte[] MAK = hex("3333333333333333444444444444444A");
    private static final byte[] TDK = hex("5555555555555555666666666666666C");
    private static final byte[] ENK = hex("7777777777777777888888888888888E");
    /**
     * 28 ASCII bytes, not a multiple of 8 or 16, so tests cut or zero-pad it before comparing, for
     * example to 32 bytes with four zero bytes.
     */
    private static final byte[] DATA = "0123456789ABCDEF-pinpad-data".getBytes(StandardCharsets.US_ASCII);
    /**
     * IV8 matches the 8-byte block of DES and 3DES; IV16 is for the 16-byte blocks of SM4 and AES.
     */
    private static final byte[] IV8 = hex("0102030405060708");
    private static final byte[] IV16 = hex("0102030405060708090A0B0C0D0E0F10");

    private PinPad pinPad;

    @Before
    public void setUp() {
        // A fresh internal pad per test, so no key slot or mode from an earlier test affects this
        // one.
        pinPad = PinPadKit.internalPad();
    }

    /** Master key in clear, the four work keys under it, their KCVs, exist/delete/format. */
    @Test
    public void masterAndWorkKeys() throws Exception {
        assertEquals(0, pinPad.writeMKey(1, MK, MK.length));
        assertTrue(pinPad.isKeyExist(1));
        loadWorkKeys(1, "DESede", MK, PIK, MAK, TDK, ENK);

        // keys[i] is paired with types[i], so this relies on WorkKeyTypeEnum.values() holding
        // exactly these four constants in the order PINKEY, MACKEY, TDKEY, ENCRYPTIONKEY; any
        // other order compares against the wrong key.
        byte[][] keys = {PIK, MAK, TDK, ENK};
        WorkKeyTypeEnum[] types = WorkKeyTypeEnum.values();
        for (int i = 0; i < types.length; i++) {
            assertTrue(types[i].name(), pinPad.isKeyExist(1, types[i]));
            // The expected KCV is the first 4 bytes of eight zero bytes encrypted by the clear
            // work key.
            byte[] kcv = Arrays.copyOf(jce("DESede", keys[i], true, null, new byte[8]), 4);
            assertArrayEquals(types[i].name(), kcv, pinPad.calcWKeyKCV(1, types[i]));
        }

        // Deleting one work key leaves the other work keys at the same index in place.
        assertTrue(pinPad.deleteWKey(1, WorkKeyTypeEnum.PINKEY));
        assertFalse(pinPad.isKeyExist(1, WorkKeyTypeEnum.PINKEY));
        assertTrue(pinPad.isKeyExist(1, WorkKeyTypeEnum.MACKEY));

        assertTrue(pinPad.deleteMKey(1));
        assertFalse(pinPad.isKeyExist(1));

        // format clears every index, so master key 2 is gone afterwards and encryption by it
        // returns null rather than a code.
        assertEquals(0, pinPad.writeMKey(2, MK, MK.length));
        assertTrue(pinPad.format());
        assertFalse(pinPad.isKeyExist(2));
        assertNull(pinPad.encryptByMKey(2, DATA, 16));
    }

    /** Encryption by master key and by work key for DES/3DES, SM4 and AES, ECB and CBC. */
    @Test
    public void encryptionByMasterAndWorkKey() throws Exception {
        // DATA's 28 bytes plus four zero bytes give four 3DES blocks, or two SM4 or AES blocks.
        byte[] data = Arrays.copyOf(DATA, 32);

        assertEquals(0, pinPad.writeMKey(3, MK, MK.length));
        loadWorkKeys(3, "DESede", MK, PIK, MAK, TDK, ENK);
        assertArrayEquals(jce("DESede", MK, true, null, data), pinPad.encryptByMKey(3, data, 32));
        assertArrayEquals(jce("DESede", TDK, true, null, data),
                pinPad.calcByWKey(3, WorkKeyTypeEnum.TDKEY, data, 32, CalcModeEnum.ENCRYPT));
        assertArrayEquals(jce("DESede", ENK, false, null, data),
                pinPad.calcByWKey(3, WorkKeyTypeEnum.ENCRYPTIONKEY, data, 32, CalcModeEnum.DECRYPT));
        // CBC and this IV stay in force for later calls until they are changed, which is why ECB
        // is set again before the DES, and later the AES, checks.
        pinPad.setCipherMode(CipherModeEnum.CBC);
        pinPad.setCipherInitializationVector(IV8);
        assertArrayEquals(jce("DESede", MK, true, IV8, data), pinPad.encryptByMKey(3, data, 32));
        assertArrayEquals(jce("DESede", TDK, true, IV8, data),
                pinPad.calcByWKey(3, WorkKeyTypeEnum.TDKEY, data, 32, CalcModeEnum.ENCRYPT));

        // A single-length (DES) master key: data not a whole block is zero-padded.
        byte[] desKey = Arrays.copyOf(MK, 8);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        assertEquals(0, pinPad.writeMKey(4, desKey, 8));
        // The 13 bytes are expected back as the encryption of those 13 bytes plus three zero
        // bytes: 16 bytes, two DES blocks.
        assertArrayEquals(jce("DES", desKey, true, null, Arrays.copyOf(Arrays.copyOf(DATA, 13), 16)), pinPad.encryptByMKey(4, DATA, 13));

        // SM4 runs in the ECB mode set above; the master key goes in clear and the work key is
        // wrapped with SM4 ECB under it.
        pinPad.setAlgorithmMode(AlgorithmModeEnum.SM4);
        assertEquals(0, pinPad.writeMKey(5, MK, 16));
        assertEquals(0, pinPad.writeWKey(5, WorkKeyTypeEnum.TDKEY, sm4(MK, true, TDK), 16));
        assertArrayEquals(sm4(MK, true, data), pinPad.encryptByMKey(5, data, 32));
        assertArrayEquals(sm4(TDK, true, data), pinPad.calcByWKey(5, WorkKeyTypeEnum.TDKEY, data, 32, CalcModeEnum.ENCRYPT));
        pinPad.setCipherMode(CipherModeEnum.CBC);
        pinPad.setCipherInitializationVector(IV16);
        // The SM4 CBC result is checked by decrypting it back to the plaintext instead of
        // recomputing it.
        byte[] cbc = pinPad.calcByWKey(5, WorkKeyTypeEnum.TDKEY, data, 32, CalcModeEnum.ENCRYPT);
        assertArrayEquals(data, sm4CbcDecrypt(TDK, IV16, cbc));

        // AES needs ECB set again, because the SM4 part left the pad in CBC.
        pinPad.setAlgorithmMode(AlgorithmModeEnum.AES);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        assertEquals(0, pinPad.writeMKey(6, MK, 16));
        assertEquals(0, pinPad.writeWKey(6, WorkKeyTypeEnum.TDKEY, jce("AES", MK, true, null, TDK), 16));
        assertArrayEquals(jce("AES", MK, true, null, data), pinPad.encryptByMKey(6, data, 32));
        assertArrayEquals(jce("AES", TDK, true, null, data),
                pinPad.calcByWKey(6, WorkKeyTypeEnum.TDKEY, data, 32, CalcModeEnum.ENCRYPT));
        pinPad.setCipherMode(CipherModeEnum.CBC);
        pinPad.setCipherInitializationVector(IV16);
        assertArrayEquals(jce("AES", TDK, true, IV16, data),
                pinPad.calcByWKey(6, WorkKeyTypeEnum.TDKEY, data, 32, CalcModeEnum.ENCRYPT));
    }

    /** Track data: the 8 bytes ending one before the last are encrypted with the TDK. */
    @Test
    public void encryptTrackDataAndRandom() throws Exception {
        assertEquals(0, pinPad.writeMKey(7, MK, MK.length));
        loadWorkKeys(7, "DESede", MK, PIK, MAK, TDK, ENK);
        // 35 bytes, so idx = 35 - 9 = 26. Bytes 26 to 33 are replaced by their 3DES encryption,
        // while bytes 0 to 25 and the final byte 34 stay unchanged.
        byte[] track = "6228480402564890018=49121200000000F".getBytes(StandardCharsets.US_ASCII);
        byte[] expected = track.clone();
        int idx = track.length - 9;
        System.arraycopy(jce("DESede", TDK, true, null, Arrays.copyOfRange(track, idx, idx + 8)), 0, expected, idx, 8);
        assertArrayEquals(expected, pinPad.encryptTrackData(7, track, track.length));

        byte[] r1 = new byte[16];
        byte[] r2 = new byte[16];
        // Two 16-byte draws that differ is the only randomness check; an empty buffer is expected
        // to get -2.
        assertEquals(0, pinPad.getRandomNum(r1));
        assertEquals(0, pinPad.getRandomNum(r2));
        assertFalse(Arrays.equals(r1, r2));
        assertEquals(-2, pinPad.getRandomNum(new byte[0]));
    }

    /** calcMac for X9.19, CBC, ECB and 9606 equals the MAC the key and algorithm give. */
    @Test
    public void macs() throws Exception {
        assertEquals(0, pinPad.writeMKey(8, MK, MK.length));
        loadWorkKeys(8, "DESede", MK, PIK, MAK, TDK, ENK);
        // (28 + 7) / 8 * 8 = 32, so DATA is zero-padded to whole 8-byte blocks before each MAC is
        // computed.
        byte[] padded = Arrays.copyOf(DATA, (DATA.length + 7) / 8 * 8);
        byte[] left = Arrays.copyOf(MAK, 8);
        byte[] right = Arrays.copyOfRange(MAK, 8, 16);

        // X9.19: single-DES CBC with the left half, then decrypt right, encrypt left.
        byte[] chain = jce("DES", left, true, new byte[8], padded);
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        byte[] x919 = jce("DES", left, true, null, jce("DES", right, false, null, last));
        assertArrayEquals(x919, pinPad.calcMac(8, MacAlgorithmModeEnum.X919, DATA));

        // CBC: zero-IV 3DES CBC, last block.
        byte[] cbc = jce("DESede", MAK, true, new byte[8], padded);
        assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length),
                pinPad.calcMac(8, MacAlgorithmModeEnum.CBC, DATA));

        // 9606: XOR of all blocks, encrypted once.
        byte[] xor = new byte[8];
        // Folds the four 8-byte blocks of padded together byte by byte.
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                xor[j] ^= padded[i + j];
            }
        }
        assertArrayEquals(jce("DESede", MAK, true, null, xor), pinPad.calcMac(8, MacAlgorithmModeEnum.MAC9606, DATA));

        // ECB (the bank-card style): hex of the XOR, first half encrypted, XOR with the second
        // half, encrypted again; the first 8 hex digits as ASCII.
        byte[] asc = hexAscii(xor);
        byte[] e1 = jce("DESede", MAK, true, null, Arrays.copyOf(asc, 8));
        for (int j = 0; j < 8; j++) {
            e1[j] ^= asc[8 + j];
        }
        byte[] ecb = Arrays.copyOf(hexAscii(jce("DESede", MAK, true, null, e1)), 8);
        assertArrayEquals(ecb, pinPad.calcMac(8, MacAlgorithmModeEnum.ECB, DATA));
    }

    /** A bad index, a bad length or a missing key answers the code the pad gives. */
    @Test
    public void badIndexAndMissingKey() throws Exception {
        // Index -1 is expected to get -2, while index 100 and a 12-byte key length get their own
        // distinct codes.
        assertEquals(-2, pinPad.writeMKey(-1, MK, 16));
        assertEquals(-7002, pinPad.writeMKey(100, MK, 16));
        assertEquals(-7008, pinPad.writeMKey(9, MK, 12));
        // Index 9 has no master key yet, so writing a work key there is expected to get -7001.
        assertEquals(-7001, pinPad.writeWKey(9, WorkKeyTypeEnum.MACKEY, MAK, 16));
        assertEquals(-7002, pinPad.writeWKey(100, WorkKeyTypeEnum.MACKEY, MAK, 16));
        assertFalse(pinPad.isKeyExist(9));
        assertNull(pinPad.encryptByMKey(9, DATA, 16));

        // With the master key now present but no work keys, every work-key operation below returns
        // null.
        assertEquals(0, pinPad.writeMKey(9, MK, 16));
        assertFalse(pinPad.isKeyExist(9, WorkKeyTypeEnum.MACKEY));
        assertNull(pinPad.calcByWKey(9, WorkKeyTypeEnum.TDKEY, DATA, 16, CalcModeEnum.ENCRYPT));
        assertNull(pinPad.calcMac(9, MacAlgorithmModeEnum.X919, DATA));
        assertNull(pinPad.calcWKeyKCV(100, WorkKeyTypeEnum.MACKEY));
        // The 12-byte length is refused for a work key with the same code as for a master key.
        assertEquals(-7008, pinPad.writeWKey(9, WorkKeyTypeEnum.MACKEY, MAK, 12));
    }

    /**
     * Wraps each clear work key under mk with alg in ECB and writes it at index with length 16.
     * alg must match the pad's algorithm mode, and each key must be 16 bytes.
     */
    private void loadWorkKeys(int index, String alg, byte[] mk, byte[] pik, byte[] mak, byte[] tdk, byte[] enk)
            throws Exception {
        assertEquals(0, pinPad.writeWKey(index, WorkKeyTypeEnum.PINKEY, jce(alg, mk, true, null, pik), 16));
        assertEquals(0, pinPad.writeWKey(index, WorkKeyTypeEnum.MACKEY, jce(alg, mk, true, null, mak), 16));
        assertEquals(0, pinPad.writeWKey(index, WorkKeyTypeEnum.TDKEY, jce(alg, mk, true, null, tdk), 16));
        assertEquals(0, pinPad.writeWKey(index, WorkKeyTypeEnum.ENCRYPTIONKEY, jce(alg, mk, true, null, enk), 16));
    }

    /**
     * CBC decryption built from ECB. Decrypted byte i is XORed with iv[i] in the first 16-byte
     * block and with ciphertext byte i - 16 after that; for example, byte 20 is XORed with
     * data[4].
     */
    private static byte[] sm4CbcDecrypt(byte[] key, byte[] iv, byte[] data) {
        byte[] plain = sm4(key, false, data);
        for (int i = 0; i < data.length; i++) {
            plain[i] ^= i < 16 ? iv[i] : data[i - 16];
        }
        return plain;
    }

    /**
     * Uppercase hex as ASCII, two characters per byte, so 8 bytes give 16.
     */
    private static byte[] hexAscii(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
