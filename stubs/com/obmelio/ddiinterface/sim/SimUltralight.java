/*
 * Part of the stand-in for the terminal's driver (a device): a simulated MIFARE Ultralight family
 * tag (plain Ultralight, Ultralight C, Ultralight EV1 or NTAG216; type A, SAK 00, tapped with
 * Ddi.tapCard). It keeps its pages, counters, password/key and authentication state, and answers
 * the tag's raw commands in transceive (null = NAK / no answer): GET_VERSION 60, READ 30,
 * FAST_READ 3A, WRITE A2, COMPATIBILITY_WRITE A0 (one frame with its 16 bytes), READ_CNT 39,
 * INCR_CNT A5, PWD_AUTH 1B, READ_SIG 3C, CHECK_TEARING_EVENT 3E, VCSL 4B and the Ultralight C 3DES
 * AUTHENTICATE 1A/AF.
 * Host-facing (tests and the host play the card's owner): new SimUltralight(kind, uid7),
 * setPassword(pwd, pack, auth0), setKey(key16, auth0), page(n).
 */
package com.obmelio.ddiinterface.sim;

import java.security.SecureRandom;
import java.util.Arrays;

public class SimUltralight extends SimMemoryCard {

    public enum Kind { ULTRALIGHT, ULTRALIGHT_C, ULTRALIGHT_EV1, NTAG216 }

    private static final byte[] ACK = {0x0A};

    private final Kind kind;
    private final byte[][] pages;
    private final int[] counters = new int[3];
    private final byte[] signature;
    private boolean authenticated;
    private boolean nfcCounted;
    private byte[] rndB;
    private byte[] lastIv;

    public SimUltralight(Kind kind, byte[] uid7) {
        this.kind = kind;
        rfKind = RF_TYPE_A;
        uid = uid7.clone();
        atqa = new byte[]{0x00, 0x44};
        int n = kind == Kind.ULTRALIGHT ? 16 : kind == Kind.ULTRALIGHT_C ? 48 : kind == Kind.ULTRALIGHT_EV1 ? 20 : 231;
        pages = new byte[n][4];
        pages[0] = new byte[]{uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2])};
        pages[1] = new byte[]{uid[3], uid[4], uid[5], uid[6]};
        pages[2] = new byte[]{(byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]), 0x48, 0, 0};
        if (kind == Kind.ULTRALIGHT_EV1 || kind == Kind.NTAG216) {
            int cfg = configPage();
            pages[cfg] = new byte[]{0x04, 0, 0, (byte) 0xFF};       // AUTH0 FF: nothing protected
            // The NFC counter is switched on for a new NTAG216 here; on a real NTAG216 the ACCESS
            // byte ships as 00, so the counter stays off until the owner sets this bit. Tests that
            // expect READ_CNT 02 to be stuck at zero on a fresh tag will see it count instead.
            pages[cfg + 1] = new byte[]{kind == Kind.NTAG216 ? (byte) 0x10 : 0, 5, 0, 0}; // NFC counter on
            pages[cfg + 2] = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        } else if (kind == Kind.ULTRALIGHT_C) {
            pages[0x2A][0] = 0x30;                                     // AUTH0 past the user pages
            setKey(new byte[16], 0x30);
        }
        signature = SimSignature.sign(uid);
    }

    public Kind kind() {
        return kind;
    }

    public byte[] page(int n) {
        return pages[n].clone();
    }

    /** EV1 / NTAG: password, PACK and the first protected page (writes need PWD_AUTH). */
    public void setPassword(byte[] pwd, byte[] pack, int auth0) {
        int cfg = configPage();
        pages[cfg][3] = (byte) auth0;
        pages[cfg + 2] = pwd.clone();
        pages[cfg + 3] = new byte[]{pack[0], pack[1], 0, 0};
    }

    /** Ultralight C: the 16-byte 3DES key (pages 2C..2F) and the first protected page. */
    public void setKey(byte[] key, int auth0) {
        for (int i = 0; i < 4; i++) {
            pages[0x2C + i] = Arrays.copyOfRange(key, i * 4, i * 4 + 4);
        }
        pages[0x2A][0] = (byte) auth0;
    }

    /** Power lost: authentication and the once-per-power-up NFC counter start over. */
    @Override
    public void powerOff() {
        authenticated = false;
        nfcCounted = false;
        rndB = null;
    }

    private int configPage() {
        return kind == Kind.NTAG216 ? 0xE3 : 0x10;
    }

    private boolean hasPwd() {
        return kind == Kind.ULTRALIGHT_EV1 || kind == Kind.NTAG216;
    }

    private int auth0() {
        if (hasPwd()) {
            return pages[configPage()][3] & 0xFF;
        }
        return kind == Kind.ULTRALIGHT_C ? pages[0x2A][0] & 0xFF : 0xFF;
    }

    private boolean readProtected(int page) {
        boolean prot = hasPwd() ? (pages[configPage() + 1][0] & 0x80) != 0 : kind == Kind.ULTRALIGHT_C && (pages[0x2B][0] & 1) == 0;
        if (kind == Kind.ULTRALIGHT_C && page >= 0x2C) {
            return true;                      // the key is never readable
        }
        if (hasPwd() && page >= configPage() + 2) {
            return true;                      // PWD and PACK read as zeros: refuse instead
        }
        return prot && page >= auth0() && !authenticated;
    }

    private byte[] read4(int start) {
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
            int p = (start + i) % pages.length;
            if (!readProtected(p)) {
                System.arraycopy(pages[p], 0, out, i * 4, 4);
            }
        }
        return out;
    }

    private void countRead() {
        if (kind == Kind.NTAG216 && !nfcCounted && (pages[configPage() + 1][0] & 0x10) != 0) {
            nfcCounted = true;
            counters[2] = (counters[2] + 1) & 0xFFFFFF;
        }
    }

    private byte[] write(int page, byte[] d) {
        if (page < 2 || page >= pages.length || (page >= auth0() && !authenticated)) {
            return null;
        }
        if (page == 2) {
            pages[2][2] |= d[2];
            pages[2][3] |= d[3];
        } else if (page == 3) {
            for (int i = 0; i < 4; i++) {
                pages[3][i] |= d[i];
            }
        } else {
            pages[page] = Arrays.copyOf(d, 4);
        }
        return ACK;
    }

    /** One raw command of the tag; its answer, ACK 0A, or null for a NAK. */
    public byte[] transceive(byte[] cmd) {
        if (cmd == null || cmd.length == 0) {
            return null;
        }
        int c = cmd[0] & 0xFF;
        boolean ev = hasPwd();
        try {
            switch (c) {
                case 0x60:
                    if (!ev) {
                        return null;
                    }
                    return kind == Kind.NTAG216 ? new byte[]{0, 4, 4, 2, 1, 0, 0x13, 3} : new byte[]{0, 4, 3, 1, 1, 0, 0x0B, 3};
                case 0x30: {
                    int p = cmd[1] & 0xFF;
                    if (p >= pages.length) {
                        return null;
                    }
                    countRead();
                    return read4(p);
                }
                case 0x3A: {
                    int s = cmd[1] & 0xFF;
                    int e = cmd[2] & 0xFF;
                    if (!ev || e < s || e >= pages.length) {
                        return null;
                    }
                    countRead();
                    byte[] out = new byte[(e - s + 1) * 4];
                    for (int p = s; p <= e; p++) {
                        if (readProtected(p)) {
                            return null;
                        }
                        System.arraycopy(pages[p], 0, out, (p - s) * 4, 4);
                    }
                    return out;
                }
                case 0xA2:
                    return write(cmd[1] & 0xFF, Arrays.copyOfRange(cmd, 2, 6));
                case 0xA0:
                    return write(cmd[1] & 0xFF, Arrays.copyOfRange(cmd, 2, 6));
                case 0x39: {
                    int n = cmd[1] & 0xFF;
                    if (!ev || n > 2 || (kind == Kind.NTAG216 && n != 2)) {
                        return null;
                    }
                    int v = counters[n];
                    return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16)};
                }
                case 0xA5: {
                    int n = cmd[1] & 0xFF;
                    if (kind != Kind.ULTRALIGHT_EV1 || n > 2) {
                        return null;
                    }
                    long v = (cmd[2] & 0xFF) | (cmd[3] & 0xFF) << 8 | (cmd[4] & 0xFF) << 16;
                    if (counters[n] + v > 0xFFFFFF) {
                        return null;
                    }
                    counters[n] += (int) v;
                    return ACK;
                }
                case 0x1B: {
                    int cfg = configPage();
                    if (!ev || !Arrays.equals(Arrays.copyOfRange(cmd, 1, 5), pages[cfg + 2])) {
                        authenticated = false;
                        return null;
                    }
                    authenticated = true;
                    return Arrays.copyOf(pages[cfg + 3], 2);
                }
                case 0x3C:
                    return ev ? signature.clone() : null;
                case 0x3E:
                    // The answer is always BD, meaning no tearing event, for any counter 0..2.
                    // INCR_CNT here cannot be torn, so a real EV1's other answer after an
                    // interrupted increment never occurs.
                    return kind == Kind.ULTRALIGHT_EV1 && (cmd[1] & 0xFF) <= 2 ? new byte[]{(byte) 0xBD} : null;
                case 0x4B:
                    return kind == Kind.ULTRALIGHT_EV1 ? new byte[]{0x00} : null;
                case 0x1A:
                    return authStep1();
                case 0xAF:
                    return authStep2(Arrays.copyOfRange(cmd, 1, 17));
                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private byte[] key() {
        byte[] k = new byte[16];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(pages[0x2C + i], 0, k, i * 4, 4);
        }
        return k;
    }

    private byte[] authStep1() {
        if (kind != Kind.ULTRALIGHT_C) {
            return null;
        }
        authenticated = false;
        rndB = new byte[8];
        new SecureRandom().nextBytes(rndB);
        byte[] ek = des(true, key(), new byte[8], rndB);
        lastIv = ek;
        byte[] out = new byte[9];
        out[0] = (byte) 0xAF;
        System.arraycopy(ek, 0, out, 1, 8);
        return out;
    }

    private byte[] authStep2(byte[] ekAB) {
        if (rndB == null) {
            return null;
        }
        byte[] ab = des(false, key(), lastIv, ekAB);
        byte[] rotB = new byte[8];
        System.arraycopy(rndB, 1, rotB, 0, 7);
        rotB[7] = rndB[0];
        rndB = null;
        if (!Arrays.equals(Arrays.copyOfRange(ab, 8, 16), rotB)) {
            return null;
        }
        byte[] rotA = new byte[8];
        System.arraycopy(ab, 1, rotA, 0, 7);
        rotA[7] = ab[0];
        authenticated = true;
        byte[] out = new byte[9];
        System.arraycopy(des(true, key(), Arrays.copyOfRange(ekAB, 8, 16), rotA), 0, out, 1, 8);
        return out;
    }

    /** The reader's side of the Ultralight C 3DES authentication with the 16-byte key. */
    public static boolean authenticate(SimUltralight card, byte[] key) {
        byte[] r = card.transceive(new byte[]{0x1A, 0x00});
        if (r == null || r.length != 9 || r[0] != (byte) 0xAF) {
            return false;
        }
        byte[] ekB = Arrays.copyOfRange(r, 1, 9);
        byte[] rndB = des(false, key, new byte[8], ekB);
        byte[] rndA = new byte[8];
        new SecureRandom().nextBytes(rndA);
        byte[] ab = Arrays.copyOf(rndA, 16);
        System.arraycopy(rndB, 1, ab, 8, 7);
        ab[15] = rndB[0];
        byte[] ekAB = des(true, key, ekB, ab);
        byte[] cmd = new byte[17];
        cmd[0] = (byte) 0xAF;
        System.arraycopy(ekAB, 0, cmd, 1, 16);
        byte[] r2 = card.transceive(cmd);
        if (r2 == null || r2.length != 9 || r2[0] != 0x00) {
            return false;
        }
        byte[] rotA = des(false, key, Arrays.copyOfRange(ekAB, 8, 16), Arrays.copyOfRange(r2, 1, 9));
        return rotA[7] == rndA[0] && Arrays.equals(Arrays.copyOf(rotA, 7), Arrays.copyOfRange(rndA, 1, 8));
    }

    /** 2-key 3DES CBC, as the Ultralight C authenticates. */
    private static byte[] des(boolean encrypt, byte[] key16, byte[] iv, byte[] data) {
        return SimCipher.crypt(SimCipher.FAMILY_DES, key16, encrypt, true, iv, data);
    }
}
