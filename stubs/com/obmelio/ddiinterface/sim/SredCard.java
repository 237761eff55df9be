/*
 * Part of the stand-in for the terminal's driver (a device): the card data the secure reader
 * (SRED) holds, never handed out in clear, and the customised cipher text built from it. The tree
 * does not give the rule format; chosen here: each rule byte 0..7 stands for a card field by the
 * SDK's cipher type index (0 PAN, 1..3 tracks 1..3, 4/5 expiry date, 6/7 CVV), any other byte is
 * taken as it is. The data is padded to the cipher's block with the padding character (mode 1 on
 * the left, 2 on the right, 0 none: zeros on the right) and enciphered with the DUKPT data key of
 * the register (scheme 0) or the work key slot (scheme 1, 0 3DES / 1 AES), ECB or CBC with iv.
 * Host-facing: setCard(pan, expiry, track1, track2, track3, cvv) (a card the secure reader read;
 * null clears it).
 */
package com.obmelio.ddiinterface.sim;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SredCard {
    private static String[] sFields;

    private SredCard() {
    }

    public static synchronized void setCard(String pan, String expiry, String track1, String track2, String track3,
                                            String cvv) {
        sFields = pan == null ? null : new String[]{pan, track1, track2, track3, expiry, expiry, cvv, cvv};
    }

    /** The PAN of the card held, or null. */
    static synchronized String pan() {
        return sFields == null ? null : sFields[0];
    }

    public static int customizedCipher(int scheme, int group, int index, int algorithm, int requestMode, int cipherMode,
                                       byte[] iv, byte[] rules, int rulesLen, int paddingMode, byte paddingChar,
                                       int[] outLen, byte[] out) {
        String[] fields;
        synchronized (SredCard.class) {
            fields = sFields;
        }
        if (fields == null || rules == null || rulesLen <= 0 || rulesLen > rules.length) {
            return -1;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < rulesLen; i++) {
            int r = rules[i] & 0xFF;
            if (r < 8) {
                byte[] f = fields[r] == null ? new byte[0] : fields[r].getBytes(StandardCharsets.US_ASCII);
                data.write(f, 0, f.length);
            } else {
                data.write(r);
            }
        }
        byte[] clear = data.toByteArray();
        int bs;
        if (scheme == 0) {
            DukptStore.Reg reg = DukptStore.get(group, index);
            if (reg == null) {
                return -1;
            }
            bs = reg.aes ? SimCipher.blockSize(DukptStore.familyOf(reg.keyType)) : 8;
        } else {
            bs = algorithm == 1 ? 16 : 8;
        }
        int padded = Math.max(bs, (clear.length + bs - 1) / bs * bs);
        byte[] block = new byte[padded];
        if (paddingMode != 0) {
            Arrays.fill(block, paddingChar);
        }
        System.arraycopy(clear, 0, block, paddingMode == 1 ? padded - clear.length : 0, clear.length);
        if (scheme == 0) {
            return DukptCalls.data(null, group, index, requestMode, cipherMode == 1, iv, block, block.length, out, outLen,
                    true);
        }
        SimKeyStore.Key k = SimKeyStore.get(SimKeyStore.AREA_WORK, index);
        byte[] c = k == null ? null : SimCipher.crypt(algorithm == 1 ? SimCipher.FAMILY_AES : SimCipher.FAMILY_DES,
                k.value, true, cipherMode == 1, iv, block);
        if (c == null || out == null || out.length < c.length || outLen == null || outLen.length == 0) {
            return -1;
        }
        System.arraycopy(c, 0, out, 0, c.length);
        outLen[0] = c.length;
        return 0;
    }
}
