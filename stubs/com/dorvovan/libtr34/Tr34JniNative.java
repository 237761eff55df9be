/*
 * Stand-in for the native TR-34 library (a native part of the terminal): remote key loading
 * between the terminal (the key receiving device, KRD) and a key distribution host (KDH), over
 * the simulated terminal's key store. The tree gives only the commands and the key-id framing of
 * command 8; the message formats are chosen here (plain, no CMS):
 *   0 version (ASCII).
 *   3 bind request: the KRD's credential, its RSA-2048 public key (X.509 SubjectPublicKeyInfo).
 *   4 bind response: the KDH's credential, an X.509 certificate or an RSA public key
 *     (SubjectPublicKeyInfo); the terminal is then bound to that KDH (-1 if it does not parse).
 *   5 unbind request (1 byte: n): n random bytes, the KRD's nonce; 6 unbind response: the KDH's
 *     SHA256withRSA signature over that nonce; a good one unbinds (-1 otherwise or unbound).
 *   7 key token request (1 byte: n): n random bytes, the KRD's nonce.
 *   8 key token response: count (4 bytes), key ids (4 bytes each, master key slots), then the key
 *     token: a 2-byte length, E = RSA-OAEP (SHA-1) under the KRD's public key of the keys joined
 *     (equal lengths), then the KDH's SHA256withRSA signature over E || nonce. Each key goes to
 *     its master key slot; the answer is the keys' check values (3 bytes each, 3DES of a zero
 *     block).
 * Other commands, or commands out of order, answer -1.
 */
package com.dorvovan.libtr34;

import com.obmelio.ddiinterface.sim.SimCipher;
import com.obmelio.ddiinterface.sim.SimKeyStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class Tr34JniNative {
    private static final byte[] VERSION = "SIM-TR34-1.0".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private static KeyPair sKrd;
    private static PublicKey sKdh;
    private static byte[] sNonce;

    public static synchronized int ddi_security_pinpad_tr34_cmd_deal(int handle, int cmd, int inLen, byte[] in,
                                                                     int[] outLen, byte[] out, int outMax) {
        try {
            byte[] data = in == null ? new byte[0] : Arrays.copyOf(in, inLen);
            byte[] answer;
            switch (cmd) {
                case 0:
                    answer = VERSION;
                    break;
                case 3:
                    answer = krd().getPublic().getEncoded();
                    break;
                case 4:
                    sKdh = parseCredential(data);
                    return sKdh == null ? -1 : 0;
                case 5:
                case 7:
                    sNonce = new byte[data[0]];
                    RANDOM.nextBytes(sNonce);
                    answer = sNonce;
                    break;
                case 6:
                    if (sKdh == null || sNonce == null || !verify(sNonce, data)) {
                        return -1;
                    }
                    sKdh = null;
                    sNonce = null;
                    return 0;
                case 8:
                    answer = keyToken(data);
                    if (answer == null) {
                        return -1;
                    }
                    break;
                default:
                    return -1;
            }
            if (out == null || outLen == null || answer.length > Math.min(out.length, outMax)) {
                return -1;
            }
            System.arraycopy(answer, 0, out, 0, answer.length);
            outLen[0] = answer.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static KeyPair krd() throws Exception {
        if (sKrd == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            sKrd = g.generateKeyPair();
        }
        return sKrd;
    }

    private static PublicKey parseCredential(byte[] data) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)).getPublicKey();
        } catch (Exception e) {
            try {
                return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
            } catch (Exception e2) {
                return null;
            }
        }
    }

    private static boolean verify(byte[] signed, byte[] signature) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(sKdh);
        s.update(signed);
        return s.verify(signature);
    }

    private static byte[] keyToken(byte[] data) throws Exception {
        int count = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        int p = 4 + 4 * count;
        int eLen = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
        byte[] e = Arrays.copyOfRange(data, p + 2, p + 2 + eLen);
        byte[] sig = Arrays.copyOfRange(data, p + 2 + eLen, data.length);
        if (sKdh == null || sNonce == null || count <= 0) {
            return null;
        }
        byte[] signed = Arrays.copyOf(e, e.length + sNonce.length);
        System.arraycopy(sNonce, 0, signed, e.length, sNonce.length);
        if (!verify(signed, sig)) {
            return null;
        }
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, krd().getPrivate());
        byte[] keys = c.doFinal(e);
        int len = keys.length / count;
        byte[] kcvs = new byte[3 * count];
        for (int i = 0; i < count; i++) {
            int id = ((data[4 + 4 * i] & 0xFF) << 24) | ((data[5 + 4 * i] & 0xFF) << 16)
                    | ((data[6 + 4 * i] & 0xFF) << 8) | (data[7 + 4 * i] & 0xFF);
            byte[] key = Arrays.copyOfRange(keys, i * len, (i + 1) * len);
            SimKeyStore.put(SimKeyStore.AREA_MASTER, id, key, SimKeyStore.algForLength(len));
            System.arraycopy(SimCipher.checkValue(SimCipher.FAMILY_DES, key), 0, kcvs, 3 * i, 3);
        }
        sNonce = null;
        return kcvs;
    }
}
