/*
 * Stand-in for the terminal's driver (a device): ICC/PSAM, RF and magstripe slots with simulated cards.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 *
 * Card handlers part (branch cards): the RF field holds the card the host taps through
 * sim.SimCardField (MIFARE Classic, MIFARE Plus, Ultralight/NTAG, ISO 15693); MIFARE Classic
 * ioctls, the Ultralight C ioctls (0x3c-0x3f) and card emulation (listen mode, ioctls 80-82, with
 * the reader sim.SimNfcReader held to the terminal). Results: 0 done, -7 authentication
 * failed or missing, -1 no card of that kind or refused.
 * Host-facing: see sim.SimCardField and sim.SimNfcReader.
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.SimCardField;
import com.obmelio.ddiinterface.sim.SimIso15693;
import com.obmelio.ddiinterface.sim.SimMifareClassic;
import com.obmelio.ddiinterface.sim.SimMifarePlus;
import com.obmelio.ddiinterface.sim.SimNfcReader;
import com.obmelio.ddiinterface.sim.SimUltralight;
import com.obmelio.ddiinterface.struct.StrMfAuth;

import java.security.SecureRandom;
import java.util.Arrays;

public class DdiCards extends DdiSerial {

    // ---- RF field basics (the card reader's part; here until branch reader's slot lands) ----

    private static boolean sRfOpen;

    public static int ddi_rf_open() {
        sRfOpen = true;
        return 0;
    }

    public static int ddi_rf_close() {
        sRfOpen = false;
        SimNfcReader.stop();
        return 0;
    }

    /** mask 0x80000000: listen mode (card emulation) with the configuration set by ioctl 80. */
    public static int ddi_rf_poweron(int mask) {
        if (!sRfOpen) {
            return -1;
        }
        return mask == 0x80000000 ? SimNfcReader.listen() : 0;
    }

    public static int ddi_rf_poweroff() {
        SimNfcReader.stop();
        return 0;
    }

    public static int ddi_rf_activate() {
        return SimCardField.rf() != null ? 0 : -1;
    }

    public static int ddi_rf_remove() {
        return SimCardField.rf() == null ? 0 : -1;
    }

    /** 1 field empty; 2 a card that is not ISO-DEP; 20/21 a reader in listen mode. */
    public static int ddi_rf_get_status() {
        if (SimNfcReader.isListening()) {
            return SimNfcReader.status();
        }
        return SimCardField.rf() != null ? 2 : 1;
    }

    /** uid[0] the UID length, then the UID. */
    public static int ddi_rf_ioctl_Uid(byte[] uid) {
        byte[] u = rfUid();
        if (u == null) {
            return -1;
        }
        uid[0] = (byte) u.length;
        System.arraycopy(u, 0, uid, 1, u.length);
        return 0;
    }

    private static byte[] rfUid() {
        Object c = SimCardField.rf();
        if (c instanceof SimMifareClassic) {
            return ((SimMifareClassic) c).uid();
        } else if (c instanceof SimMifarePlus) {
            return ((SimMifarePlus) c).uid();
        } else if (c instanceof SimUltralight) {
            return ((SimUltralight) c).uid();
        } else if (c instanceof SimIso15693) {
            return ((SimIso15693) c).uid();
        }
        return null;
    }

    // ---- MIFARE Classic ----

    private static SimMifareClassic m1() {
        return SimCardField.rf(SimMifareClassic.class);
    }

    public static int ddi_rf_ioctl_Mf_Auth(StrMfAuth auth) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.auth(auth.getAuthmode() & 0xFF, auth.getBlock() & 0xFF, auth.getKey(), auth.getUid());
    }

    public static int ddi_rf_ioctl_readRaw(byte block, byte[] out) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.read(block & 0xFF, out);
    }

    public static int ddi_rf_ioctl_writeRaw(byte block, byte[] data) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.write(block & 0xFF, data);
    }

    public static int ddi_rf_ioctl_readValue(byte block, int[] value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.readValue(block & 0xFF, value);
    }

    public static int ddi_rf_ioctl_writeValue(byte block, int value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.writeValue(block & 0xFF, value);
    }

    public static int ddi_rf_ioctl_incValue(byte block, int value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.add(block & 0xFF, value & 0xFFFFFFFFL);
    }

    public static int ddi_rf_ioctl_decValue(byte block, int value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.add(block & 0xFF, -(value & 0xFFFFFFFFL));
    }

    /** Restores the value of block src and transfers it to block dst. */
    public static int ddi_rf_ioctl_baclupValue(byte src, byte dst) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.backup(src & 0xFF, dst & 0xFF);
    }

    // ---- ioctls by control code ----

    public static int ddi_rf_ioctl_for_java(int ctl, int lplen, byte[] lParam, int[] wplen, byte[] wParam) {
        switch (ctl) {
            case 0x3c: case 0x3d: case 0x3e: case 0x3f:
                return ultralightC(ctl, lplen, lParam, wplen, wParam);
            case 80:
                return SimNfcReader.configure(lParam, lplen);
            case 81:
                return SimNfcReader.getCmd(wplen, wParam);
            case 82:
                return SimNfcReader.setResponse(lParam, lplen);
            default:
                return -1;
        }
    }

    /** Ultralight C: 3c read 4 pages, 3d write a page, 3e 3DES authenticate, 3f raw command. */
    private static int ultralightC(int ctl, int lplen, byte[] lParam, int[] wplen, byte[] wParam) {
        SimUltralight c = SimCardField.rf(SimUltralight.class);
        if (c == null) {
            return -1;
        }
        byte[] answer;
        if (ctl == 0x3c) {
            answer = c.transceive(new byte[]{0x30, lParam[0]});
        } else if (ctl == 0x3d) {
            answer = c.transceive(new byte[]{(byte) 0xA2, lParam[0], wParam[0], wParam[1], wParam[2], wParam[3]});
            answer = answer == null ? null : new byte[0];
        } else if (ctl == 0x3e) {
            return ulcAuthenticate(c, Arrays.copyOf(lParam, 16)) ? 0 : -7;
        } else {
            int n = (lParam[0] & 0xFF) << 24 | (lParam[1] & 0xFF) << 16 | (lParam[2] & 0xFF) << 8 | (lParam[3] & 0xFF);
            answer = n > 0 && n + 4 <= lplen ? c.transceive(Arrays.copyOfRange(lParam, 4, 4 + n)) : null;
        }
        if (answer == null) {
            return -1;
        }
        System.arraycopy(answer, 0, wParam, 0, answer.length);
        wplen[0] = answer.length;
        return 0;
    }

    /** The reader's side of the Ultralight C 3DES authentication. */
    private static boolean ulcAuthenticate(SimUltralight c, byte[] key) {
        byte[] r = c.transceive(new byte[]{0x1A, 0x00});
        if (r == null || r.length != 9) {
            return false;
        }
        byte[] ekB = Arrays.copyOfRange(r, 1, 9);
        byte[] rndB = SimUltralight.des(false, key, new byte[8], ekB);
        byte[] rndA = new byte[8];
        new SecureRandom().nextBytes(rndA);
        byte[] ab = Arrays.copyOf(rndA, 16);
        System.arraycopy(SimMifarePlus.rotate(rndB), 0, ab, 8, 8);
        byte[] ekAB = SimUltralight.des(true, key, ekB, ab);
        byte[] cmd = new byte[17];
        cmd[0] = (byte) 0xAF;
        System.arraycopy(ekAB, 0, cmd, 1, 16);
        byte[] r2 = c.transceive(cmd);
        return r2 != null && r2.length == 9 && Arrays.equals(
                SimUltralight.des(false, key, Arrays.copyOfRange(ekAB, 8, 16), Arrays.copyOfRange(r2, 1, 9)), SimMifarePlus.rotate(rndA));
    }
}
