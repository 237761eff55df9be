/*
 * Stand-in for the terminal's driver, second interface (a device): DUKPT calls with an algorithm
 * type, the pad's PIN block and RSA loading, and the PIN entry timeout. Part of the same simulated
 * terminal as {@link Ddi}. The PIN block is built by DdiKeys from the PIN on the secure keyboard.
 * DUKPT and RSA loading are not simulated yet: they answer -1; opening and closing the DUKPT
 * module and setting the timeout work.
 */
package com.obmelio.ddiinterface;

public class GeneralDdi {
    private static final int OK = 0;
    private static final int ERR = -1;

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
        return ERR;
    }

    public static int ddi_dukpt_add_ksn(int mode, int algType, int group, int index, int count) {
        return ERR;
    }

    public static int ddi_dukpt_get_ksn(int mode, int algType, int group, int index, int[] ksnLen, byte[] ksn) {
        return ERR;
    }

    public static int ddi_dukpt_calculate_data(int mode, int algType, int group, int index, int requestMode, int calcMode,
                                               byte[] iv, int len, byte[] in, int[] outLen, byte[] out) {
        return ERR;
    }

    public static int ddi_dukpt_decrypt(int group, int index, int mode, byte[] iv, int requestMode, byte[] in, int len,
                                        byte[] out) {
        return ERR;
    }

    public static int ddi_dukpt_decrypt2(int mode, int algType, int group, int index, int requestMode, int calcMode,
                                         byte[] iv, int len, byte[] in, int[] outLen, byte[] out) {
        return ERR;
    }

    public static int ddi_dukpt_calculate_pinblock(int mode, int algType, int group, int index, int pinAlg, int panLen,
                                                   byte[] pan, int[] outLen, byte[] out) {
        return ERR;
    }

    public static int ddi_dukpt_calculate_mac(int mode, int algType, int group, int index, int macAlg, int requestMode,
                                              int len, byte[] in, byte[] out) {
        return ERR;
    }

    public static int ddi_dukpt_delete_key(int mode, int group, int index) {
        return ERR;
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
        return ERR;
    }
}
