/*
 * Part of the simulated external PIN pad (a device): TDES DUKPT as ANSI X9.24-1 describes it.
 * An initial key (IPEK) from a base key (BDK) and the KSN, the current transaction key from the
 * IPEK and the KSN's 21-bit counter, and the PIN, MAC and data variants of that key.
 */
package com.obmelio.ddiinterface.sim;

import java.util.Arrays;

public final class SimDukpt {
    private static final byte[] C0_MASK = hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    private static final byte[] MAC_VARIANT = hex("000000000000FF00000000000000FF00");
    private static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");

    private SimDukpt() {
    }

    /** The IPEK of a 16-byte BDK for a 10-byte KSN. */
    public static byte[] ipek(byte[] bdk, byte[] ksn) {
        byte[] base = Arrays.copyOf(ksn, 8);
        base[7] &= (byte) 0xE0;
        byte[] left = SimCipher.crypt(SimCipher.FAMILY_DES, bdk, true, false, null, base);
        byte[] right = SimCipher.crypt(SimCipher.FAMILY_DES, xor(bdk, C0_MASK), true, false, null, base);
        if (left == null || right == null) {
            return null;
        }
        return concat(left, right);
    }

    /** The current transaction key for the KSN's counter. */
    public static byte[] currentKey(byte[] ipek, byte[] ksn) {
        byte[] reg = Arrays.copyOfRange(ksn, 2, 10);
        int counter = ((reg[5] & 0x1F) << 16) | ((reg[6] & 0xFF) << 8) | (reg[7] & 0xFF);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        byte[] key = ipek.clone();
        for (int bit = 0x100000; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversible(key, reg);
            }
        }
        return key;
    }

    public static byte[] pinKey(byte[] key) {
        return xor(key, PIN_VARIANT);
    }

    public static byte[] macKey(byte[] key) {
        return xor(key, MAC_VARIANT);
    }

    /** The data-encryption key: the variant, enciphered under itself half by half. */
    public static byte[] dataKey(byte[] key) {
        byte[] v = xor(key, DATA_VARIANT);
        return SimCipher.crypt(SimCipher.FAMILY_DES, v, true, false, null, v);
    }

    /** The KSN with its counter one up. */
    public static byte[] nextKsn(byte[] ksn) {
        byte[] k = ksn.clone();
        int counter = (((k[7] & 0x1F) << 16) | ((k[8] & 0xFF) << 8) | (k[9] & 0xFF)) + 1;
        k[7] = (byte) ((k[7] & 0xE0) | ((counter >> 16) & 0x1F));
        k[8] = (byte) (counter >> 8);
        k[9] = (byte) counter;
        return k;
    }

    private static byte[] nonReversible(byte[] key, byte[] data) {
        byte[] right = half(key, data);
        byte[] left = half(xor(key, C0_MASK), data);
        return concat(left, right);
    }

    private static byte[] half(byte[] key, byte[] data) {
        byte[] kl = Arrays.copyOf(key, 8);
        byte[] kr = Arrays.copyOfRange(key, 8, 16);
        byte[] m = SimCipher.crypt(SimCipher.FAMILY_DES, kl, true, false, null, xor(data, kr));
        return xor(m, kr);
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return r;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
