/*
 * Checks the HSM device from APIProxy against the simulated Ddi layer, comparing its SM2, SM3 and
 * RSA results with independent Bouncy Castle and JCA computations. Keys live in numbered slots, so
 * a test first fills a slot through sm2GenKeypair, the sm2Update calls or Ddi.hsmPutRsaKey, and
 * then passes that index to encrypt, sign, hash or cipher calls. Ddi.hsmSetIdentity and the
 * ro.serialno property set the identity that getTUSN reports, and the fallback test restores the
 * shared identity in a finally block. Failures come back as null or as -1 and -2 codes.
 */
package com.dorvovan.oaf.apiv3.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.obmelio.ddiinterface.Ddi;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HSMDeviceTest {

    /**
     * SM2 curve parameters, used to build key pairs and the Z value that sm3IdHash must match.
     */
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * A 16-byte user ID, so its bit length is 128 and the two length bytes in the Z hash are 0x00
     * and 0x80.
     */
    private static final byte[] ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private HSMDevice hsm;

    @Before
    public void setUp() {
        hsm = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getHSMDevice();
    }

    /**
     * SM3 over the parts in order, as if they were concatenated, into a 32-byte digest.
     */
    private static byte[] sm3(byte[]... parts) {
        SM3Digest d = new SM3Digest();
        for (byte[] p : parts) {
            d.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] bytes(int len, int seed) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Values wrap to a byte: bytes(6, 1) is 1, 8, 15, 22, 29, 36, and a different seed
            // shifts every byte, so inputs built with different seeds differ.
            b[i] = (byte) (i * 7 + seed);
        }
        return b;
    }

    @Test
    public void customInfoIsWrittenAndReadBack() {
        assertEquals(0, hsm.writeCustomInfo(3, "table 12, waiter Eva"));
        assertEquals("table 12, waiter Eva", hsm.readCustomInfo(3));

        // Index 31 was never written here and reads back null; index -1, a null text and a
        // 129-character text are all refused.
        assertNull(hsm.readCustomInfo(31));
        assertEquals(-1, hsm.writeCustomInfo(-1, "a"));
        assertNull(hsm.readCustomInfo(-1));
        assertEquals(-1, hsm.writeCustomInfo(4, null));
        char[] big = new char[129];
        Arrays.fill(big, 'a');
        assertEquals(-1, hsm.writeCustomInfo(4, new String(big)));
    }

    @Test
    public void tusnGivesTypeSerialAndMacOverInput() {
        // Sets the terminal type and serial that the simulated HSM reports; the fallback test
        // restores these same values.
        Ddi.hsmSetIdentity("02", "TUSN0000000000042");
        byte[] in6 = bytes(6, 1);
        TusnData t = hsm.getTUSN(0, in6);
        assertEquals("02", t.terminalType);
        assertEquals("TUSN0000000000042", t.tusn);
        // Mode 0 takes a 6-byte input and returns an 8-byte MAC that repeats for the same input
        // and changes when the input changes.
        assertEquals(8, t.mac.length);
        assertArrayEquals(t.mac, hsm.getTUSN(0, in6).mac);
        assertFalse(Arrays.equals(t.mac, hsm.getTUSN(0, bytes(6, 2)).mac));

        // Mode 1 takes 16 bytes and returns a 16-byte MAC.
        TusnData t1 = hsm.getTUSN(1, bytes(16, 1));
        assertEquals("TUSN0000000000042", t1.tusn);
        assertEquals(16, t1.mac.length);

        // Input of the wrong length for the mode gives no TusnData at all, while mode 0 with null
        // input still returns the type and serial but no MAC.
        assertNull(hsm.getTUSN(0, bytes(5, 1)));
        assertNull(hsm.getTUSN(1, in6));
        assertNull(hsm.getTUSN(0, null).mac);
    }

    @Test
    public void tusnFallsBackToType04AndTheDsn() {
        try {
            // An empty type makes getTUSN report type 04 with the stored serial.
            Ddi.hsmSetIdentity("", "TUSN9");
            TusnData t = hsm.getTUSN(0, null);
            assertEquals("04", t.terminalType);
            assertEquals("TUSN9", t.tusn);

            // With no stored serial, the ro.serialno value is reported as the serial, again with
            // type 04 even though type 02 is set.
            ShadowSystemProperties.override("ro.serialno", "DSN77");
            Ddi.hsmSetIdentity("02", null);
            t = hsm.getTUSN(0, null);
            assertEquals("04", t.terminalType);
            assertEquals("DSN77", t.tusn);
        } finally {
            Ddi.hsmSetIdentity("02", "TUSN0000000000042");
        }
    }

    @Test
    public void sm2GeneratedKeyEncryptsSignsAndIsDeleted() {
        byte[] msg = "pay 12.50 CZK".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, hsm.sm2GenKeypair(1));

        byte[] c = hsm.sm2Encrypt(1, msg);
        // The ciphertext is 96 bytes longer than the message, a 64-byte point plus a 32-byte SM3
        // digest as in SM2 encryption.
        assertEquals(msg.length + 96, c.length);
        assertArrayEquals(msg, hsm.sm2Decrypt(1, c));
        // Byte 100 lies inside the 109-byte ciphertext of this 13-byte message; one flipped bit
        // must make decryption return null rather than altered text.
        c[100] ^= 1;
        assertNull(hsm.sm2Decrypt(1, c));

        byte[] sig = hsm.sm2Sign(1, ID, msg);
        // 64 bytes: r and s at 32 bytes each.
        assertEquals(64, sig.length);
        assertEquals(0, hsm.sm2Verify(1, ID, msg, sig));
        byte[] changed = msg.clone();
        changed[0] ^= 1;
        assertEquals(-1, hsm.sm2Verify(1, ID, changed, sig));
        // The signature covers the ID as well as the message, so a different ID fails
        // verification.
        assertEquals(-1, hsm.sm2Verify(1, "other".getBytes(), msg, sig));

        // After deletion every use of slot 1 fails, and a second delete returns -1.
        assertEquals(0, hsm.sm2DeleteKey(1));
        assertNull(hsm.sm2Encrypt(1, msg));
        assertNull(hsm.sm2Sign(1, ID, msg));
        assertEquals(-1, hsm.sm2Verify(1, ID, msg, sig));
        assertEquals(-1, hsm.sm2DeleteKey(1));
    }

    @Test
    public void sm2UpdatedKeysWorkTogether() {
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.ONE),
                new SecureRandom());
        ECPoint p = SM2.getG().multiply(d).normalize();
        // The uncompressed encoding minus its leading 0x04 byte, which leaves 64 bytes of X then
        // Y, the form the update calls take.
        byte[] pub = Arrays.copyOfRange(p.getEncoded(false), 1, 65);
        // The private scalar as 32 unsigned big-endian bytes, zero-padded on the left.
        byte[] prv = BigIntegers.asUnsignedByteArray(32, d);
        byte[] msg = bytes(40, 3);

        // public part in slot 3, private part in slot 4: what one encrypts or signs, the other opens
        assertEquals(0, hsm.sm2UpdatePublicKey(3, pub));
        assertEquals(0, hsm.sm2UpdatePrivateKey(4, prv));
        assertArrayEquals(msg, hsm.sm2Decrypt(4, hsm.sm2Encrypt(3, msg)));
        assertEquals(0, hsm.sm2Verify(3, ID, msg, hsm.sm2Sign(4, ID, msg)));
        // Slot 3 holds no private key, so it cannot decrypt its own ciphertext.
        assertNull(hsm.sm2Decrypt(3, hsm.sm2Encrypt(3, msg)));

        assertEquals(0, hsm.sm2UpdateKeypair(5, pub, prv));
        assertArrayEquals(msg, hsm.sm2Decrypt(5, hsm.sm2Encrypt(5, msg)));
        // Slot 3's public key verifies slot 5's signature because both slots hold the same key.
        assertEquals(0, hsm.sm2Verify(3, ID, msg, hsm.sm2Sign(5, ID, msg)));

        // sm3IdHash is SM3(Z || M), Z over the ID, the curve and the slot's public key
        byte[] z = sm3(new byte[]{0, (byte) (ID.length * 8)}, ID,
                BigIntegers.asUnsignedByteArray(32, SM2.getCurve().getA().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, SM2.getCurve().getB().toBigInteger()),
                SM2.getG().getAffineXCoord().getEncoded(), SM2.getG().getAffineYCoord().getEncoded(),
                p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded());
        // The two leading bytes carry the ID length in bits, 16 * 8 = 128, and the (byte) cast
        // keeps only the low byte, which holds here because 128 is below 256; slot 4 has no public
        // key, so its hash is null.
        assertArrayEquals(sm3(z, msg), hsm.sm3IdHash(5, ID, msg));
        assertNull(hsm.sm3IdHash(4, ID, msg));
    }

    @Test
    public void sm2IndexesAndKeysAreChecked() {
        // The generator G in the 64-byte X||Y form, a valid public point for the update checks.
        byte[] pub = Arrays.copyOfRange(SM2.getG().getEncoded(false), 1, 65);
        // Slot 16 is rejected with -2 by generate and delete and with -1 by the update calls;
        // index -1 is rejected with -1 as well.
        assertEquals(-2, hsm.sm2GenKeypair(16));
        assertEquals(-1, hsm.sm2UpdatePrivateKey(-1, new byte[32]));
        assertEquals(-1, hsm.sm2UpdateKeypair(16, pub, BigIntegers.asUnsignedByteArray(32, BigInteger.ONE)));
        assertEquals(-1, hsm.sm2UpdatePublicKey(16, pub));
        // Flipping the low bit of the last Y byte means the 64 bytes no longer encode G, and slot
        // 6 refuses the key.
        pub[63] ^= 1;
        assertEquals(-1, hsm.sm2UpdatePublicKey(6, pub));
        assertEquals(-2, hsm.sm2DeleteKey(16));
        // An empty message cannot be encrypted, and 95 bytes is one short of the 96-byte SM2
        // overhead, so decryption refuses it; a null signature gives -2.
        assertNull(hsm.sm2Encrypt(0, new byte[0]));
        assertNull(hsm.sm2Decrypt(0, new byte[95]));
        assertEquals(-2, hsm.sm2Verify(0, ID, new byte[1], null));
    }

    @Test
    public void sm3HashWholeAndInGroups() {
        // one package, two packages, and first/mid.../last
        for (int len : new int[]{64, 100, 200}) {
            // The one-shot form must give the plain SM3 digest at each length.
            byte[] data = bytes(len, len);
            assertArrayEquals("len " + len, sm3(data), hsm.sm3Hash(data));
        }
        byte[] data = bytes(150, 9);
        // SM3_TOTAL hashes all 150 bytes in one call.
        assertArrayEquals(sm3(data), hsm.sm3Hash(Sm3GroupModeEnum.SM3_TOTAL, data));
        // The groups are 64, 64 and the final 22 bytes; only the SM3_LAST call returns the digest
        // of all 150 bytes, while the FIRST and MID calls are only checked for a non-null return.
        assertNotNull(hsm.sm3Hash(Sm3GroupModeEnum.SM3_FIRST, Arrays.copyOfRange(data, 0, 64)));
        assertNotNull(hsm.sm3Hash(Sm3GroupModeEnum.SM3_MID, Arrays.copyOfRange(data, 64, 128)));
        assertArrayEquals(sm3(data), hsm.sm3Hash(Sm3GroupModeEnum.SM3_LAST, Arrays.copyOfRange(data, 128, 150)));

        // Empty input and a null mode both give null.
        assertNull(hsm.sm3Hash(new byte[0]));
        assertNull(hsm.sm3Hash(null, data));
    }

    @Test
    public void rsaKeyIsReadUsedAndFound() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key, so blocks and cipher output are 128 bytes.
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        byte[] signInfo = bytes(20, 5);
        // Stores the pair and the sign info under the indexes 2, 1, 3, and the reads below must
        // repeat those indexes exactly.
        Ddi.hsmPutRsaKey(2, 1, 3, kp, signInfo);

        // The public key comes back in the JCA encoding of kp.getPublic(); changing the middle
        // index to 0 or the last to 4 finds nothing.
        assertArrayEquals(kp.getPublic().getEncoded(), hsm.readPublicKey(2, 1, 3));
        assertArrayEquals(signInfo, hsm.readSecretInfo(2, 1, 3));
        assertTrue(hsm.isKeyExist(2, 1, 3));
        assertFalse(hsm.isKeyExist(2, 0, 3));
        assertNull(hsm.readPublicKey(2, 1, 4));

        // a block through the private key comes back with the public exponent
        byte[] block = bytes(128, 0);
        // A leading byte of 0x01 keeps the value below 2^1017, under any 1024-bit modulus (at
        // least 2^1023), so the private-key operation and the check below round-trip.
        block[0] = 0x01;
        byte[] out = hsm.cipher(2, 1, 3, block, block.length);
        assertEquals(128, out.length);
        RSAPublicKey pk = (RSAPublicKey) kp.getPublic();
        // Raising the output to the public exponent modulo n must give back the block, so cipher
        // must have applied the matching private key without padding.
        assertEquals(new BigInteger(1, block),
                new BigInteger(1, out).modPow(pk.getPublicExponent(), pk.getModulus()));
        // An index with no key gives null.
        assertNull(hsm.cipher(2, 1, 4, block, block.length));
    }
}
