package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadDukptTest.IPEK;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadDukptTest.KSN;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.jce;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadTr31Test.blockC;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hexOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * RSA slots, transport keys, TR-34 remote key loading and device certificates through the
 * engine's PIN pad; the host's side (its RSA key, tokens, key blocks) is played here with JCE.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadRsaTest {
    private static KeyPair host;
    private PinPad pinPad;

    @BeforeClass
    public static void hostKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        host = g.generateKeyPair();
    }

    @Before
    public void setUp() {
        pinPad = PinPadKit.internalPad();
    }

    @Test
    public void rsaSlots() throws Exception {
        byte[] data = "block".getBytes();
        assertEquals(0, pinPad.rsaGenerateKeyPair(1, RSAKeyLenEnum.RSA_LEN_1024));
        RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(pinPad.rsaGetPublicKey(1)));
        assertEquals(1024, pub.getModulus().bitLength());
        byte[] cipher = pinPad.rsaCalcData(1, RSAKeyTypeEnum.RSA_PUBLIC, CalcModeEnum.ENCRYPT, false, data);
        assertArrayEquals(data, pinPad.rsaCalcData(1, RSAKeyTypeEnum.RSA_PRIVATE, CalcModeEnum.DECRYPT, false, cipher));
        byte[] signed = pinPad.rsaCalcData(1, RSAKeyTypeEnum.RSA_PRIVATE, CalcModeEnum.ENCRYPT, false, data);
        assertArrayEquals(data, rsa(Cipher.DECRYPT_MODE, pub, signed));

        // a private key loaded by data: its public part is read back, raw RSA with no padding
        assertEquals(0, pinPad.rsaLoadKey(2, RSAKeyTypeEnum.RSA_PRIVATE, RSAKeyLenEnum.RSA_LEN_1024,
                host.getPrivate().getEncoded()));
        assertArrayEquals(host.getPublic().getEncoded(), pinPad.rsaGetPublicKey(2));
        byte[] block = new byte[128];
        block[1] = 7;
        RSAPublicKey hp = (RSAPublicKey) host.getPublic();
        assertEquals(new BigInteger(1, block).modPow(hp.getPublicExponent(), hp.getModulus()),
                new BigInteger(1, pinPad.rsaCalcData(2, RSAKeyTypeEnum.RSA_PUBLIC, CalcModeEnum.ENCRYPT, true, block)));

        assertEquals(-1, pinPad.rsaLoadKey(3, RSAKeyTypeEnum.RSA_PUBLIC, RSAKeyLenEnum.RSA_LEN_2048,
                host.getPublic().getEncoded()));
        assertNull(pinPad.rsaGetPublicKey(3));
        assertEquals(-2, pinPad.rsaGenerateKeyPair(10, RSAKeyLenEnum.RSA_LEN_1024));
    }

    /** Transport keys under the host's RSA key carry DUKPT keys in clear cipher or TR-31 form. */
    @Test
    public void transportKeys() throws Exception {
        byte[] kcv = new byte[3];
        byte[] wrapped = pinPad.getTransportKey(0, TransportKeyTypeEnum.TDES_128, hexOf(host.getPublic().getEncoded()),
                TransportKeyEncryptionPaddingModeEnum.OAEP, kcv);
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        oaep.init(Cipher.DECRYPT_MODE, host.getPrivate());
        byte[] tk = oaep.doFinal(wrapped);
        assertArrayEquals(Arrays.copyOf(jce("DESede", tk, true, new byte[8]), 3), kcv);

        byte[] kcvIpek = new byte[3];
        assertEquals(0, pinPad.dukptKeyInjectByTransportKey(0, 14, DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA,
                DukptKeyTypeEnum.IPEK, CipherTypeEnum.ECB, jce("DESede", tk, true, IPEK), KSN, kcvIpek));
        assertArrayEquals(Arrays.copyOf(jce("DESede", IPEK, true, new byte[8]), 3), kcvIpek);
        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(14));

        assertEquals(0, pinPad.dukptKeyInjectWithTR31(0, 6, blockC(tk, "B1", IPEK, "KS18FFFF0123456789E00000")));
        assertArrayEquals(hex("FFFF0123456789E00000"), pinPad.dukptCurrentKsn(6));
        assertEquals(-1, pinPad.dukptKeyInjectWithTR31(1, 6, blockC(tk, "B1", IPEK, "KS18FFFF0123456789E00000")));

        // the other exchange: the terminal's key under the host's public key, then a key under it
        String answer = pinPad.usInjectRsaPK(host.getPublic().getEncoded());
        byte[] usKey = rsa(Cipher.DECRYPT_MODE, host.getPrivate(), hex(answer.split("\u001c")[0]));
        assertArrayEquals(Arrays.copyOf(jce("DESede", usKey, true, new byte[8]), 3), hex(answer.split("\u001c")[1]));
        assertEquals(0, pinPad.usInjectCipherKey(7, DukptKeyTypeEnum.IPEK, DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA,
                KSN, jce("DESede", usKey, true, IPEK)));
        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(7));
    }

    /** TR-34: bind to a host, load two keys by a signed token, unbind by a signed nonce. */
    @Test
    public void tr34() throws Exception {
        assertNotNull(pinPad.tr34GetVersion());
        PublicKey krd = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinPad.tr34BindCertRequest()));
        assertEquals(0, pinPad.tr34BindCertResponse(host.getPublic().getEncoded()));

        byte[] nonce = pinPad.tr34RemoteKeyLoadRequest(16);
        byte[] k1 = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] k2 = hex("1111111111111111222222222222222A");
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        oaep.init(Cipher.ENCRYPT_MODE, krd);
        byte[] e = oaep.doFinal(PinPadKit.concat(k1, k2));
        byte[] token = PinPadKit.concat(PinPadKit.concat(new byte[]{(byte) (e.length >> 8), (byte) e.length}, e),
                sign(PinPadKit.concat(e, nonce)));
        byte[] kcvs = pinPad.tr34RemoteKeyLoadResponse(new int[]{3, 4}, token);
        assertArrayEquals(PinPadKit.concat(Arrays.copyOf(jce("DESede", k1, true, new byte[8]), 3),
                Arrays.copyOf(jce("DESede", k2, true, new byte[8]), 3)), kcvs);
        assertArrayEquals(jce("DESede", k2, true, new byte[8]), pinPad.encryptByMKey(4, new byte[8], 8));
        assertNull(pinPad.tr34RemoteKeyLoadResponse(new int[]{5}, token));

        byte[] unbind = pinPad.tr34UnbindCertRequest(8);
        assertEquals(-1, pinPad.tr34UnbindCertResponse(sign(new byte[8])));
        assertEquals(0, pinPad.tr34UnbindCertResponse(sign(unbind)));
    }

    @Test
    public void deviceCertificates() {
        byte[] cert = "device certificate".getBytes();
        assertEquals(0, pinPad.saveDeviceCert(0, 1, cert.length, cert));
        assertArrayEquals(cert, pinPad.readDeviceCert(0, 1));
        assertNull(pinPad.readDeviceCert(0, 2));
        assertEquals(-2, pinPad.saveDeviceCert(0, 1, cert.length + 1, cert));
    }

    private static byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(host.getPrivate());
        s.update(data);
        return s.sign();
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c.doFinal(data);
    }
}
