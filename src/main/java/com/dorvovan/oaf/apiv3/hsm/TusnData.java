package com.dorvovan.oaf.apiv3.hsm;

/**
 * The terminal's identity as {@link HSMDevice#getTUSN(int, byte[])} reads it.
 */
public class TusnData {

    /** Terminal type. */
    public String terminalType;

    /** Terminal serial number (TUSN). */
    public String tusn;

    /** MAC over the caller's input; null when no input was given or the device failed. */
    public byte[] mac;
}
