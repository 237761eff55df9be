/*
 * Part of the stand-in for the terminal's driver (a device): the simulated terminal's key store.
 * Key slots by area (0 master keys, 1 work keys, 2 terminal protection keys, 3 authorisation
 * keys) and index, each holding the clear key bytes and the algorithm code the driver was given
 * (0 DES, 1 3DES-16, 2 3DES-24, 3 SM4, 4/5/6 AES-128/192/256). State lives in memory.
 */
package com.obmelio.ddiinterface.sim;

import java.util.HashMap;
import java.util.Map;

public final class SimKeyStore {
    public static final int AREA_MASTER = 0;
    public static final int AREA_WORK = 1;
    public static final int AREA_TEK = 2;
    public static final int AREA_AUK = 3;

    /** One key slot. */
    public static final class Key {
        public final byte[] value;
        public final int alg;

        Key(byte[] value, int alg) {
            this.value = value.clone();
            this.alg = alg;
        }

        /** DES, SM4 or AES, from the algorithm code. */
        public int family() {
            return familyOf(alg);
        }
    }

    private static final Map<Long, Key> SLOTS = new HashMap<>();

    private SimKeyStore() {
    }

    private static long slot(int area, int index) {
        return ((long) area << 32) | (index & 0xFFFFFFFFL);
    }

    /** DES, SM4 or AES, from an algorithm code. */
    public static int familyOf(int alg) {
        if (alg == 3) {
            return SimCipher.FAMILY_SM4;
        }
        if (alg >= 4 && alg <= 6) {
            return SimCipher.FAMILY_AES;
        }
        return SimCipher.FAMILY_DES;
    }

    /** The algorithm code a clear key of this length gets when the caller names none (DES family). */
    public static int algForLength(int len) {
        return len == 8 ? 0 : (len == 16 ? 1 : 2);
    }

    public static synchronized void put(int area, int index, byte[] value, int alg) {
        SLOTS.put(slot(area, index), new Key(value, alg));
    }

    public static synchronized Key get(int area, int index) {
        return SLOTS.get(slot(area, index));
    }

    public static synchronized boolean remove(int area, int index) {
        return SLOTS.remove(slot(area, index)) != null;
    }

    public static synchronized void clear() {
        SLOTS.clear();
    }
}
