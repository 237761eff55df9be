/*
 * Stand-in for the native TR-34 library (a native part of the terminal). It has no TR-34 key
 * host behind it: command 0 answers the library version; every other command answers -1 (not
 * supported by the simulated terminal).
 */
package com.dorvovan.libtr34;

import java.nio.charset.StandardCharsets;

public class Tr34JniNative {
    private static final byte[] VERSION = "SIM-TR34-1.0".getBytes(StandardCharsets.US_ASCII);

    public static int ddi_security_pinpad_tr34_cmd_deal(int handle, int cmd, int inLen, byte[] in,
                                                        int[] outLen, byte[] out, int outMax) {
        if (cmd == 0) {
            if (out == null || outLen == null || out.length < VERSION.length || outMax < VERSION.length) {
                return -1;
            }
            System.arraycopy(VERSION, 0, out, 0, VERSION.length);
            outLen[0] = VERSION.length;
            return 0;
        }
        return -1;
    }
}
