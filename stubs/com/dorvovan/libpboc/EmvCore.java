/*
 * Stand-in for the EMV level-2 kernel (a native part): only the member the external PIN pad
 * calls so far. It keeps the offline PIN cipher handed to it for the kernel's offline PIN step.
 */
package com.dorvovan.libpboc;

public class EmvCore {
    private static final EmvCore INSTANCE = new EmvCore();

    private byte[] mOfflineRandom;
    private byte[] mOfflineCipher;

    public static EmvCore getInstance() {
        return INSTANCE;
    }

    public synchronized int setEmvOfflineCipher(byte[] random, byte[] cipher) {
        mOfflineRandom = random == null ? null : random.clone();
        mOfflineCipher = cipher == null ? null : cipher.clone();
        return 0;
    }
}
