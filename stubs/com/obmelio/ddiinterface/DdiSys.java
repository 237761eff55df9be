/*
 * Stand-in for the terminal's driver (a device): system calls (firmware, model, security state).
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 * The terminal's model name is not kept here: the SDK reads it from system properties
 * (ro.xgd.type, ro.product.model) and Build.MODEL, which the host sets (Robolectric
 * ShadowSystemProperties / ShadowBuild).
 *
 * Host-facing members (play the world outside): attachExtendLcd(boolean) (plug or unplug the
 * second display the co-processor detects), setPinBlindSupport(int), setSredState(boolean),
 * setAppInSredWhitelist(boolean), resetSys() (back to the state at power-on).
 */
package com.obmelio.ddiinterface;

import android.os.SystemProperties;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DdiSys {

    /** Core firmware version (type 2): 17 ASCII bytes, bytes 8..13 the build date yymmdd. */
    private static final String CORE_VERSION = "SIMCORE_180601_V1";
    private static final int DEFAULT_TIMEOUT_MS = 30 * 1000;

    private static boolean sLcdexAttached;
    private static int sPinBlindSupport;
    private static boolean sSredOn;
    private static boolean sAppInSredWhitelist;
    private static int sTimeoutMs = DEFAULT_TIMEOUT_MS;

    // ---- host-facing ----

    public static synchronized void attachExtendLcd(boolean attached) {
        sLcdexAttached = attached;
    }

    /** 1: the terminal supports the blind (audio) PIN pad; 0: it does not. */
    public static synchronized void setPinBlindSupport(int support) {
        sPinBlindSupport = support;
    }

    /** Turns the secure-reading (P2PE) mode on or off. */
    public static synchronized void setSredState(boolean on) {
        sSredOn = on;
    }

    public static synchronized void setAppInSredWhitelist(boolean inWhitelist) {
        sAppInSredWhitelist = inWhitelist;
    }

    public static synchronized void resetSys() {
        sLcdexAttached = false;
        sPinBlindSupport = 0;
        sSredOn = false;
        sAppInSredWhitelist = false;
        sTimeoutMs = DEFAULT_TIMEOUT_MS;
    }

    // ---- driver calls ----

    /** Brings the driver's system layer up; nothing to do in the simulated terminal. */
    public static int ddi_ddi_sys_init() {
        return 0;
    }

    /**
     * Asks the co-processor for the second display: out[0] is 1 when one is attached, 0 if not.
     */
    public static synchronized int ddi_cop_lcdex_detect(byte[] out) {
        if (out == null || out.length < 1) {
            return -1;
        }
        out[0] = (byte) (sLcdexAttached ? 0x01 : 0x00);
        return 0;
    }

    /**
     * Copies the firmware version of the given type into out (ASCII, zero-filled). Type 2 is the
     * core version; other types are unknown (-1).
     */
    public static synchronized int ddi_sys_get_firmwarever(byte[] out, int type) {
        if (out == null || type != 2) {
            return -1;
        }
        byte[] ver = CORE_VERSION.getBytes(StandardCharsets.US_ASCII);
        if (ver.length > out.length) {
            return -1;
        }
        Arrays.fill(out, (byte) 0);
        System.arraycopy(ver, 0, out, 0, ver.length);
        return 0;
    }

    /**
     * Copies the device serial number into out (ASCII, zero-filled): the ro.serialno property,
     * or the simulated terminal's own number when that is not set.
     */
    public static int ddi_sys_read_dsn(byte[] out) {
        if (out == null) {
            return -1;
        }
        String dsn = SystemProperties.get("ro.serialno", "");
        if (dsn.isEmpty() || "unknown".equals(dsn)) {
            dsn = "SIM0000000001";
        }
        byte[] b = dsn.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(out, (byte) 0);
        System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
        return 0;
    }

    /** Sets the driver's wait for card operations, in ms. */
    public static synchronized int ddi_sys_set_timeout(int timeoutMs) {
        if (timeoutMs < 0) {
            return -1;
        }
        sTimeoutMs = timeoutMs;
        return 0;
    }

    /** @return 1 when the blind PIN pad is supported, 0 when not */
    public static synchronized int ddi_sys_pin_blind_support() {
        return sPinBlindSupport;
    }

    /** Resets the secure processor: the security settings go back to their power-on values. */
    public static synchronized int ddi_sys_reset_sp() {
        sSredOn = false;
        sAppInSredWhitelist = false;
        sTimeoutMs = DEFAULT_TIMEOUT_MS;
        return 0;
    }

    /** @return 0 when the secure-reading (P2PE) mode is on, 1 when off */
    public static synchronized int ddi_sys_get_sred_state() {
        return sSredOn ? 0 : 1;
    }

    /** @return 0 when the calling app is in the secure-reading whitelist, 1 when not */
    public static synchronized int ddi_sys_check_app_sred_whitelist() {
        return sAppInSredWhitelist ? 0 : 1;
    }
}
