/*
 * Stand-in for the EMV level-2 kernel, second interface (a native part): only the member the external PIN pad
 * calls so far. It keeps the offline PIN cipher handed to it for the kernel's offline PIN step.
 */
package com.dorvovan.libpboc;

public class EmvL2 {
    private static final EmvL2 INSTANCE = new EmvL2();

    private byte[] mOfflineRandom;
    private byte[] mOfflineCipher;

    public static EmvL2 getInstance() {
        return INSTANCE;
    }

    public synchronized int setEmvOfflineCipher(byte[] random, byte[] cipher) {
        mOfflineRandom = random == null ? null : random.clone();
        mOfflineCipher = cipher == null ? null : cipher.clone();
        return 0;
    }
}
