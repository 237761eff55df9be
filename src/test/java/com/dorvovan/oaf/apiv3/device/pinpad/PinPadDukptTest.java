/*
 * Checks the pad's DUKPT functions against results the test computes on its own. For TDES, the
 * working keys are derived by hand from the counter-1 key; for AES, they come from the BDK and the
 * KSN. The keys are applied with PinPadKit's jce helper or with BouncyCastle's CMac. Each test
 * takes the internal pad from PinPadKit, injects its own keys into numbered slots, and advances
 * the KSN counter before encrypting so that the counter-1 keys are used. setUp sets the AES
 * key-generation type to 2TDEA, which the inject call needs; aesDukpt shows injection failing when
 * the type is unset.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.jce;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelio.pincontrol.PinControl;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/**
 * DUKPT through the engine's PIN pad: TDES DUKPT (X9.24-1 test keys: BDK 0123..3210, KSN
 * FFFF9876543210E00000, IPEK 6AC2..933A, PIN key of counter 1 0426..7B36) and AES DUKPT, KSN
 * counter and its limit, encryption, decryption, MAC, account data, PIN, delete; keys loaded under a
 * master key and under a transport key.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadDukptTest {
    static final byte[] BDK = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] IPEK = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
    static final byte[] KSN = hex("FFFF9876543210E00000");
    /** The key of counter 1 (its PIN variant is the test vector's PIN key 042666B49184CF5C68DE9628D0397B36). */
    static final byte[] KEY1 = hex("042666B49184CFA368DE9628D0397BC9");
    /**
     * These are 21 ASCII bytes, so the TDES tests zero-pad them to 24 (three DES blocks) and the
     * AES test to 32 (two AES blocks). The pad's output keeps that padding.
     */
    static final byte[] DATA = "4761739001010010=2512".getBytes(StandardCharsets.US_ASCII);

    private PinPad pinPad;

    @Before
    public void setUp() {
        pinPad = PinPadKit.internalPad();
        pinPad.setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA);
    }

    /** BDK, IPEK and IPEK under a master key all give the counter-1 keys of the test vector. */
    @Test
    public void tdesDukpt() throws Exception {
        assertEquals(0, pinPad.dukptKeyInject(1, DukptKeyTypeEnum.BDK, BDK, 16, KSN));
        assertEquals(0, pinPad.dukptKeyInject(12, DukptKeyTypeEnum.IPEK, IPEK, 16, KSN));
        byte[] mk = hex("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, pinPad.writeMKey(5, mk, 16));
        // Slot 4 receives the IPEK enciphered under master key 5 together with DECRYPT, so slots
        // 1, 12 and 4 end up holding the same initial key by three different routes.
        assertEquals(0, pinPad.dukptCipherKeyInject(4, 5, null, DukptKeyTypeEnum.IPEK, CalcModeEnum.DECRYPT,
                jce("DESede", mk, true, IPEK), KSN));
        // An injected key starts at the given KSN, with counter 0.
        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(1));

        // The data request key is the counter-1 key XOR the data variant mask, passed through the
        // one-way function owf.
        byte[] dataKey = owf(xor(KEY1, hex("0000000000FF00000000000000FF0000")));
        byte[] padded = Arrays.copyOf(DATA, 24);
        byte[] expected = jce("DESede", dataKey, true, padded);
        // Each slot is advanced once, to counter 1, and must give the same ciphertext as the other
        // slots.
        for (int idx : new int[]{1, 12, 4}) {
            pinPad.dukptKsnIncrease(idx);
            assertArrayEquals(hex("FFFF9876543210E00001"), pinPad.dukptCurrentKsn(idx));
            assertArrayEquals("slot " + idx, expected, pinPad.dukptEncrypt(idx, DukptKeyModeEnum.REQUEST, DATA, DATA.length));
        }
        // the response key in CBC
        byte[] iv = hex("0102030405060708");
        byte[] respKey = owf(xor(KEY1, hex("000000FF00000000000000FF00000000")));
        // The response key uses a different mask and runs in CBC with iv; it is checked against
        // jce given the same iv.
        assertArrayEquals(jce("DESede", respKey, true, iv, padded), pinPad.dukptEncrypt(1, DukptKeyModeEnum.RESPONSE, DATA, DATA.length,
                DesAlgorithmModeEnum.CBC, iv));
        // Decrypting returns all 24 padded bytes, with the zero padding kept.
        assertArrayEquals(padded, pinPad.dukptDecrypt(1, DesAlgorithmModeEnum.ECB, DukptKeyModeEnum.REQUEST,
                DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA, expected, expected.length, null));
        // The V2 result is cut to 24 bytes before comparing, so any bytes beyond the first 24 are
        // not checked. accountEncrypt with REQUEST gives the same bytes as dukptEncrypt.
        assertArrayEquals(padded, Arrays.copyOf(pinPad.dukptDecryptV2(1, DesAlgorithmModeEnum.ECB,
                DukptKeyModeEnum.REQUEST, expected, expected.length, null), 24));
        assertArrayEquals(expected, pinPad.accountEncrypt(1, DukptKeyModeEnum.REQUEST, DATA, DATA.length,
                DesAlgorithmModeEnum.ECB, null));

        // X9.19 MAC with the MAC request key
        byte[] macKey = xor(KEY1, hex("000000000000FF00000000000000FF00"));
        // The retail MAC is built by hand. First, DES-CBC under the left key half with a zero IV
        // runs over the padded data, and the last block (bytes 16 to 24) is kept. That block is
        // decrypted under the right half and encrypted again under the left half. The MAC key gets
        // its mask but no owf.
        byte[] chain = jce("DES", Arrays.copyOf(macKey, 8), true, new byte[8], padded);
        byte[] last = Arrays.copyOfRange(chain, 16, 24);
        last = jce("DES", Arrays.copyOf(macKey, 8), true, jce("DES", Arrays.copyOfRange(macKey, 8, 16), false, last));
        assertArrayEquals(last, pinPad.calcMac(1, MacAlgorithmModeEnum.X919, DukptKeyModeEnum.REQUEST, DATA));

        // Deleting clears the slot's KSN, and a second delete of the now-empty slot gives -1.
        assertEquals(0, pinPad.dukptDeleteKey(false, 12));
        assertNull(pinPad.dukptCurrentKsn(12));
        assertEquals(-1, pinPad.dukptDeleteKey(false, 12));
    }

    /** Online PIN under the DUKPT PIN key (counter 1): format 0 of PIN 1234 and PAN 4012345678909. */
    @Test
    public void dukptPin() throws Exception {
        // DUKPT algorithm mode is set before entry, and the KSN is then advanced once so that the
        // counter-1 PIN key is used.
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DUKPT);
        assertEquals(0, pinPad.dukptKeyInject(1, DukptKeyTypeEnum.BDK, BDK, 16, KSN));
        pinPad.dukptKsnIncrease(1);
        byte[][] block = new byte[1][];
        CountDownLatch done = new CountDownLatch(1);
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, "4012345678909".getBytes(StandardCharsets.US_ASCII), 1,
                PinAlgorithmModeEnum.ISO9564FMT0, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        // A nonzero code leaves block[0] null, so the final comparison fails. The
                        // latch releases the test thread in either case.
                        block[0] = retCode == 0 ? data : null;
                        done.countDown();
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                    }
                }));
        // Simulated key presses: four digits, then E to confirm.
        PinControl.press("1234E");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        byte[] pinKey = hex("042666B49184CF5C68DE9628D0397B36");
        // The format 0 field is 04, the PIN and F fill, XOR 0000 followed by the 12 PAN digits
        // left of the check digit (401234567890). It is enciphered under the test vector's PIN
        // key.
        assertArrayEquals(jce("DESede", pinKey, true, xor(hex("041234FFFFFFFFFF"), hex("0000401234567890"))), block[0]);
    }

    /** The counter stops at its limit: an increase that would pass 1FF800 is refused. */
    @Test
    public void ksnLimit() {
        // The KSN is injected one step below the counter limit.
        assertEquals(0, pinPad.dukptKeyInject(3, DukptKeyTypeEnum.IPEK, IPEK, 16, hex("FFFF98765432101FF7FF")));
        assertEquals(0, pinPad.dukptKsnIncreaseV2(3));
        assertArrayEquals(hex("FFFF98765432101FF800"), pinPad.dukptCurrentKsn(3));
        assertEquals(-7016, pinPad.dukptKsnIncreaseV2(3));
        // Slot 7 was never loaded in this test and gives -7001.
        assertEquals(-7001, pinPad.dukptKsnIncreaseV2(7));
    }

    /** AES DUKPT (X9.24-3): the working keys follow from the BDK and the KSN. */
    @Test
    public void aesDukpt() throws Exception {
        byte[] bdk = hex("FEDCBA9876543210F1F1F1F1F1F1F1F1");
        // The 12-byte KSN is an 8-byte initial key ID, 1234567890123456, followed by a 4-byte
        // counter, here 0.
        byte[] ksn = hex("123456789012345600000000");
        pinPad.setDukptAlgorithmMode(DukptAlgorithmModeEnum.AES);
        pinPad.setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_AES128);
        assertEquals(0, pinPad.dukptKeyInject(2, DukptKeyTypeEnum.BDK, bdk, 16, ksn));
        assertEquals(0, pinPad.dukptKsnIncreaseV2(2));
        assertArrayEquals(hex("123456789012345600000001"), pinPad.dukptCurrentKsn(2));

        // Derivation chain: the BDK gives the initial key with usage 0x8001 and the full ID. The
        // initial key gives the derivation key with usage 0x8000, the low 4 ID bytes and counter
        // 1. The derivation key gives the encryption key with usage 0x3000, and the CMAC key below
        // uses 0x2000 from the same derivation key.
        byte[] initial = aes(bdk, data(0x8001, hex("1234567890123456"), 0, true));
        byte[] derivation = aes(initial, data(0x8000, hex("90123456"), 1, false));
        byte[] enc = aes(derivation, data(0x3000, hex("90123456"), 1, false));
        byte[] padded = Arrays.copyOf(DATA, 32);
        // The expected cipher is AES on the 32-byte zero-padded data.
        byte[] cipher = pinPad.dukptEncrypt(2, DukptKeyModeEnum.REQUEST, DATA, DATA.length);
        assertArrayEquals(jce("AES", enc, true, padded), cipher);
        assertArrayEquals(padded, pinPad.dukptDecryptV2(2, DesAlgorithmModeEnum.ECB, DukptKeyModeEnum.REQUEST,
                cipher, cipher.length, null));

        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(aes(derivation, data(0x2000, hex("90123456"), 1, false))));
        cmac.update(DATA, 0, DATA.length);
        byte[] mac = new byte[16];
        cmac.doFinal(mac, 0);
        // CMAC runs over the 21 unpadded bytes and yields a full 16-byte tag.
        assertArrayEquals(mac, pinPad.calcMac(2, MacAlgorithmModeEnum.AES_CMAC, DukptKeyModeEnum.REQUEST, DATA));

        // the type must be set before AES DUKPT can work
        pinPad.setDukptAESGenerateKeyType(null);
        assertEquals(-1, pinPad.dukptKeyInject(2, DukptKeyTypeEnum.BDK, bdk, 16, ksn));
    }

    /**
     * Builds one 16-byte derivation block. It starts with the fixed 8-byte header, with bytes 2
     * and 3 replaced by usage in big-endian order, followed by id from byte 8. For the initial
     * key, the 8-byte id fills bytes 8 to 15. Otherwise the 4-byte id fills bytes 8 to 11, bytes
     * 12 to 14 stay zero, and only the low byte of counter goes into byte 15, which covers
     * counters 0 to 255.
     */
    static byte[] data(int usage, byte[] id, int counter, boolean initial) {
        byte[] d = hex("0101000000020080");
        d[2] = (byte) (usage >> 8);
        d[3] = (byte) usage;
        byte[] r = Arrays.copyOf(d, 16);
        System.arraycopy(id, 0, r, 8, id.length);
        if (!initial) {
            r[15] = (byte) counter;
        }
        return r;
    }

    static byte[] aes(byte[] key, byte[] block) throws Exception {
        return jce("AES", key, true, block);
    }

    /** The data key's one-way function: each half enciphered under the whole key. */
    static byte[] owf(byte[] k) throws Exception {
        return jce("DESede", k, true, k);
    }
}
