/*
 * Part of the stand-in for the terminal's driver (a device): a simulated MIFARE Classic 1K (a type
 * A memory card, SAK 08, tapped with Ddi.tapCard), 16 sectors of 4 blocks of 16 bytes. Block 0
 * holds the UID, BCC, SAK and ATQA; each sector trailer holds key A, the access bytes and key B
 * (transport keys FF..FF). It keeps which sector is authenticated and with which key; reads,
 * writes and value operations need the sector authenticated. Value blocks use the card's format
 * (value, ~value, value, address, ~address, address, ~address). Results are the driver's codes: 0
 * done, -7 authentication missing or failed, -1 other error.
 * Host-facing: new SimMifareClassic(uid4), setKeys(sector, keyA, keyB), block(n).
 */
package com.obmelio.ddiinterface.sim;

import java.util.Arrays;

public class SimMifareClassic extends SimMemoryCard {

    public static final int AUTH_FAILED = -7;

    private final byte[][] blocks = new byte[64][16];
    private int authSector = -1;

    public SimMifareClassic(byte[] uid4) {
        rfKind = RF_TYPE_A;
        uid = uid4.clone();
        sak = 0x08;
        atqa = new byte[]{0x00, 0x04};
        System.arraycopy(uid, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        blocks[0][5] = 0x08;
        blocks[0][6] = 0x04;
        for (int s = 0; s < 16; s++) {
            byte[] ff = new byte[6];
            Arrays.fill(ff, (byte) 0xFF);
            setKeys(s, ff, ff);
        }
    }

    public void setKeys(int sector, byte[] keyA, byte[] keyB) {
        byte[] t = blocks[sector * 4 + 3];
        System.arraycopy(keyA, 0, t, 0, 6);
        t[6] = (byte) 0xFF;
        t[7] = 0x07;
        t[8] = (byte) 0x80;
        t[9] = 0x69;
        System.arraycopy(keyB, 0, t, 10, 6);
    }

    public byte[] block(int n) {
        return blocks[n].clone();
    }

    /** Power lost: no sector is authenticated. */
    @Override
    public void powerOff() {
        authSector = -1;
    }

    /** mode 0x60 key A, 0x61 key B. */
    public int auth(int mode, int block, byte[] key, byte[] cardUid) {
        authSector = -1;
        if (block < 0 || block >= 64 || key == null || key.length < 6) {
            return -1;
        }
        byte[] t = blocks[(block / 4) * 4 + 3];
        byte[] want = mode == 0x60 ? Arrays.copyOfRange(t, 0, 6) : Arrays.copyOfRange(t, 10, 16);
        if (cardUid == null || !Arrays.equals(Arrays.copyOf(cardUid, 4), uid) || !Arrays.equals(Arrays.copyOf(key, 6), want)) {
            return AUTH_FAILED;
        }
        authSector = block / 4;
        return 0;
    }

    private boolean open(int block) {
        return block >= 0 && block < 64 && block / 4 == authSector;
    }

    public int read(int block, byte[] out) {
        if (!open(block)) {
            return AUTH_FAILED;
        }
        byte[] b = blocks[block].clone();
        if (block % 4 == 3) {
            Arrays.fill(b, 0, 6, (byte) 0);       // key A never reads back
        }
        System.arraycopy(b, 0, out, 0, 16);
        return 0;
    }

    public int write(int block, byte[] data) {
        if (!open(block)) {
            return AUTH_FAILED;
        }
        if (block == 0 || data.length < 16) {
            return -1;
        }
        blocks[block] = Arrays.copyOf(data, 16);
        return 0;
    }

    public int readValue(int block, int[] value) {
        if (!open(block)) {
            return AUTH_FAILED;
        }
        Integer v = value(block);
        if (v == null) {
            return -1;
        }
        value[0] = v;
        return 0;
    }

    public int writeValue(int block, int value) {
        if (!open(block) || block == 0 || block % 4 == 3) {
            return open(block) ? -1 : AUTH_FAILED;
        }
        putValue(block, value, block);
        return 0;
    }

    /** Increment (or decrement by a negative delta) and transfer back to the block. */
    public int add(int block, long delta) {
        if (!open(block)) {
            return AUTH_FAILED;
        }
        Integer v = value(block);
        if (v == null) {
            return -1;
        }
        putValue(block, (int) (v + delta), blocks[block][12]);
        return 0;
    }

    /** Restore the value of src and transfer it to dst. */
    public int backup(int src, int dst) {
        if (!open(src) || !open(dst)) {
            return AUTH_FAILED;
        }
        Integer v = value(src);
        if (v == null || dst == 0 || dst % 4 == 3) {
            return -1;
        }
        putValue(dst, v, blocks[src][12]);
        return 0;
    }

    private Integer value(int block) {
        byte[] b = blocks[block];
        if (b[12] != b[14] || b[13] != b[15] || b[12] != (byte) ~b[13]) {
            return null;
        }
        return amountOf(b);
    }

    private void putValue(int block, int v, int addr) {
        blocks[block] = valueBlock(v, addr);
    }

    /** The amount of a MIFARE value block (value, ~value, value; address bytes not checked), or null. */
    static Integer amountOf(byte[] b) {
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return null;
            }
        }
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** A MIFARE value block: the value, its inverse, the value again, then addr ~addr addr ~addr. */
    static byte[] valueBlock(int v, int addr) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (v >> (8 * i));
            b[i + 4] = (byte) ~b[i];
            b[i + 8] = b[i];
        }
        b[12] = (byte) addr;
        b[13] = (byte) ~addr;
        b[14] = (byte) addr;
        b[15] = (byte) ~addr;
        return b;
    }
}
