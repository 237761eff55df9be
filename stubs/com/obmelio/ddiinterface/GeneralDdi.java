/*
 * Stand-in for the terminal's driver, second interface (a device). Part of the same simulated
 * terminal as {@link Ddi}; state lives in memory.
 *
 * PIN pad calls: DUKPT calls with an algorithm type, the pad's PIN block and RSA loading, and the
 * PIN entry timeout. The PIN block is built by DdiKeys from the PIN on the secure keyboard.
 * DUKPT calls run on the simulated DUKPT registers (sim.DukptCalls: TDES and AES DUKPT); RSA
 * loading fills the PIN pad's RSA slots (sim.RsaSlots). Opening and closing the DUKPT module and
 * setting the timeout work.
 *
 * Platform calls (at the end): the remote-key-loading certificate and the contact slots' PPS
 * settings. Host-facing: setRklCertificate(byte[]) (load or remove the terminal's RKL
 * certificate), isPpsControlEnabled(int slot), getDefaultPpsBaud(int slot).
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.DukptCalls;
import com.obmelio.ddiinterface.sim.RsaSlots;

public class GeneralDdi {
    private static final int OK = 0;

    private static int sPinTimeoutSeconds;

    public int ddi_set_pin_time_out(int seconds) {
        if (seconds < 0) {
            return -2;
        }
        synchronized (GeneralDdi.class) {
            sPinTimeoutSeconds = seconds;
        }
        return OK;
    }

    public static int ddi_dukpt_open(int mode) {
        return OK;
    }

    public static int ddi_dukpt_close(int mode) {
        return OK;
    }

    public static int ddi_dukpt_inject_key(int mode, int algType, int group, int index, int algId, int keyType, int keyLen,
                                           int ksnLen, byte[] key, byte[] ksn) {
        return DukptCalls.inject(algType != 0, group, index, algId == 2, keyType, key, keyLen, ksn, ksnLen);
    }

    public static int ddi_dukpt_add_ksn(int mode, int algType, int group, int index, int count) {
        return DukptCalls.add(algType != 0, group, index, count);
    }

    public static int ddi_dukpt_get_ksn(int mode, int algType, int group, int index, int[] ksnLen, byte[] ksn) {
        return DukptCalls.getKsn(algType != 0, group, index, ksnLen, ksn);
    }

    public static int ddi_dukpt_calculate_data(int mode, int algType, int group, int index, int requestMode, int calcMode,
                                               byte[] iv, int len, byte[] in, int[] outLen, byte[] out) {
        return DukptCalls.data(algType != 0, group, index, requestMode, calcMode == 1, iv, in, len, out, outLen, true);
    }

    public static int ddi_dukpt_decrypt(int group, int index, int mode, byte[] iv, int requestMode, byte[] in, int len,
                                        byte[] out) {
        return DukptCalls.data(null, group, index, requestMode, mode == 1, iv, in, len, out, null, false);
    }

    public static int ddi_dukpt_decrypt2(int mode, int algType, int group, int index, int requestMode, int calcMode,
                                         byte[] iv, int len, byte[] in, int[] outLen, byte[] out) {
        return DukptCalls.data(algType != 0, group, index, requestMode, calcMode == 1, iv, in, len, out, outLen, false);
    }

    public static int ddi_dukpt_calculate_pinblock(int mode, int algType, int group, int index, int pinAlg, int panLen,
                                                   byte[] pan, int[] outLen, byte[] out) {
        return DukptCalls.pinBlock(algType != 0, mode, group, index, panLen, pan, outLen, out);
    }

    public static int ddi_dukpt_calculate_mac(int mode, int algType, int group, int index, int macAlg, int requestMode,
                                              int len, byte[] in, byte[] out) {
        return DukptCalls.mac(algType != 0, group, index, macAlg, requestMode, in, len, out);
    }

    public static int ddi_dukpt_delete_key(int mode, int group, int index) {
        return DukptCalls.delete(mode, group, index);
    }

    /**
     * PIN block of the PIN entered on the secure keyboard: mode bits 8..10 the ISO 9564 format,
     * the low byte the cipher (0 DES family, 3 SM4, 4 AES), the work key slot index, pan the card
     * number in ASCII.
     */
    public static int ddi_pinpad_getpinblock(int handle, int mode, int group, int index, int panLen, byte[] pan,
                                             int[] outLen, byte[] out) {
        return DdiKeys.pinBlock(mode, index, panLen, pan, outLen, out);
    }

    public static int ddi_pinpad_create_loadrsadata(int handle, int mode, int type, int index, int len, byte[] data) {
        return RsaSlots.load(mode, index, data, len);
    }

    // ---- platform ----

    /** Contact slots of the simulated terminal: ICC1-3 and PSAM1-4 are driver slots 0-6. */
    private static final int ICC_PSAM_SLOTS = 7;

    private static byte[] sRklCertificate;
    private static final boolean[] sPpsControl = new boolean[ICC_PSAM_SLOTS];
    private static final byte[] sDefaultPpsBaud = new byte[ICC_PSAM_SLOTS];

    public static synchronized void setRklCertificate(byte[] certificate) {
        sRklCertificate = certificate == null ? null : certificate.clone();
    }

    public static synchronized boolean isPpsControlEnabled(int slot) {
        return sPpsControl[slot];
    }

    public static synchronized byte getDefaultPpsBaud(int slot) {
        return sDefaultPpsBaud[slot];
    }

    /**
     * Reads the terminal's remote-key-loading certificate into outData (length in outLen[0]).
     * Returns -1 with outLen[0] = 0 when no certificate is loaded.
     */
    public static synchronized int ddi_rkl_getcertinfo(int index, byte certType, byte format, int[] outLen,
                                                      byte[] outData) {
        if (outLen == null || outData == null) {
            return -2;
        }
        outLen[0] = 0;
        if (sRklCertificate == null) {
            return -1;
        }
        if (sRklCertificate.length > outData.length) {
            return -2;
        }
        System.arraycopy(sRklCertificate, 0, outData, 0, sRklCertificate.length);
        outLen[0] = sRklCertificate.length;
        return 0;
    }

    /** Lets the contact slot negotiate the card's speed (PPS) after reset: enable 1 on, 0 off. */
    public static synchronized int ddi_iccpsam_ioctl_pps_control(byte slot, byte enable) {
        if (slot < 0 || slot >= ICC_PSAM_SLOTS || (enable != 0 && enable != 1)) {
            return -2;
        }
        sPpsControl[slot] = enable == 1;
        return 0;
    }

    /** Sets the PPS speed (FiDi byte) the slot asks for when the card's ATR has no TA1. */
    public static synchronized int ddi_iccpsam_set_default_pps_baud_no_ta1(byte slot, byte baudRate) {
        if (slot < 0 || slot >= ICC_PSAM_SLOTS) {
            return -2;
        }
        sDefaultPpsBaud[slot] = baudRate;
        return 0;
    }
}
