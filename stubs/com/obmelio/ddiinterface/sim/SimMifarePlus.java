/*
 * Part of the stand-in for the terminal's driver (a device): a simulated MIFARE Plus (2K, 32
 * sectors of 4 blocks; type A, SAK 20 with an ATS, tapped with Ddi.tapCard) with its security
 * level (0 personalisation, 1, 3), AES sector keys at 0x4000 + 2*sector (+1 for key B), blocks,
 * value blocks (the MIFARE value format), the transfer buffer and the authenticated sector.
 * Authentication is a real AES-128 challenge: authChallenge gives E(K, RndB); authAnswer takes
 * E(K, RndA || RndB rotated) and gives E(K, RndA rotated) or null.
 * Results: 0 done, -1 refused (wrong level, not authenticated, bad block or format).
 * Host-facing: new SimMifarePlus(uid7), securityLevel(), block(n).
 */
package com.obmelio.ddiinterface.sim;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimMifarePlus extends SimCard {

    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final byte[][] blocks = new byte[128][16];
    private int level = 0;
    private int authSector = -1;
    private int pendingKey = -1;
    private byte[] rndB;
    private Integer transferBuffer;
    private final byte[] signature;

    public SimMifarePlus(byte[] uid7) {
        rfKind = RF_TYPE_A;
        uid = uid7.clone();
        sak = 0x20;
        atqa = new byte[]{0x00, 0x44};
        ats = new byte[]{0x0C, 0x75, 0x77, (byte) 0x80, 0x02, (byte) 0xC1, 0x05, 0x2F, 0x2F, 0x01, (byte) 0xBC, (byte) 0xD6};
        System.arraycopy(uid, 0, blocks[0], 0, 7);
        signature = SimSignature.sign(uid);
    }

    public int securityLevel() {
        return level;
    }

    public byte[] block(int n) {
        return blocks[n].clone();
    }

    @Override
    public void powerOff() {
        authSector = -1;
        pendingKey = -1;
        transferBuffer = null;
    }

    public byte[] version() {
        byte[] v = new byte[28];
        byte[] hw = {0x04, 0x02, 0x01, 0x11, 0x00, 0x16, 0x05};
        byte[] sw = {0x04, 0x02, 0x01, 0x01, 0x00, 0x16, 0x05};
        System.arraycopy(hw, 0, v, 0, 7);
        System.arraycopy(sw, 0, v, 7, 7);
        System.arraycopy(uid, 0, v, 14, 7);
        return v;
    }

    public byte[] signature() {
        return signature.clone();
    }

    public int writePerso(int addr, byte[] data) {
        if (level != 0 || data.length != 16) {
            return -1;
        }
        if (addr >= 0x4000) {
            keys.put(addr, data.clone());
        } else if (addr < blocks.length) {
            blocks[addr] = data.clone();
        } else {
            return -1;
        }
        return 0;
    }

    public int commitPerso(int newLevel) {
        if (level != 0 || (newLevel != 1 && newLevel != 3)) {
            return -1;
        }
        level = newLevel;
        return 0;
    }

    /** First step of AES authentication with the key at keyBN; null if there is no such key. */
    public byte[] authChallenge(int keyBN, boolean first) {
        authSector = first ? -1 : authSector;
        byte[] k = keys.get(keyBN);
        if (level != 3 || k == null || (!first && authSector < 0)) {
            return null;
        }
        pendingKey = keyBN;
        rndB = new byte[16];
        new SecureRandom().nextBytes(rndB);
        return aes(true, k, rndB);
    }

    public byte[] authAnswer(byte[] ekAB) {
        if (pendingKey < 0 || ekAB == null || ekAB.length != 32) {
            return null;
        }
        byte[] k = keys.get(pendingKey);
        int sector = (pendingKey - 0x4000) / 2;
        pendingKey = -1;
        byte[] ab = aes(false, k, ekAB);
        if (!Arrays.equals(Arrays.copyOfRange(ab, 16, 32), rotate(rndB))) {
            authSector = -1;
            return null;
        }
        authSector = sector;
        return aes(true, k, rotate(Arrays.copyOf(ab, 16)));
    }

    public int resetAuth() {
        authSector = -1;
        return 0;
    }

    private boolean open(int bn, int n) {
        return level == 3 && n > 0 && bn >= 0 && bn + n <= blocks.length && bn / 4 == authSector && (bn + n - 1) / 4 == authSector;
    }

    public byte[] read(int bn, int n) {
        if (!open(bn, n)) {
            return null;
        }
        byte[] out = new byte[n * 16];
        for (int i = 0; i < n; i++) {
            System.arraycopy(blocks[bn + i], 0, out, i * 16, 16);
        }
        return out;
    }

    public int write(int bn, int n, byte[] data) {
        if (!open(bn, n) || data.length < n * 16 || bn == 0) {
            return -1;
        }
        for (int i = 0; i < n; i++) {
            blocks[bn + i] = Arrays.copyOfRange(data, i * 16, i * 16 + 16);
        }
        return 0;
    }

    public int writeValue(int bn, int value) {
        if (!open(bn, 1) || bn == 0 || bn % 4 == 3) {
            return -1;
        }
        blocks[bn] = SimMifareClassic.valueBlock(value, bn);
        return 0;
    }

    public Integer readValue(int bn) {
        return open(bn, 1) ? SimMifareClassic.amountOf(blocks[bn]) : null;
    }

    /** Adds delta to the block's value into the transfer buffer; transfer writes it back at once. */
    public int add(int bn, long delta, boolean transfer) {
        Integer v = readValue(bn);
        if (v == null) {
            return -1;
        }
        transferBuffer = (int) (v + delta);
        return transfer ? transfer(bn) : 0;
    }

    public int transfer(int bn) {
        if (transferBuffer == null || !open(bn, 1) || bn == 0 || bn % 4 == 3) {
            return -1;
        }
        blocks[bn] = SimMifareClassic.valueBlock(transferBuffer, bn);
        transferBuffer = null;
        return 0;
    }

    public static byte[] rotate(byte[] r) {
        byte[] o = new byte[r.length];
        System.arraycopy(r, 1, o, 0, r.length - 1);
        o[r.length - 1] = r[0];
        return o;
    }

    /** AES-128 ECB (each 16-byte block on its own). */
    public static byte[] aes(boolean encrypt, byte[] key, byte[] data) {
        return SimCipher.crypt(SimCipher.FAMILY_AES, key, encrypt, false, null, data);
    }
}
