/*
 * Part of the stand-in for the terminal's driver (a device): the secure key entry mode of the PIN
 * pad, reached through the pad's command channel (mode 16). Manager passwords (A, B, C) and key
 * components are typed on the secure keyboard (sim.SimPinEntry) and never leave the driver; the
 * components, XORed together, become a master key in the key store. State lives in memory.
 *
 * Commands (data and answers are tag, 2-byte length, value): 1 input mode (tag 01: 0 passwords,
 * 1 key components); 2 whether manager passwords are checked (tag 02: 0 yes, 1 no); 3 status
 * (answers tag 04: 0 no manager passwords set yet, 1 set); 4 number of managers (tag 05); 5 a
 * manager password step (tag 06: verify A, set A first, set A second, then B and C the same); 6
 * key parameters (tag 07 key index, 08 number of components, 09 key type 0 DES / 4 AES); 7 check
 * value (tag 0A: 1..3 takes the typed component A..C and answers its KCV; 0 writes the key made
 * of all components and answers its KCV); 8 leave the mode. Other commands answer -1.
 */
package com.obmelio.ddiinterface.sim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SimSecureKeyEntry {
    private static final int ERR = -1;

    private static boolean sActive;
    private static boolean sKeyMode;
    private static boolean sCheckPassword;
    private static int sManagers = 2;
    private static int sKeyIndex;
    private static int sComponents = 2;
    private static int sKeyType;
    private static final Map<Integer, String> PASSWORDS = new HashMap<>();
    private static final Map<Integer, String> FIRST_ENTRY = new HashMap<>();
    private static final boolean[] VERIFIED = new boolean[3];
    private static final byte[][] COMPONENTS = new byte[3][];

    private SimSecureKeyEntry() {
    }

    /** True while the pad is in secure key entry with key components being typed. */
    public static synchronized boolean isKeyMode() {
        return sActive && sKeyMode;
    }

    /** Back to a terminal with no manager passwords. */
    public static synchronized void reset() {
        leave();
        PASSWORDS.clear();
        sCheckPassword = false;
    }

    private static void leave() {
        sActive = false;
        sKeyMode = false;
        FIRST_ENTRY.clear();
        Arrays.fill(VERIFIED, false);
        Arrays.fill(COMPONENTS, null);
    }

    public static synchronized int deal(int cmd, Map<Integer, byte[]> tlv, int[] outLen, byte[] out) {
        switch (cmd) {
            case 1: {
                byte[] v = tlv.get(0x01);
                if (v == null || v.length != 1) {
                    return ERR;
                }
                sActive = true;
                sKeyMode = v[0] == 1;
                return 0;
            }
            case 2: {
                byte[] v = tlv.get(0x02);
                if (v == null || v.length != 1) {
                    return ERR;
                }
                sCheckPassword = v[0] == 0;
                return 0;
            }
            case 3:
                return answer(0x04, new byte[]{(byte) (PASSWORDS.isEmpty() ? 0 : 1)}, outLen, out);
            case 4: {
                byte[] v = tlv.get(0x05);
                if (v == null || v.length != 1 || v[0] < 1 || v[0] > 3) {
                    return ERR;
                }
                sManagers = v[0];
                return 0;
            }
            case 5:
                return managerPassword(tlv.get(0x06));
            case 6: {
                byte[] idx = tlv.get(0x07);
                byte[] num = tlv.get(0x08);
                byte[] type = tlv.get(0x09);
                if (idx == null || idx.length != 2 || num == null || num.length != 1 || type == null || type.length != 1) {
                    return ERR;
                }
                sKeyIndex = ((idx[0] & 0xFF) << 8) | (idx[1] & 0xFF);
                sComponents = num[0];
                sKeyType = type[0];
                return 0;
            }
            case 7:
                return component(tlv.get(0x0A), outLen, out);
            case 8:
                leave();
                return 0;
            default:
                return ERR;
        }
    }

    private static int managerPassword(byte[] v) {
        String typed = SimPinEntry.pin();
        if (!sActive || sKeyMode || v == null || v.length != 1 || typed == null) {
            return ERR;
        }
        int manager = v[0] / 3;
        int step = v[0] % 3;
        if (manager >= sManagers) {
            return ERR;
        }
        switch (step) {
            case 0:
                VERIFIED[manager] = typed.equals(PASSWORDS.get(manager));
                return VERIFIED[manager] ? 0 : ERR;
            case 1:
                FIRST_ENTRY.put(manager, typed);
                return 0;
            default:
                if (!typed.equals(FIRST_ENTRY.remove(manager))) {
                    return ERR;
                }
                PASSWORDS.put(manager, typed);
                VERIFIED[manager] = true;
                return 0;
        }
    }

    private static int component(byte[] v, int[] outLen, byte[] out) {
        if (!sActive || !sKeyMode || v == null || v.length != 1) {
            return ERR;
        }
        if (sCheckPassword) {
            for (int i = 0; i < sManagers; i++) {
                if (!VERIFIED[i]) {
                    return ERR;
                }
            }
        }
        int family = sKeyType == 4 ? SimCipher.FAMILY_AES : SimCipher.FAMILY_DES;
        byte[] key;
        if (v[0] >= 1 && v[0] <= 3) {
            String typed = SimPinEntry.pin();
            if (v[0] > sComponents || typed == null || typed.length() % 2 != 0) {
                return ERR;
            }
            key = SimCipher.hex(typed);
            COMPONENTS[v[0] - 1] = key;
        } else if (v[0] == 0) {
            key = null;
            for (int i = 0; i < sComponents; i++) {
                if (COMPONENTS[i] == null || (key != null && key.length != COMPONENTS[i].length)) {
                    return ERR;
                }
                key = key == null ? COMPONENTS[i].clone() : SimCipher.xor(key, COMPONENTS[i]);
            }
            int alg = family == SimCipher.FAMILY_AES ? 4 + (key.length - 16) / 8 : SimKeyStore.algForLength(key.length);
            SimKeyStore.put(SimKeyStore.AREA_MASTER, sKeyIndex, key, alg);
        } else {
            return ERR;
        }
        byte[] kcv = SimCipher.checkValue(family, key);
        if (kcv == null) {
            return ERR;
        }
        return answer(0x0A, Arrays.copyOf(kcv, 4), outLen, out);
    }

    private static int answer(int tag, byte[] value, int[] outLen, byte[] out) {
        if (out == null || out.length < 3 + value.length) {
            return ERR;
        }
        out[0] = (byte) tag;
        out[1] = (byte) (value.length >> 8);
        out[2] = (byte) value.length;
        System.arraycopy(value, 0, out, 3, value.length);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = 3 + value.length;
        }
        return 0;
    }
}
