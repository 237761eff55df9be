/*
 * Part of the stand-in for the terminal's driver (a device): the simulated terminal's DUKPT
 * registers, by group and index. A register keeps its initial key (IPEK, or the AES initial key)
 * and its current KSN; every key it hands out is derived from these on demand.
 *  - TDES DUKPT (ANSI X9.24-1): 10-byte KSN, 21-bit counter; IPEK from a BDK; the current key by
 *    the non-reversible key generation over the counter's bits; PIN, MAC request/response and data
 *    request/response variants (the data keys passed through the one-way function).
 *  - AES DUKPT (ANSI X9.24-3): 12-byte KSN (8-byte initial key ID, 32-bit counter); initial key
 *    from a BDK; derivation keys over the counter's bits; working keys of the type asked for
 *    (2TDEA, 3TDEA, AES-128/192/256) and the usage asked for.
 * The counter only moves when the terminal is told to (add), skipping counters with more one bits
 * than the standard allows. State lives in memory. The simulated external PIN pad keeps its TDES
 * DUKPT slots as registers of this kind (its own, not in this store).
 */
package com.obmelio.ddiinterface.sim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class DukptStore {
    /** AES DUKPT key usages (X9.24-3). */
    public static final int AES_PIN = 0x1000;
    public static final int AES_MAC_GEN = 0x2000;
    public static final int AES_MAC_VERIFY = 0x2001;
    public static final int AES_MAC_BOTH = 0x2002;
    public static final int AES_DATA_ENC = 0x3000;
    public static final int AES_DATA_DEC = 0x3001;
    public static final int AES_DATA_BOTH = 0x3002;
    private static final int AES_DERIVE = 0x8000;
    private static final int AES_DERIVE_INITIAL = 0x8001;

    /** TDES DUKPT variants: the byte of each half that is XORed with FF. */
    public static final int TDES_PIN = 7;
    public static final int TDES_MAC_REQUEST = 6;
    public static final int TDES_MAC_RESPONSE = 4;
    public static final int TDES_DATA_REQUEST = 5;
    public static final int TDES_DATA_RESPONSE = 3;

    /** One DUKPT register. keyType: the AES DUKPT working key type (0 2TDEA .. 4 AES-256). */
    public static final class Reg {
        public final boolean aes;
        public final int keyType;
        final byte[] initialKey;
        final byte[] ksn;

        Reg(boolean aes, int keyType, byte[] initialKey, byte[] ksn) {
            this.aes = aes;
            this.keyType = keyType;
            this.initialKey = initialKey.clone();
            this.ksn = ksn.clone();
        }

        public synchronized byte[] ksn() {
            return ksn.clone();
        }
    }

    private static final Map<Integer, Reg> REGS = new HashMap<>();

    private DukptStore() {
    }

    public static synchronized Reg get(int group, int index) {
        return REGS.get(group << 8 | (index & 0xFF));
    }

    public static synchronized boolean delete(int group, int index) {
        return REGS.remove(group << 8 | (index & 0xFF)) != null;
    }

    public static synchronized void clear() {
        REGS.clear();
    }

    /** TDES DUKPT: a 16-byte BDK (bdk) or IPEK with a 10-byte KSN. @return 0, or -2 for bad data */
    public static synchronized int injectTdes(int group, int index, boolean bdk, byte[] key, byte[] ksn) {
        if (key == null || key.length != 16 || ksn == null || ksn.length != 10) {
            return -2;
        }
        byte[] ipek = bdk ? tdesIpek(key, ksn) : key;
        REGS.put(group << 8 | (index & 0xFF), new Reg(false, 0, ipek, ksn));
        return 0;
    }

    /**
     * AES DUKPT: an AES BDK or initial key (16/24/32 bytes) with a 12-byte KSN; keyType the
     * working key type. @return 0, or -2 for bad data
     */
    public static synchronized int injectAes(int group, int index, boolean bdk, int keyType, byte[] key, byte[] ksn) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32) || ksn == null
                || ksn.length != 12 || keyType < 0 || keyType > 4) {
            return -2;
        }
        byte[] initial = key;
        if (bdk) {
            initial = aesDerive(key, aesData(AES_DERIVE_INITIAL, aesTypeOf(key), Arrays.copyOf(ksn, 8), 0, true));
        }
        REGS.put(group << 8 | (index & 0xFF), new Reg(true, keyType, initial, ksn));
        return 0;
    }

    /** Moves the counter on by count valid steps. @return 0, -1 no register, -3 the counter is spent */
    public static int add(Reg reg, int count) {
        synchronized (reg) {
            long c = counter(reg);
            long max = reg.aes ? 0xFFFFFFFFL : 0x1FFFFFL;
            int maxOnes = reg.aes ? 16 : 10;
            for (int i = 0; i < count; i++) {
                do {
                    c++;
                } while (c <= max && Long.bitCount(c) > maxOnes);
                if (c > max) {
                    return -3;
                }
            }
            if (reg.aes) {
                for (int i = 0; i < 4; i++) {
                    reg.ksn[11 - i] = (byte) (c >> (8 * i));
                }
            } else {
                reg.ksn[7] = (byte) ((reg.ksn[7] & 0xE0) | (c >> 16));
                reg.ksn[8] = (byte) (c >> 8);
                reg.ksn[9] = (byte) c;
            }
            return 0;
        }
    }

    /** The TDES key of the current KSN with a variant (TDES_*). */
    public static byte[] tdesKey(Reg reg, int variant) {
        byte[] ksn = reg.ksn();
        long counter = ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
        byte[] r = Arrays.copyOfRange(ksn, 2, 10);
        r[5] &= (byte) 0xE0;
        r[6] = 0;
        r[7] = 0;
        byte[] key = reg.initialKey.clone();
        for (long bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                r[5] |= (byte) (bit >> 16);
                r[6] |= (byte) (bit >> 8);
                r[7] |= (byte) bit;
                key = nrkgp(key, r);
            }
        }
        key[variant] ^= (byte) 0xFF;
        key[variant + 8] ^= (byte) 0xFF;
        if (variant == TDES_DATA_REQUEST || variant == TDES_DATA_RESPONSE) {
            byte[] l = SimCipher.crypt(SimCipher.FAMILY_DES, key, true, false, null, Arrays.copyOf(key, 8));
            byte[] rr = SimCipher.crypt(SimCipher.FAMILY_DES, key, true, false, null, Arrays.copyOfRange(key, 8, 16));
            key = SimCipher.concat(l, rr);
        }
        return key;
    }

    /** The AES DUKPT working key of the current KSN for a usage (AES_*), of the given type. */
    public static byte[] aesKey(Reg reg, int usage, int keyType) {
        byte[] ksn = reg.ksn();
        long counter = counterOf(ksn);
        byte[] id = Arrays.copyOf(ksn, 8);
        int derivType = aesTypeOf(reg.initialKey);
        byte[] key = reg.initialKey.clone();
        long working = 0;
        for (long bit = 0x80000000L; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                working |= bit;
                key = aesDerive(key, aesData(AES_DERIVE, derivType, id, working, false));
            }
        }
        return aesDerive(key, aesData(usage, keyType, id, counter, false));
    }

    /** The cipher family of an AES DUKPT working key type. */
    public static int familyOf(int keyType) {
        return keyType <= 1 ? SimCipher.FAMILY_DES : SimCipher.FAMILY_AES;
    }

    private static long counter(Reg reg) {
        return reg.aes ? counterOf(reg.ksn) : ((reg.ksn[7] & 0x1F) << 16) | ((reg.ksn[8] & 0xFF) << 8) | (reg.ksn[9] & 0xFF);
    }

    private static long counterOf(byte[] ksn) {
        long c = 0;
        for (int i = 8; i < 12; i++) {
            c = c << 8 | (ksn[i] & 0xFF);
        }
        return c;
    }

    /** The IPEK: the BDK (and the BDK ^ C0C0C0C0..) over the KSN's left 8 bytes, counter cleared. */
    static byte[] tdesIpek(byte[] bdk, byte[] ksn) {
        byte[] r = Arrays.copyOf(ksn, 8);
        r[7] &= (byte) 0xE0;
        byte[] k2 = bdk.clone();
        for (int i : new int[]{0, 1, 2, 3, 8, 9, 10, 11}) {
            k2[i] ^= (byte) 0xC0;
        }
        return SimCipher.concat(SimCipher.crypt(SimCipher.FAMILY_DES, bdk, true, false, null, r),
                SimCipher.crypt(SimCipher.FAMILY_DES, k2, true, false, null, r));
    }

    /** Non-reversible key generation: a new 16-byte key from key and the 8-byte KSN register. */
    private static byte[] nrkgp(byte[] key, byte[] reg) {
        byte[] right = half(key, reg);
        byte[] k2 = key.clone();
        for (int i : new int[]{0, 1, 2, 3, 8, 9, 10, 11}) {
            k2[i] ^= (byte) 0xC0;
        }
        return SimCipher.concat(half(k2, reg), right);
    }

    private static byte[] half(byte[] key, byte[] reg) {
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        byte[] c = new byte[8];
        for (int i = 0; i < 8; i++) {
            c[i] = (byte) (reg[i] ^ kr[i]);
        }
        c = SimCipher.crypt(SimCipher.FAMILY_DES, Arrays.copyOf(key, 8), true, false, null, c);
        for (int i = 0; i < 8; i++) {
            c[i] ^= kr[i];
        }
        return c;
    }

    private static int aesTypeOf(byte[] key) {
        return key.length == 16 ? 2 : (key.length == 24 ? 3 : 4);
    }

    private static int bits(int keyType) {
        return keyType == 0 || keyType == 2 ? 128 : (keyType == 1 || keyType == 3 ? 192 : 256);
    }

    private static byte[] aesData(int usage, int keyType, byte[] id, long counter, boolean initial) {
        byte[] d = new byte[16];
        d[0] = 1;
        d[1] = 1;
        d[2] = (byte) (usage >> 8);
        d[3] = (byte) usage;
        d[5] = (byte) keyType;
        d[6] = (byte) (bits(keyType) >> 8);
        d[7] = (byte) bits(keyType);
        if (initial) {
            System.arraycopy(id, 0, d, 8, 8);
        } else {
            System.arraycopy(id, 4, d, 8, 4);
            for (int i = 0; i < 4; i++) {
                d[15 - i] = (byte) (counter >> (8 * i));
            }
        }
        return d;
    }

    /** Key derivation: AES-ECB of the derivation data, one block per 128 bits of the key made. */
    private static byte[] aesDerive(byte[] key, byte[] data) {
        int len = bits(data[5]) / 8;
        byte[] out = new byte[0];
        for (int i = 1; out.length < len; i++) {
            data[1] = (byte) i;
            out = SimCipher.concat(out, SimCipher.crypt(SimCipher.FAMILY_AES, key, true, false, null, data));
        }
        return Arrays.copyOf(out, len);
    }

}
