/*
 * Stand-in for the terminal's native card library (libcards, JNI), not the real library: it turns
 * each call into the commands of the card the simulated terminal's RF field finds
 * (Ddi.rfCardInField) or into APDUs to the MIFARE SAM in a PSAM slot (through the driver's ICC/PSAM
 * calls; PSAM n is the driver's slot 2 + n), as the native library would, and does the host side
 * of the cards' authentications with real 3DES/AES (JCE). Every call returns 1 on success and -1
 * on failure (no card of that kind, no answer, refused), except sdkRFCmdPassThrought, which
 * returns the answer's length. Addresses are single bytes on the card: a page, block or counter
 * number outside 0..0xFF is refused, as the native library does with its jchar / jint arguments.
 * Host-facing: none (the host taps and inserts the cards through Ddi).
 */
package com.dorvovan.libcards;

import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimIso15693;
import com.obmelio.ddiinterface.sim.SimMifarePlus;
import com.obmelio.ddiinterface.sim.SimMifareSam;
import com.obmelio.ddiinterface.sim.SimUltralight;

import java.security.SecureRandom;
import java.util.Arrays;

public class CardsJni {

    private static final int OK = 1;
    private static final int FAIL = -1;
    private static final CardsJni INSTANCE = new CardsJni();

    private CardsJni() {
    }

    public static CardsJni getInstance() {
        return INSTANCE;
    }

    // ---- Ultralight / NTAG: raw tag commands ----

    private static <T> T rf(Class<T> kind) {
        Object c = Ddi.rfCardInField();
        return kind.isInstance(c) ? kind.cast(c) : null;
    }

    private static byte[] ul(byte... cmd) {
        SimUltralight card = rf(SimUltralight.class);
        return card == null ? null : card.transceive(cmd);
    }

    private static boolean isByte(int v) {
        return v >= 0 && v <= 0xFF;
    }

    private static int out(byte[] answer, byte[] out, int[] outLen) {
        if (answer == null) {
            return FAIL;
        }
        int n = Math.min(answer.length, out.length);
        System.arraycopy(answer, 0, out, 0, n);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = n;
        }
        return OK;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] o = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, o, a.length, b.length);
        return o;
    }

    public int sdkRFMFUltralightGetVesion(byte[] out, int[] outLen) {
        return out(ul((byte) 0x60), out, outLen);
    }

    public int sdkRFMFUltralightCPWDAuth(byte[] key) {
        SimUltralight card = rf(SimUltralight.class);
        return ok(card != null && key != null && key.length == 16 && SimUltralight.authenticate(card, key));
    }

    public int sdkRFMFUltralightEV1PWDAuth(byte[] pwd, byte[] pack) {
        if (pwd == null || pwd.length != 4) {
            return FAIL;
        }
        return out(ul(cat(new byte[]{0x1B}, pwd)), pack, null);
    }

    public int sdkRFMFUltralightRead(char address, byte[] out) {
        return isByte(address) ? out(ul((byte) 0x30, (byte) address), out, null) : FAIL;
    }

    public int sdkRFMFUltralightFastRead(char start, char end, byte[] out) {
        return isByte(start) && isByte(end) ? out(ul((byte) 0x3A, (byte) start, (byte) end), out, null) : FAIL;
    }

    public int sdkRFMFUltralightWrite(char address, byte[] data) {
        if (!isByte(address) || data == null || data.length < 4) {
            return FAIL;
        }
        return ul(cat(new byte[]{(byte) 0xA2, (byte) address}, Arrays.copyOf(data, 4))) != null ? OK : FAIL;
    }

    public int sdkRFMFUltralightCompatibilityWrite(char address, byte[] data) {
        if (!isByte(address) || data == null || data.length < 4) {
            return FAIL;
        }
        return ul(cat(new byte[]{(byte) 0xA0, (byte) address}, Arrays.copyOf(data, 16))) != null ? OK : FAIL;
    }

    public int sdkRFMFUltralightReadCNT(char counter, byte[] out) {
        return isByte(counter) ? out(ul((byte) 0x39, (byte) counter), out, null) : FAIL;
    }

    public int sdkRFMFUltralightIncrCNT(char counter, int value) {
        if (!isByte(counter)) {
            return FAIL;
        }
        return ul((byte) 0xA5, (byte) counter, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) 0) != null ? OK : FAIL;
    }

    public int sdkRFMFUltralightReadSig(byte[] out, byte[] outLen) {
        int ret = out(ul((byte) 0x3C, (byte) 0x00), out, null);
        if (ret == OK && outLen != null && outLen.length > 0) {
            outLen[0] = (byte) Math.min(out.length, 32);
        }
        return ret;
    }

    public int sdkRFMFUltralightCheckTearingEvent(char counter, byte[] out) {
        return isByte(counter) ? out(ul((byte) 0x3E, (byte) counter), out, null) : FAIL;
    }

    public int sdkRFMFUltralightVCSL(byte[] iid, byte[] pcdCaps, byte[] out) {
        return out(ul(cat(cat(new byte[]{0x4B}, iid), pcdCaps)), out, null);
    }

    /** Ultralight EV1 / NTAG commands by code: 1 version ... 11 VCSL. */
    public int RFCmdIoctl(int cmd, int[] cmdEntity, byte[] pData, int len, byte[] out, int[] outLen) {
        for (int v : cmdEntity) {
            if (!isByte(v)) {
                return FAIL;
            }
        }
        byte[] data = pData == null ? new byte[0] : Arrays.copyOf(pData, len);
        byte[] answer;
        switch (cmd) {
            case 1: answer = ul((byte) 0x60); break;
            case 2: answer = ul((byte) 0x30, (byte) cmdEntity[0]); break;
            case 3: answer = ul((byte) 0x3A, (byte) cmdEntity[0], (byte) cmdEntity[1]); break;
            case 4: answer = ul(cat(new byte[]{(byte) 0xA2, (byte) cmdEntity[0]}, Arrays.copyOf(data, 4))); break;
            case 5: answer = ul(cat(new byte[]{(byte) 0xA0, (byte) cmdEntity[0]}, Arrays.copyOf(data, 16))); break;
            case 6: answer = ul((byte) 0x39, (byte) cmdEntity[0]); break;
            case 7: answer = ul(cat(new byte[]{(byte) 0xA5, (byte) cmdEntity[0]}, Arrays.copyOf(data, 4))); break;
            case 8: answer = data.length == 4 ? ul(cat(new byte[]{0x1B}, data)) : null; break;
            case 9: answer = ul((byte) 0x3C, (byte) 0x00); break;
            case 10: answer = ul((byte) 0x3E, (byte) cmdEntity[0]); break;
            case 11: answer = ul(cat(new byte[]{0x4B}, data)); break;
            default: answer = null;
        }
        if (answer != null && answer.length == 1 && answer[0] == 0x0A && (cmd == 4 || cmd == 5 || cmd == 7)) {
            answer = new byte[0];          // ACK: no data
        }
        return out(answer, out, outLen);
    }

    /** Sends a raw frame to the card in the field; the answer's length, or -1. */
    public int sdkRFCmdPassThrought(int mode, byte[] in, int len, byte[] out, int outMax) {
        if (in == null || len <= 0) {
            return FAIL;
        }
        byte[] answer = ul(Arrays.copyOf(in, len));
        if (answer == null) {
            return FAIL;
        }
        int n = Math.min(answer.length, Math.min(outMax, out.length));
        System.arraycopy(answer, 0, out, 0, n);
        return n;
    }

    // ---- MIFARE Plus ----

    private static SimMifarePlus mfp() {
        return rf(SimMifarePlus.class);
    }

    private static int ok(boolean b) {
        return b ? OK : FAIL;
    }

    /**
     * protectStatus is ignored in this stub: the call only checks that the card in the field is a
     * SimMifarePlus, and nothing on the card is set up.
     */
    public int sdkRFMFPInit(int protectStatus) {
        return ok(mfp() != null);
    }

    public int sdkRFMFPGetVersion(byte[] out, int[] outLen) {
        SimMifarePlus c = mfp();
        return c == null ? FAIL : out(c.version(), out, outLen);
    }

    public int sdkRFMFPGetOriginalitySig(byte[] out, int[] outLen) {
        SimMifarePlus c = mfp();
        return c == null ? FAIL : out(c.signature(), out, outLen);
    }

    private static int auth(short keyBN, byte[] key, boolean first) {
        SimMifarePlus c = mfp();
        if (c == null || key == null || key.length != 16) {
            return FAIL;
        }
        byte[] ch = c.authChallenge(keyBN & 0xFFFF, first);
        if (ch == null) {
            return FAIL;
        }
        byte[] rndB = SimMifarePlus.aes(false, key, ch);
        byte[] rndA = new byte[16];
        new SecureRandom().nextBytes(rndA);
        byte[] ans = c.authAnswer(SimMifarePlus.aes(true, key, cat(rndA, SimMifarePlus.rotate(rndB))));
        return ok(ans != null && Arrays.equals(SimMifarePlus.aes(false, key, ans), SimMifarePlus.rotate(rndA)));
    }

    /**
     * smMode is ignored in this stub, so sdkRFMFPAuthFirst runs the same AES exchange as
     * sdkRFMFPAuthNonFirst, with the first flag as the only difference.
     */
    public int sdkRFMFPAuthFirst(short keyBN, byte[] key, char smMode) {
        return auth(keyBN, key, true);
    }

    public int sdkRFMFPAuthNonFirst(short keyBN, byte[] key) {
        return auth(keyBN, key, false);
    }

    public int sdkRFMFPResetAuth() {
        SimMifarePlus c = mfp();
        return ok(c != null && c.resetAuth() == 0);
    }

    public int sdkRFMFPWritePerso(short addr, byte[] data, int len) {
        SimMifarePlus c = mfp();
        return ok(c != null && data != null && c.writePerso(addr & 0xFFFF, Arrays.copyOf(data, len)) == 0);
    }

    public int sdkRFMFPCommitPerso(char level) {
        SimMifarePlus c = mfp();
        return ok(c != null && c.commitPerso(level) == 0);
    }

    /**
     * cmdNoMac, plain and respMac are ignored in this stub, which returns the blocks as the
     * simulated card holds them; on a real card in security level 3 these flags choose among the
     * Read command codes (command MACed or not, data plain or encrypted, answer MACed or not).
     */
    public int sdkRFMFPRead(short bn, char blocks, char cmdNoMac, char plain, char respMac, byte[] out, int outLen) {
        SimMifarePlus c = mfp();
        byte[] d = c == null ? null : c.read(bn & 0xFFFF, blocks);
        return d == null || d.length > outLen ? FAIL : out(d, out, null);
    }

    /**
     * plain and respMac are ignored in this stub, and the data goes to the simulated card as
     * given; on a real card in security level 3 these flags choose among the Write command codes
     * (data plain or encrypted, answer MACed or not).
     */
    public int sdkRFMFPWrite(short bn, char blocks, char plain, char respMac, byte[] data, int len) {
        SimMifarePlus c = mfp();
        return ok(c != null && data != null && c.write(bn & 0xFFFF, blocks, Arrays.copyOf(data, len)) == 0);
    }

    /**
     * respMac is ignored in this stub; only transfer == 1 has an effect, and it makes the
     * simulated card transfer the new value at once.
     */
    public int sdkRFMFPIncValue(short bn, int value, char transfer, char respMac) {
        SimMifarePlus c = mfp();
        return ok(c != null && c.add(bn & 0xFFFF, value, transfer == 1) == 0);
    }

    public int sdkRFMFPDecValue(short bn, int value, char transfer, char respMac) {
        SimMifarePlus c = mfp();
        return ok(c != null && c.add(bn & 0xFFFF, -(long) value, transfer == 1) == 0);
    }

    /**
     * respMac is ignored in this stub, as it is in sdkRFMFPIncValue and sdkRFMFPDecValue.
     */
    public int sdkRFMFPTransfer(short bn, char respMac) {
        SimMifarePlus c = mfp();
        return ok(c != null && c.transfer(bn & 0xFFFF) == 0);
    }

    public int sdkRFMFPWriteValue(short bn, int value) {
        SimMifarePlus c = mfp();
        return ok(c != null && c.writeValue(bn & 0xFFFF, value) == 0);
    }

    public int sdkRFMFPReadValue(short bn, int[] value) {
        SimMifarePlus c = mfp();
        Integer v = c == null ? null : c.readValue(bn & 0xFFFF);
        if (v == null) {
            return FAIL;
        }
        value[0] = v;
        return OK;
    }

    /** Virtual card selection: the simulated card has no virtual card installed, so it refuses. */
    public int sdkRFMFPVcSupportLast(byte[] iid, byte[] rndq, char lenCap, byte[] out, byte[] macKey, byte[] encKey) {
        return FAIL;
    }

    public int sdkRFMFPDeselect() {
        SimMifarePlus c = mfp();
        if (c == null) {
            return FAIL;
        }
        c.powerOff();
        return OK;
    }

    // ---- MIFARE SAM AV2 ----

    public int sdkICMifareSAMAuthHostAV2(int slot, byte[] key, byte keyNo, byte keyVer, byte hostMode, byte[] sesKeyEnc, byte[] sesKeyMac) {
        int driverSlot = 2 + slot;
        if (slot < 1 || slot > 4 || key == null || key.length != 16) {
            return FAIL;
        }
        Ddi.ddi_iccpsam_open(driverSlot);
        if (Ddi.ddi_iccpsam_poweron(driverSlot, new byte[64]) != 0) {
            return FAIL;
        }
        byte[] ch = sam(driverSlot, new byte[]{(byte) 0x80, (byte) 0xA4, 0, 0, 3, keyNo, keyVer, hostMode, 0}, (byte) 0xAF);
        if (ch == null || ch.length != 16) {
            return FAIL;
        }
        byte[] rndB = SimMifarePlus.aes(false, key, ch);
        byte[] rndA = new byte[16];
        new SecureRandom().nextBytes(rndA);
        byte[] ekAB = SimMifarePlus.aes(true, key, cat(rndA, SimMifarePlus.rotate(rndB)));
        byte[] ans = sam(driverSlot, cat(cat(new byte[]{(byte) 0x80, (byte) 0xA4, 0, 0, 32}, ekAB), new byte[]{0}), (byte) 0x00);
        if (ans == null || !Arrays.equals(SimMifarePlus.aes(false, key, ans), SimMifarePlus.rotate(rndA))) {
            return FAIL;
        }
        System.arraycopy(SimMifarePlus.aes(true, key, SimMifareSam.sessionVector(rndA, rndB, (byte) 0x81)), 0, sesKeyEnc, 0, 16);
        System.arraycopy(SimMifarePlus.aes(true, key, SimMifareSam.sessionVector(rndA, rndB, (byte) 0x82)), 0, sesKeyMac, 0, 16);
        return OK;
    }

    /** One APDU to the SAM; its data when SW is 90 sw2, else null. */
    private static byte[] sam(int driverSlot, byte[] apdu, byte sw2) {
        byte[] r = new byte[300];
        int[] rLen = new int[1];
        if (Ddi.ddi_iccpsam_exchange_apdu(driverSlot, apdu, apdu.length, r, rLen, r.length) != 0 || rLen[0] < 2
                || r[rLen[0] - 2] != (byte) 0x90 || r[rLen[0] - 1] != sw2) {
            return null;
        }
        return Arrays.copyOf(r, rLen[0] - 2);
    }

    // ---- ISO 15693 ----

    private static SimIso15693 tag() {
        return rf(SimIso15693.class);
    }

    /** Two-byte big-endian length, then the tag's system information answer. */
    public int sdkRF15693ReadSystemInfo(byte[] out) {
        SimIso15693 t = tag();
        byte[] info = t == null ? null : t.systemInfo();
        if (info == null) {
            return FAIL;
        }
        out[0] = (byte) (info.length >> 8);
        out[1] = (byte) info.length;
        System.arraycopy(info, 0, out, 2, info.length);
        return OK;
    }

    /** The number of blocks is coded as in the command: the count less one. */
    public int sdkRF15693ReadSafetyInfo(char start, char num, byte[] out) {
        SimIso15693 t = tag();
        return t == null ? FAIL : out(t.security(start, num + 1), out, null);
    }

    public int sdkRF15693Read(char blockSize, char block, byte[] out) {
        SimIso15693 t = tag();
        return t == null || blockSize != SimIso15693.BLOCK_SIZE ? FAIL : out(t.read(block, 1), out, null);
    }

    public int sdkRF15693Write(char blockSize, char block, byte[] data) {
        SimIso15693 t = tag();
        return ok(t != null && blockSize == SimIso15693.BLOCK_SIZE && t.write(block, 1, data) == 0);
    }

    public int sdkRF15693ReadMulti(char blockSize, char start, char num, byte[] out) {
        SimIso15693 t = tag();
        return t == null || blockSize != SimIso15693.BLOCK_SIZE ? FAIL : out(t.read(start, num), out, null);
    }

    public int sdkRF15693WriteMulti(char blockSize, char start, char num, byte[] data) {
        SimIso15693 t = tag();
        return ok(t != null && blockSize == SimIso15693.BLOCK_SIZE && data != null && t.write(start, num, data) == 0);
    }

    public int sdkRF15693Select() {
        SimIso15693 t = tag();
        return ok(t != null && t.select() == 0);
    }

    public int sdkRF15693KeepCalm() {
        SimIso15693 t = tag();
        return ok(t != null && t.stayQuiet() == 0);
    }

    public int sdkRF15693ResetReady() {
        SimIso15693 t = tag();
        return ok(t != null && t.resetToReady() == 0);
    }

    public int sdkRF15693LockBlock(char block) {
        SimIso15693 t = tag();
        return ok(t != null && t.lockBlock(block) == 0);
    }

    public int sdkRF15693WriteAfi(char afi) {
        SimIso15693 t = tag();
        return ok(t != null && t.writeAfi((byte) afi) == 0);
    }

    public int sdkRF15693LockAfi() {
        SimIso15693 t = tag();
        return ok(t != null && t.lockAfi() == 0);
    }

    public int sdkRF15693WriteDsfid(char dsfid) {
        SimIso15693 t = tag();
        return ok(t != null && t.writeDsfid((byte) dsfid) == 0);
    }

    public int sdkRF15693LockDsfid() {
        SimIso15693 t = tag();
        return ok(t != null && t.lockDsfid() == 0);
    }
}
