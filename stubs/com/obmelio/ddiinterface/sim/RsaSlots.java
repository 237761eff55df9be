/*
 * Part of the stand-in for the terminal's driver (a device): the PIN pad's own RSA key slots
 * (group 0, indexes 0..9). Mode words as the SDK sends them: 0x0001 public / 0x0002 private key,
 * length 0x0004 1024 bits / 0 2048 / 0x0008 4096 when loading (bit 31: generate the pair); when
 * calculating, 0x0004 encrypts with a public key or decrypts with a private one (else the other
 * way: public-key recovery, private-key signing), 0x0008 no padding (else PKCS#1 v1.5).
 * Keys are loaded as DER: public keys X.509 SubjectPublicKeyInfo, private keys PKCS#8 (the
 * public part is taken from it). The public key is read back as X.509 DER.
 */
package com.obmelio.ddiinterface.sim;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public final class RsaSlots {
    private static final PublicKey[] PUBLIC = new PublicKey[10];
    private static final PrivateKey[] PRIVATE = new PrivateKey[10];

    private RsaSlots() {
    }

    public static synchronized boolean holds(int index) {
        return index >= 0 && index < 10 && (PUBLIC[index] != null || PRIVATE[index] != null);
    }

    public static synchronized void clear() {
        Arrays.fill(PUBLIC, null);
        Arrays.fill(PRIVATE, null);
    }

    /** @return 0, -1 bad key or length, -2 bad arguments */
    public static synchronized int load(int mode, int index, byte[] data, int len) {
        if (index < 0 || index > 9) {
            return -2;
        }
        int bits = (mode & 0x4) != 0 ? 1024 : ((mode & 0x8) != 0 ? 4096 : 2048);
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            if ((mode & 0x80000000) != 0) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(bits);
                KeyPair kp = g.generateKeyPair();
                PUBLIC[index] = kp.getPublic();
                PRIVATE[index] = kp.getPrivate();
                return 0;
            }
            if (data == null || len <= 0 || len > data.length) {
                return -2;
            }
            byte[] der = Arrays.copyOf(data, len);
            if ((mode & 0x3) == 0x2) {
                PrivateKey prv = kf.generatePrivate(new PKCS8EncodedKeySpec(der));
                if (((RSAKey) prv).getModulus().bitLength() != bits) {
                    return -1;
                }
                PRIVATE[index] = prv;
                if (prv instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey crt = (RSAPrivateCrtKey) prv;
                    PUBLIC[index] = kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
                }
            } else {
                PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(der));
                if (((RSAKey) pub).getModulus().bitLength() != bits) {
                    return -1;
                }
                PUBLIC[index] = pub;
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int getPublic(int index, int[] len, byte[] out) {
        PublicKey pub = index >= 0 && index < 10 ? PUBLIC[index] : null;
        if (pub == null) {
            return -1;
        }
        byte[] der = pub.getEncoded();
        if (out == null || out.length < der.length || len == null || len.length < 1) {
            return -2;
        }
        System.arraycopy(der, 0, out, 0, der.length);
        len[0] = der.length;
        return 0;
    }

    public static synchronized int calc(int mode, int index, byte[] in, int inLen, int[] outLen, byte[] out) {
        if (index < 0 || index > 9 || in == null || inLen <= 0 || inLen > in.length || outLen == null || outLen.length < 1) {
            return -2;
        }
        boolean pub = (mode & 0x3) == 0x1;
        java.security.Key key = pub ? PUBLIC[index] : PRIVATE[index];
        if (key == null) {
            return -1;
        }
        boolean encrypt = pub == ((mode & 0x4) != 0);
        try {
            Cipher c = Cipher.getInstance((mode & 0x8) != 0 ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            byte[] r = c.doFinal(in, 0, inLen);
            if (out == null || r.length > out.length) {
                return -2;
            }
            System.arraycopy(r, 0, out, 0, r.length);
            outLen[0] = r.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
