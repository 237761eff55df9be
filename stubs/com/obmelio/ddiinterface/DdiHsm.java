/*
 * Stand-in for the terminal's driver (a device): HSM storage: custom info, RSA and SM2 keys, serial numbers.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 *
 * What it keeps: 32 custom-info slots of at most 128 bytes; RSA keys of the PIN pad by (type, group,
 * index) with their sign info by (type, index); the SM2 key set, indexes 0 to 15 (public and private
 * parts stored apart, each operation uses the part it needs); one SM3 context for group hashing; the
 * terminal type and TUSN (the DSN is DdiSys's), and a TUSN key made at start for the TUSN MAC (mode 0: 3DES CBC-MAC,
 * 8 bytes; mode 1: SM4 CBC-MAC, 16 bytes; over input || TUSN, zero padded).
 * Terminal info buffer: [39] type length, [40..43] type, [44] TUSN length, [45..] TUSN.
 * SM2: public keys are X||Y (64 bytes, or 65 with a leading 04), private keys 32 bytes; ciphertext is
 * C1(X||Y) || C3 || C2; signatures are r||s (64 bytes). Crypto by BouncyCastle.
 *
 * Host-facing members (the world outside, what the factory put into the terminal):
 *   hsmSetIdentity(terminalType, tusn)      the terminal's type and TUSN (tusn null: no TUSN record)
 *   hsmPutRsaKey(type, group, idx, keyPair, signInfo)  an RSA key loaded into the PIN pad
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.RsaSlots;
import com.obmelio.ddiinterface.sim.SimCipher;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class DdiHsm extends DdiCards {

    private static final int CUSTOM_SLOTS = 32;
    private static final int CUSTOM_SIZE = 128;
    private static final int SM2_SLOTS = 16;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
            SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

    private static final Map<Integer, byte[]> sCustomInfo = new HashMap<>();
    private static final Map<String, KeyPair> sRsaKeys = new HashMap<>();
    private static final Map<String, byte[]> sRsaSignInfo = new HashMap<>();
    private static final ECPoint[] sSm2Public = new ECPoint[SM2_SLOTS];
    private static final BigInteger[] sSm2Private = new BigInteger[SM2_SLOTS];
    private static SM3Digest sSm3Group;

    private static String sTerminalType = "02";
    private static String sTusn = "SIMTUSN000000001";
    private static final byte[] sTusnKey = new byte[16];

    static {
        RANDOM.nextBytes(sTusnKey);
    }

    // ---------------------------------------------------------------- host-facing

    /** Sets the terminal's identity. terminalType: at most 4 ASCII characters; tusn null: no TUSN record. */
    public static synchronized void hsmSetIdentity(String terminalType, String tusn) {
        sTerminalType = terminalType;
        sTusn = tusn;
    }

    /** Loads an RSA key (private part may be null) and its sign info (may be null) into the PIN pad. */
    public static synchronized void hsmPutRsaKey(int type, int group, int idx, KeyPair keyPair, byte[] signInfo) {
        sRsaKeys.put(type + "/" + group + "/" + idx, keyPair);
        if (signInfo != null) {
            sRsaSignInfo.put(type + "/" + idx, signInfo.clone());
        }
    }

    // ---------------------------------------------------------------- terminal identity

    public static synchronized int ddi_get_pci_unipay_terminfo(byte[] info, int type) {
        if ((type != 0 && type != 1) || sTusn == null || info == null || info.length < 256) {
            return -1;
        }
        byte[] t = sTerminalType == null ? new byte[0] : sTerminalType.getBytes(StandardCharsets.US_ASCII);
        byte[] s = sTusn.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(info, (byte) 0);
        info[39] = (byte) t.length;
        System.arraycopy(t, 0, info, 40, Math.min(t.length, 4));
        info[44] = (byte) s.length;
        System.arraycopy(s, 0, info, 45, Math.min(s.length, info.length - 45));
        return 0;
    }

    public static synchronized int ddi_get_pci_unipay_cipher_info(byte[] in, int inLen, byte[] out, byte[] outLen,
                                                                int type) {
        if (type != 0 && type != 1) {
            return -1;
        }
        int family = type == 0 ? SimCipher.FAMILY_DES : SimCipher.FAMILY_SM4;
        if (sTusn == null || in == null || inLen < 0 || inLen > in.length) {
            return -1;
        }
        int size = SimCipher.blockSize(family);
        if (out == null || out.length < size) {
            return -1;
        }
        byte[] data = SimCipher.concat(Arrays.copyOf(in, inLen), sTusn.getBytes(StandardCharsets.US_ASCII));
        System.arraycopy(SimCipher.cbcMac(family, sTusnKey, null, SimCipher.zeroPad(data, size)), 0, out, 0, size);
        if (outLen != null && outLen.length >= 4) {
            outLen[0] = 0;
            outLen[1] = 0;
            outLen[2] = 0;
            outLen[3] = (byte) size;
        }
        return 0;
    }

    // ---------------------------------------------------------------- custom info

    public static synchronized int ddi_read_custom_info(int index, byte[] info, int[] len) {
        byte[] data = sCustomInfo.get(index);
        if (data == null || info == null || len == null || len.length < 1) {
            return -1;
        }
        System.arraycopy(data, 0, info, 0, Math.min(data.length, info.length));
        len[0] = data.length;
        return 0;
    }

    public static synchronized int ddi_write_custom_info(int index, byte[] info, int len) {
        if (index < 0 || index >= CUSTOM_SLOTS || info == null || len < 0 || len > info.length
                || len > CUSTOM_SIZE) {
            return -1;
        }
        sCustomInfo.put(index, Arrays.copyOf(info, len));
        return 0;
    }

    // ---------------------------------------------------------------- PIN pad device and RSA keys

    public static synchronized int ddi_pinpad_getrsadata(int handle, int type, int group, int idx, int[] len,
                                                         byte[] data) {
        if (type == 0 && group == 0 && RsaSlots.holds(idx)) { // the PIN pad's own RSA slots (sim.RsaSlots, pinkeys)
            return RsaSlots.getPublic(idx, len, data);
        }
        KeyPair kp = sRsaKeys.get(type + "/" + group + "/" + idx);
        if (kp == null || kp.getPublic() == null) {
            return -1;
        }
        byte[] der = kp.getPublic().getEncoded();
        if (data == null || der.length > data.length || len == null || len.length < 1) {
            return -1;
        }
        System.arraycopy(der, 0, data, 0, der.length);
        len[0] = der.length;
        return 0;
    }

    public static synchronized int ddi_pinpad_readsigninfo(int handle, int type, int idx, int[] len, byte[] data) {
        byte[] info = sRsaSignInfo.get(type + "/" + idx);
        if (info == null || data == null || info.length > data.length || len == null || len.length < 1) {
            return -1;
        }
        System.arraycopy(info, 0, data, 0, info.length);
        len[0] = info.length;
        return 0;
    }

    /** Raw RSA over one block with the slot's private key, or its public key when it holds no private one. */
    public static synchronized int ddi_pinpad_rsacaldata(int handle, int type, int group, int idx, int inLen,
                                                         byte[] in, int[] outLen, byte[] out) {
        if (group == 0 && RsaSlots.holds(idx)) { // the PIN pad's own RSA slots (sim.RsaSlots, pinkeys)
            return RsaSlots.calc(type, idx, in, inLen, outLen, out);
        }
        KeyPair kp = sRsaKeys.get(type + "/" + group + "/" + idx);
        if (kp == null || in == null || inLen < 0 || inLen > in.length || outLen == null || outLen.length < 1) {
            return -1;
        }
        Key key = kp.getPrivate() != null ? kp.getPrivate() : kp.getPublic();
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] result = cipher.doFinal(in, 0, inLen);
            if (out == null || result.length > out.length) {
                return -1;
            }
            System.arraycopy(result, 0, out, 0, result.length);
            outLen[0] = result.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int ddi_pinpad_querykey(int handle, int type, int group, int idx) {
        return sRsaKeys.containsKey(type + "/" + group + "/" + idx) ? 0 : -1;
    }

    // ---------------------------------------------------------------- SM2 / SM3

    /** op: 0 set public, 1 set private, 3 set both, 4 generate a pair. */
    public static synchronized int ddi_innerkey_nes_sm2_gen_keypair(int op, int idx, byte[] pub, byte[] prv) {
        if (idx < 0 || idx >= SM2_SLOTS) {
            return -1;
        }
        ECPoint p = null;
        BigInteger d = null;
        if (op == 0 || op == 3) {
            p = decodePublic(pub);
            if (p == null) {
                return -1;
            }
        }
        if (op == 1 || op == 3) {
            d = decodePrivate(prv);
            if (d == null) {
                return -1;
            }
        }
        if (op == 4) {
            d = BigIntegers.createRandomInRange(BigInteger.ONE, SM2_DOMAIN.getN().subtract(BigInteger.ONE), RANDOM);
            p = SM2_DOMAIN.getG().multiply(d).normalize();
        } else if (op != 0 && op != 1 && op != 3) {
            return -1;
        }
        if (p != null) {
            sSm2Public[idx] = p;
        }
        if (d != null) {
            sSm2Private[idx] = d;
        }
        return 0;
    }

    public static synchronized int ddi_innerkey_nes_sm2_encrypt(int idx, byte[] in, int len, byte[] out, int[] outLen) {
        ECPoint p = slotPublic(idx);
        if (p == null || in == null || len <= 0 || len > in.length) {
            return -1;
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(p, SM2_DOMAIN), RANDOM));
            byte[] c = engine.processBlock(in, 0, len);
            // drop the 04 that marks an uncompressed C1
            if (out == null || c.length - 1 > out.length) {
                return -1;
            }
            System.arraycopy(c, 1, out, 0, c.length - 1);
            outLen[0] = c.length - 1;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int ddi_innerkey_nes_sm2_decrypt(int idx, byte[] in, int len, byte[] out, int[] outLen) {
        BigInteger d = slotPrivate(idx);
        if (d == null || in == null || len <= 96 || len > in.length) {
            return -1;
        }
        try {
            byte[] c = new byte[len + 1];
            c[0] = 0x04;
            System.arraycopy(in, 0, c, 1, len);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(d, SM2_DOMAIN));
            byte[] plain = engine.processBlock(c, 0, c.length);
            if (out == null || plain.length > out.length) {
                return -1;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
            outLen[0] = plain.length;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int ddi_innerkey_nes_sm2_sign(int idx, byte[] id, int idLen, byte[] data, int len,
                                                             byte[] sign) {
        BigInteger d = slotPrivate(idx);
        if (d == null || !validRange(id, idLen) || !validRange(data, len) || sign == null || sign.length < 64) {
            return -1;
        }
        try {
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
            CipherParameters key = new ParametersWithRandom(new ECPrivateKeyParameters(d, SM2_DOMAIN), RANDOM);
            signer.init(true, new ParametersWithID(key, Arrays.copyOf(id, idLen)));
            signer.update(data, 0, len);
            byte[] rs = signer.generateSignature();
            System.arraycopy(rs, 0, sign, 0, 64);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** 0 when the signature is good, -1 when it is not, -2 when the slot or arguments are wrong. */
    public static synchronized int ddi_innerkey_nes_sm2_verify(int idx, byte[] id, int idLen, byte[] data, int len,
                                                               byte[] sign) {
        ECPoint p = slotPublic(idx);
        if (p == null || !validRange(id, idLen) || !validRange(data, len) || sign == null || sign.length != 64) {
            return -2;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ParametersWithID(new ECPublicKeyParameters(p, SM2_DOMAIN), Arrays.copyOf(id, idLen)));
        signer.update(data, 0, len);
        return signer.verifySignature(sign) ? 0 : -1;
    }

    public static synchronized int ddi_innerkey_nes_sm2_delete_key(int idx) {
        if (idx < 0 || idx >= SM2_SLOTS || (sSm2Public[idx] == null && sSm2Private[idx] == null)) {
            return -1;
        }
        sSm2Public[idx] = null;
        sSm2Private[idx] = null;
        return 0;
    }

    /** mode: 0 whole data, 1 first group (starts a hash), 2 middle group, 3 last group (gives the hash). */
    public static synchronized int ddi_innerkey_nes_sm3_hash(int mode, byte[] data, int len, byte[] hash) {
        if (!validRange(data, len)) {
            return -1;
        }
        switch (mode) {
            case 0: {
                if (hash == null || hash.length < 32) {
                    return -1;
                }
                SM3Digest digest = new SM3Digest();
                digest.update(data, 0, len);
                digest.doFinal(hash, 0);
                return 0;
            }
            case 1:
                sSm3Group = new SM3Digest();
                sSm3Group.update(data, 0, len);
                return 0;
            case 2:
                if (sSm3Group == null) {
                    return -1;
                }
                sSm3Group.update(data, 0, len);
                return 0;
            case 3:
                if (sSm3Group == null || hash == null || hash.length < 32) {
                    return -1;
                }
                sSm3Group.update(data, 0, len);
                sSm3Group.doFinal(hash, 0);
                sSm3Group = null;
                return 0;
            default:
                return -1;
        }
    }

    /** SM3(Z || data), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the slot's public key. */
    public static synchronized int ddi_innerkey_nes_sm3_id_hash(int idx, byte[] id, int idLen, byte[] data, int len,
                                                                byte[] hash) {
        ECPoint p = slotPublic(idx);
        if (p == null || !validRange(id, idLen) || !validRange(data, len) || hash == null || hash.length < 32
                || idLen >= 8192) {
            return -1;
        }
        SM3Digest digest = new SM3Digest();
        int bits = idLen * 8;
        digest.update((byte) (bits >> 8));
        digest.update((byte) bits);
        digest.update(id, 0, idLen);
        for (BigInteger v : new BigInteger[]{SM2_DOMAIN.getCurve().getA().toBigInteger(),
                SM2_DOMAIN.getCurve().getB().toBigInteger(), SM2_DOMAIN.getG().getAffineXCoord().toBigInteger(),
                SM2_DOMAIN.getG().getAffineYCoord().toBigInteger(), p.getAffineXCoord().toBigInteger(),
                p.getAffineYCoord().toBigInteger()}) {
            byte[] b = BigIntegers.asUnsignedByteArray(32, v);
            digest.update(b, 0, b.length);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        digest.update(z, 0, z.length);
        digest.update(data, 0, len);
        digest.doFinal(hash, 0);
        return 0;
    }

    private static ECPoint slotPublic(int idx) {
        return idx < 0 || idx >= SM2_SLOTS ? null : sSm2Public[idx];
    }

    private static BigInteger slotPrivate(int idx) {
        return idx < 0 || idx >= SM2_SLOTS ? null : sSm2Private[idx];
    }

    private static boolean validRange(byte[] b, int len) {
        return b != null && len > 0 && len <= b.length;
    }

    private static ECPoint decodePublic(byte[] pub) {
        if (pub == null || (pub.length != 64 && pub.length != 65)) {
            return null;
        }
        byte[] enc = pub;
        if (pub.length == 64) {
            enc = new byte[65];
            enc[0] = 0x04;
            System.arraycopy(pub, 0, enc, 1, 64);
        }
        try {
            ECPoint p = SM2_DOMAIN.getCurve().decodePoint(enc).normalize();
            return p.isValid() && !p.isInfinity() ? p : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BigInteger decodePrivate(byte[] prv) {
        if (prv == null || prv.length != 32) {
            return null;
        }
        BigInteger d = new BigInteger(1, prv);
        return d.signum() > 0 && d.compareTo(SM2_DOMAIN.getN()) < 0 ? d : null;
    }
}
