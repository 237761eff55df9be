/*
 * Part of the stand-in for the terminal's driver (a device): a simulated ISO 15693 vicinity tag
 * (found by poll-mask bit 0x08, tapped with Ddi.tapCard) with an 8-byte UID, DSFID, AFI, IC
 * reference and 28 blocks of 4 bytes; blocks, AFI and DSFID can be locked (then writes fail). Its
 * state follows the standard: READY, SELECTED, QUIET (stay quiet); a quiet tag does not answer the
 * non-addressed commands the terminal sends until select or reset to ready.
 * Results: 0 done, -1 no answer or refused.
 * Host-facing: new SimIso15693(uid8), block(n), afi(), dsfid().
 */
package com.obmelio.ddiinterface.sim;

import java.util.Arrays;

public class SimIso15693 extends SimMemoryCard {

    /** The poll-mask bit that finds an ISO 15693 tag (ddi_rf_poweron). */
    public static final int RF_ISO15693 = 0x08;

    public static final int BLOCKS = 28;
    public static final int BLOCK_SIZE = 4;

    private enum State { READY, SELECTED, QUIET }

    private final byte[][] blocks = new byte[BLOCKS][BLOCK_SIZE];
    private final boolean[] locked = new boolean[BLOCKS];
    private byte afi;
    private byte dsfid;
    private boolean afiLocked;
    private boolean dsfidLocked;
    private State state = State.READY;

    public SimIso15693(byte[] uid8) {
        rfKind = RF_ISO15693;
        uid = uid8.clone();
    }

    public byte[] block(int n) {
        return blocks[n].clone();
    }

    public byte afi() {
        return afi;
    }

    public byte dsfid() {
        return dsfid;
    }

    @Override
    public void powerOff() {
        state = State.READY;
    }

    private boolean answers() {
        return state != State.QUIET;
    }

    /** Response flags, info flags, UID, DSFID, AFI, blocks-1, size-1, IC reference. */
    public byte[] systemInfo() {
        if (!answers()) {
            return null;
        }
        byte[] out = new byte[15];
        out[1] = 0x0F;
        System.arraycopy(uid, 0, out, 2, 8);
        out[10] = dsfid;
        out[11] = afi;
        out[12] = (byte) (BLOCKS - 1);
        out[13] = (byte) (BLOCK_SIZE - 1);
        out[14] = 0x01;
        return out;
    }

    /** Security status (1 = locked) of count blocks from start. */
    public byte[] security(int start, int count) {
        if (!answers() || start < 0 || start + count > BLOCKS) {
            return null;
        }
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            out[i] = (byte) (locked[start + i] ? 1 : 0);
        }
        return out;
    }

    public byte[] read(int start, int count) {
        if (!answers() || start < 0 || count <= 0 || start + count > BLOCKS) {
            return null;
        }
        byte[] out = new byte[count * BLOCK_SIZE];
        for (int i = 0; i < count; i++) {
            System.arraycopy(blocks[start + i], 0, out, i * BLOCK_SIZE, BLOCK_SIZE);
        }
        return out;
    }

    public int write(int start, int count, byte[] data) {
        if (!answers() || start < 0 || count <= 0 || start + count > BLOCKS || data.length < count * BLOCK_SIZE) {
            return -1;
        }
        for (int i = 0; i < count; i++) {
            if (locked[start + i]) {
                return -1;
            }
        }
        for (int i = 0; i < count; i++) {
            blocks[start + i] = Arrays.copyOfRange(data, i * BLOCK_SIZE, (i + 1) * BLOCK_SIZE);
        }
        return 0;
    }

    public int lockBlock(int n) {
        if (!answers() || n < 0 || n >= BLOCKS || locked[n]) {
            return -1;
        }
        locked[n] = true;
        return 0;
    }

    public int select() {
        state = State.SELECTED;
        return 0;
    }

    public int stayQuiet() {
        state = State.QUIET;
        return 0;
    }

    public int resetToReady() {
        state = State.READY;
        return 0;
    }

    public int writeAfi(byte v) {
        if (!answers() || afiLocked) {
            return -1;
        }
        afi = v;
        return 0;
    }

    public int lockAfi() {
        if (!answers() || afiLocked) {
            return -1;
        }
        afiLocked = true;
        return 0;
    }

    public int writeDsfid(byte v) {
        if (!answers() || dsfidLocked) {
            return -1;
        }
        dsfid = v;
        return 0;
    }

    public int lockDsfid() {
        if (!answers() || dsfidLocked) {
            return -1;
        }
        dsfidLocked = true;
        return 0;
    }
}
