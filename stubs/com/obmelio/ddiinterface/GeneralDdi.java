/*
 * Stand-in for the terminal's driver, second interface (a device). Part of the same simulated
 * terminal as {@link Ddi}; state lives in memory.
 *
 * Platform calls (at the end): the remote-key-loading certificate and the contact slots' PPS
 * settings. Host-facing: setRklCertificate(byte[]) (load or remove the terminal's RKL
 * certificate), isPpsControlEnabled(int slot), getDefaultPpsBaud(int slot).
 */
package com.obmelio.ddiinterface;

public class GeneralDdi {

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
