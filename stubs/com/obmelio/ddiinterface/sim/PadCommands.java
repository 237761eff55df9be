/*
 * Part of the stand-in for the terminal's driver (a device): the PIN pad's command channel
 * (ddi_pinpad_deal_cmd). Requests and replies are TLV: a 1-byte tag, a 2-byte big-endian length
 * and the value. Modes and commands (as the SDK sends them):
 *   0x03 NETS: 1 algorithm, 3 KEK under a master key, 4 work key under a KEK, 5 base/GKM key under
 *        a master key (CBC, tag 0A IV), 6 session key. The tree does not say how the session key
 *        is made; chosen here: seed = 3DES-ECB(base key, CSN||CAN) (encrypt or decrypt as tag 12
 *        says), session = GKM(trnCrn ^ seed) in the mode of tag 11 (0 ECB, 1 CBC with the IV,
 *        2 OWF2 = ECB result ^ input).
 *   0x0F DUKPT key under a master/work key (tag 01 flags, 02 key index, 03 IV, 04 DUKPT block).
 *   0x10 9: TR-31 work key under a master key.
 *   0x13 1: DUKPT initial key as a TR-31 block under a transport key (KSN in the block's "KS").
 *   0x15 1 HMAC-SHA256 with a master key (reply tag 04); 2 AES work key under a master key;
 *        3 TR-31 block under a master key (tag 10 = 0) or a DUKPT register's initial key (10 = 1).
 *   0x1F/0x24 TR-31: 4 probe (0x24 answers 0), 1 KBPK in clear, 3 the block's usage (reply 21),
 *        2 a block under a KBPK (tag 16 = 1, or absent) or a master key (16 = 0) (reply 14 KCV).
 *   0x1E (30) 1: the terminal's transport key under the host's RSA key (X.509), reply 02 the
 *        RSA-encrypted key, 03 its KCV; 2: a DUKPT key under that transport key.
 *   0x22 1: a transport key of the type asked for, under the RSA modulus given (exponent 65537;
 *        padding PKCS#1 v1.5 or OAEP with SHA-1), reply 04 cipher, 05 KCV; 2: a DUKPT key under it.
 * A TR-31 block's key goes where its usage says: K0 master key slot, K1 KBPK slot, B0/B1 DUKPT
 * register (BDK/IPEK), D0, P0, M*, C0 work key slot. KCVs are the loaded key's encryption of a zero
 * block. Returns 0, -1 (missing key, refused block), -2 (bad data), -3 unknown command.
 */
package com.obmelio.ddiinterface.sim;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PadCommands {
    public static final int AREA_KBPK = 4;
    public static final int AREA_TRANSPORT = 5;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The transport key of the 0x1E exchange. */
    private static byte[] sUsTransportKey;

    private PadCommands() {
    }

    public static synchronized void reset() {
        sUsTransportKey = null;
    }

    public static int deal(int mode, int cmd, int len, byte[] in, int[] outLen, byte[] out) {
        Map<Integer, byte[]> t = parse(in, len);
        if (t == null) {
            return -2;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int ret;
        try {
            ret = run(mode, cmd, t, reply);
        } catch (RuntimeException e) {
            ret = -2;
        }
        if (ret == 0 && out != null && outLen != null && outLen.length > 0) {
            byte[] r = reply.toByteArray();
            if (r.length > out.length) {
                return -2;
            }
            System.arraycopy(r, 0, out, 0, r.length);
            outLen[0] = r.length;
        }
        return ret;
    }

    private static int run(int mode, int cmd, Map<Integer, byte[]> t, ByteArrayOutputStream reply) throws RuntimeException {
        switch (mode << 8 | cmd) {
            case 0x0301:
                return 0;
            case 0x0303: // KEK under a master key
                return load(SimKeyStore.AREA_MASTER, u(t, 2), SimKeyStore.AREA_MASTER, u(t, 4), t.get(5), false, null, false);
            case 0x0304: // work key under a KEK
                return load(SimKeyStore.AREA_MASTER, u(t, 4), SimKeyStore.AREA_WORK, u(t, 6), t.get(7), false, null, false);
            case 0x0305: // base or GKM key under a master key
                return load(SimKeyStore.AREA_MASTER, u(t, 8), SimKeyStore.AREA_MASTER, u(t, 9), t.get(0x0B), true, t.get(0x0A),
                        false);
            case 0x0306:
                return netsSession(t);
            case 0x0F01:
                return dukptUnderKey(t);
            case 0x1009: {
                int slot = u(t, 0x0D);
                return tr31(SimKeyStore.get(SimKeyStore.AREA_MASTER, u(t, 7)), t.get(0x0C), 0, slot, null, reply, 0x0A);
            }
            case 0x1301:
                return tr31(SimKeyStore.get(AREA_TRANSPORT, u(t, 1)), t.get(4), u(t, 2), u(t, 3), null, null, 0);
            case 0x1501:
                return hmac(t, reply);
            case 0x1502:
                return load(SimKeyStore.AREA_MASTER, u(t, 1), SimKeyStore.AREA_WORK, u(t, 6), t.get(8), u(t, 5) == 1,
                        t.get(9), true);
            case 0x1503: {
                SimKeyStore.Key k;
                if (u(t, 0x10) == 1) {
                    DukptStore.Reg reg = DukptStore.get(u(t, 0x11), u(t, 0x12));
                    k = reg == null ? null : new SimKeyStore.Key(reg.initialKey, reg.initialKey.length == 16 ? 1 : 2);
                } else {
                    k = SimKeyStore.get(SimKeyStore.AREA_MASTER, u(t, 0x12));
                }
                return tr31(k, t.get(0x15), u(t, 0x13), u(t, 0x14), null, reply, 0x16);
            }
            case 0x2404:
                return 0;
            case 0x1F01:
            case 0x2401:
                SimKeyStore.put(AREA_KBPK, u(t, 3), t.get(4), u(t, 1) == 3 ? 4 : SimKeyStore.algForLength(t.get(4).length));
                return 0;
            case 0x1F03:
            case 0x2403: {
                int code = usageCode(Tr31.usage(t.get(0x20)));
                if (code < 0) {
                    return -1;
                }
                tlv(reply, 0x21, new byte[]{(byte) code});
                return 0;
            }
            case 0x1F02:
            case 0x2402: {
                boolean tmk = t.containsKey(0x16) && u(t, 0x16) == 0;
                SimKeyStore.Key k = SimKeyStore.get(tmk ? SimKeyStore.AREA_MASTER : AREA_KBPK, u(t, 0x10));
                return tr31(k, t.get(0x13), u(t, 0x11), u(t, 0x12), t.get(0x15), reply, 0x14);
            }
            case 0x1E01:
                return usTransportKey(t, reply);
            case 0x1E02: {
                byte[] key = sUsTransportKey == null ? null
                        : SimCipher.crypt(SimCipher.FAMILY_DES, sUsTransportKey, false, false, null, t.get(0x15));
                return injectDukpt(u(t, 0x12), u(t, 0x13) == 2, u(t, 0x10), u(t, 0x11), key, t.get(0x14), null);
            }
            case 0x2201:
                return transportKey(t, reply);
            case 0x2202: {
                SimKeyStore.Key tk = SimKeyStore.get(AREA_TRANSPORT, u(t, 8));
                byte[] key = tk == null ? null : SimCipher.crypt(tk.family(), tk.value, false, u(t, 7) == 1, null, t.get(6));
                return injectDukpt(u(t, 3), u(t, 4) == 2, u(t, 1), u(t, 2), key, t.get(5), reply);
            }
            default:
                return -3;
        }
    }

    /** A key sent encrypted under a key slot: decrypted (ECB, or CBC with iv) and stored (as AES: aes). */
    private static int load(int fromArea, int from, int toArea, int to, byte[] data, boolean cbc, byte[] iv, boolean aes) {
        SimKeyStore.Key k = SimKeyStore.get(fromArea, from);
        if (k == null) {
            return -1;
        }
        byte[] clear = SimCipher.crypt(k.family(), k.value, false, cbc, iv, data);
        if (clear == null) {
            return -2;
        }
        int alg = aes ? (clear.length == 16 ? 4 : clear.length == 24 ? 5 : 6) : SimKeyStore.algForLength(clear.length);
        SimKeyStore.put(toArea, to, clear, alg);
        return 0;
    }

    private static int netsSession(Map<Integer, byte[]> t) {
        SimKeyStore.Key gkm = SimKeyStore.get(SimKeyStore.AREA_MASTER, u(t, 0x0C));
        SimKeyStore.Key base = SimKeyStore.get(SimKeyStore.AREA_MASTER, u(t, 0x0D));
        if (gkm == null || base == null) {
            return -1;
        }
        boolean enc = u(t, 0x12) == 1;
        int cipher = u(t, 0x11);
        byte[] seed = SimCipher.crypt(SimCipher.FAMILY_DES, base.value, enc, false, null, t.get(0x0F));
        byte[] input = t.get(0x10).clone();
        for (int i = 0; i < input.length; i++) {
            input[i] ^= seed[i];
        }
        byte[] key = SimCipher.crypt(SimCipher.FAMILY_DES, gkm.value, enc, cipher == 1, t.get(0x0A), input);
        if (cipher == 2) {
            for (int i = 0; i < key.length; i++) {
                key[i] ^= input[i];
            }
        }
        SimKeyStore.put(SimKeyStore.AREA_WORK, u(t, 0x0E), key, SimKeyStore.algForLength(key.length));
        return 0;
    }

    private static int dukptUnderKey(Map<Integer, byte[]> t) {
        byte[] f = t.get(1);
        byte[] b = t.get(4);
        SimKeyStore.Key k = SimKeyStore.get(f[2] == 1 ? SimKeyStore.AREA_WORK : SimKeyStore.AREA_MASTER, u(t, 2));
        if (k == null) {
            return -1;
        }
        int family = SimKeyStore.familyOf(f[3]);
        byte[] data = Arrays.copyOfRange(b, 4, 4 + b[3]);
        byte[] key = SimCipher.crypt(family, k.value, (f[0] & 0x80) == 0, (f[0] & 0x40) != 0, t.get(3), data);
        byte[] ksn = Arrays.copyOfRange(b, 5 + b[3], 5 + b[3] + b[4 + b[3]]);
        return key == null ? -2 : DukptStore.injectTdes(b[1], b[2], b[0] == 0, key, ksn);
    }

    /**
     * Checks and unwraps a TR-31 block under k and stores its key by usage at (group, index);
     * replies its KCV under kcvTag (0: no reply).
     */
    private static int tr31(SimKeyStore.Key k, byte[] block, int group, int index, byte[] ksn, ByteArrayOutputStream reply,
                            int kcvTag) {
        if (k == null || block == null) {
            return -1;
        }
        Tr31.Block b = Tr31.unwrap(k.value, block);
        if (b == null) {
            return -1;
        }
        int family = b.algorithm == 'A' ? SimCipher.FAMILY_AES : SimCipher.FAMILY_DES;
        int alg = family == SimCipher.FAMILY_AES ? (b.key.length == 16 ? 4 : b.key.length == 24 ? 5 : 6)
                : SimKeyStore.algForLength(b.key.length);
        char u = b.usage.charAt(0);
        if (b.usage.equals("K0")) {
            SimKeyStore.put(SimKeyStore.AREA_MASTER, index, b.key, alg);
        } else if (b.usage.equals("K1")) {
            SimKeyStore.put(AREA_KBPK, index, b.key, alg);
        } else if (b.usage.equals("B0") || b.usage.equals("B1")) {
            byte[] s = ksn != null ? ksn : b.ksn;
            int r = family == SimCipher.FAMILY_AES
                    ? DukptStore.injectAes(group, index, b.usage.equals("B0"), alg - 2, b.key, s)
                    : DukptStore.injectTdes(group, index, b.usage.equals("B0"), b.key, s);
            if (r != 0) {
                return r;
            }
        } else if (u == 'D' || u == 'P' || u == 'M' || u == 'C') {
            SimKeyStore.put(SimKeyStore.AREA_WORK, index, b.key, alg);
        } else {
            return -1;
        }
        if (kcvTag != 0) {
            tlv(reply, kcvTag, SimCipher.checkValue(family, b.key));
        }
        return 0;
    }

    /** The driver's usage codes of TR-31 usages (TMK, IPEK, CVK, TDK, KBPK, MAC1..6, CMAC, HMAC, TPK, BDK). */
    private static int usageCode(String usage) {
        String[] codes = {"K0", "B1", "C0", "D0", "K1", "M0", "M1", "M2", "M3", "M4", "M5", "M8", "M6", "M7", "P0", "B0"};
        return Arrays.asList(codes).indexOf(usage);
    }

    private static int hmac(Map<Integer, byte[]> t, ByteArrayOutputStream reply) {
        SimKeyStore.Key k = SimKeyStore.get(SimKeyStore.AREA_MASTER, u(t, 1));
        if (k == null) {
            return -1;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(k.value, "HmacSHA256"));
            tlv(reply, 0x04, mac.doFinal(t.get(3)));
            return 0;
        } catch (Exception e) {
            return -2;
        }
    }

    private static int usTransportKey(Map<Integer, byte[]> t, ByteArrayOutputStream reply) {
        try {
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(t.get(1)));
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, pk);
            tlv(reply, 0x02, c.doFinal(key));
            tlv(reply, 0x03, Arrays.copyOf(SimCipher.checkValue(SimCipher.FAMILY_DES, key), 3));
            synchronized (PadCommands.class) {
                sUsTransportKey = key;
            }
            return 0;
        } catch (Exception e) {
            return -2;
        }
    }

    private static int transportKey(Map<Integer, byte[]> t, ByteArrayOutputStream reply) {
        int type = u(t, 3);
        int[] lens = {16, 24, 16, 24, 32};
        byte[] key = new byte[lens[type]];
        RANDOM.nextBytes(key);
        int alg = type < 2 ? SimKeyStore.algForLength(key.length) : 2 + type;
        try {
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, t.get(1)), BigInteger.valueOf(65537)));
            Cipher c = Cipher.getInstance(u(t, 6) == 1 ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, pk);
            tlv(reply, 0x04, c.doFinal(key));
        } catch (Exception e) {
            return -2;
        }
        SimKeyStore.put(AREA_TRANSPORT, u(t, 2), key, alg);
        int family = SimKeyStore.familyOf(alg);
        tlv(reply, 0x05, SimCipher.checkValue(family, key));
        return 0;
    }

    /** A clear DUKPT key into a register: keyType 0/1 TDES DUKPT, 2..4 AES DUKPT; KCV under tag 09. */
    private static int injectDukpt(int keyType, boolean bdk, int group, int index, byte[] key, byte[] ksn,
                                   ByteArrayOutputStream reply) {
        if (key == null || ksn == null) {
            return -1;
        }
        int r = keyType < 2 ? DukptStore.injectTdes(group, index, bdk, key, ksn)
                : DukptStore.injectAes(group, index, bdk, keyType, key, ksn);
        if (r == 0 && reply != null) {
            int family = keyType < 2 ? SimCipher.FAMILY_DES : SimCipher.FAMILY_AES;
            tlv(reply, 0x09, SimCipher.checkValue(family, key));
        }
        return r;
    }

    private static int u(Map<Integer, byte[]> t, int tag) {
        byte[] v = t.get(tag);
        int r = 0;
        for (byte b : v) {
            r = r << 8 | (b & 0xFF);
        }
        return r;
    }

    private static Map<Integer, byte[]> parse(byte[] in, int len) {
        Map<Integer, byte[]> t = new HashMap<>();
        if (len > 0 && (in == null || len > in.length)) {
            return null;
        }
        int p = 0;
        while (p + 3 <= len) {
            int l = (in[p + 1] & 0xFF) << 8 | (in[p + 2] & 0xFF);
            if (p + 3 + l > len) {
                return null;
            }
            t.put(in[p] & 0xFF, Arrays.copyOfRange(in, p + 3, p + 3 + l));
            p += 3 + l;
        }
        return t;
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] v) {
        out.write(tag);
        out.write(v.length >> 8);
        out.write(v.length);
        out.write(v, 0, v.length);
    }
}
