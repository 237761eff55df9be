/*
 * Stand-in for the USB-serial driver library (outside code): hex formatting for logs.
 */
package com.synerio.android.usbserial.util;

public class HexDump {

    private HexDump() {
    }

    /** @return the 16 bits of value as 4 upper-case hex digits */
    public static String toHexString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
