/*
 * Stand-in for the terminal's driver (a device): platform and general interface calls.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory:
 * the beeper's volume mode and the fiscal USB port.
 *
 * Host-facing members (read the simulated terminal): getBeepMode(), getBeepVolume(),
 * isFiscalUsbEnabled().
 */
package com.obmelio.ddiinterface;

public class DdiPlatform extends DdiHsm {

    /** General interface command: the fiscal (tax) USB port, wbuf[0] '1' on, '0' off. */
    private static final int GENERAL_TAX_CTL = 0x15;
    private static final int BEEP_VOLUME_MAX = 100;

    private static int sBeepMode;
    private static int sBeepVolume;
    private static boolean sFiscalUsbEnabled;

    // ---- host-facing ----

    /** 0 system default, 1 custom volume, 2 muted. */
    public static synchronized int getBeepMode() {
        return sBeepMode;
    }

    public static synchronized int getBeepVolume() {
        return sBeepVolume;
    }

    public static synchronized boolean isFiscalUsbEnabled() {
        return sFiscalUsbEnabled;
    }

    // ---- driver calls ----

    /**
     * Sets the beeper: mode 0 the system's default volume, 1 the given volume (0..100), 2 mute.
     */
    public static synchronized int ddi_write_custom_beep_volum(int mode, int volume) {
        if (mode < 0 || mode > 2 || (mode == 1 && (volume < 0 || volume > BEEP_VOLUME_MAX))) {
            return -2;
        }
        sBeepMode = mode;
        sBeepVolume = (mode == 1) ? volume : 0;
        return 0;
    }

    /**
     * The driver's general interface: a command with wlen bytes of wbuf in, rlen[0] bytes of rbuf
     * and a status out. Known command: 0x15, the fiscal USB port. Others are unsupported (-1).
     */
    public static synchronized int ddi_general_interface(int cmd, int wlen, byte[] wbuf, int[] rlen, byte[] rbuf,
                                                         int[] rstatus) {
        if (wbuf == null || wlen < 0 || wlen > wbuf.length || rlen == null || rstatus == null) {
            return -2;
        }
        rlen[0] = 0;
        if (cmd != GENERAL_TAX_CTL) {
            rstatus[0] = -1;
            return -1;
        }
        if (wlen < 1 || (wbuf[0] != '0' && wbuf[0] != '1')) {
            rstatus[0] = -2;
            return -2;
        }
        sFiscalUsbEnabled = wbuf[0] == '1';
        rstatus[0] = 0;
        return 0;
    }
}
