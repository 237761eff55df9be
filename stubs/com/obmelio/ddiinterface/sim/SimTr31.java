/*
 * Part of the simulated external PIN pad (a device): opening TR-31 key blocks (ASC X9.143) under
 * a key block protection key. Versions B (TDES KBPK) and D (AES KBPK): the encryption and MAC
 * keys are derived from the KBPK by CMAC, the key field is deciphered in CBC with the block's MAC
 * as IV, and the MAC (CMAC over header and clear key field) is checked.
 */
package com.obmelio.ddiinterface.sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SimTr31 {
    /** What a block holds: its two-letter key usage and, once opened, the key. */
    public static final class Block {
        public final String usage;
        public final byte[] key;

        Block(String usage, byte[] key) {
            this.usage = usage;
            this.key = key;
        }
    }

    private SimTr31() {
    }

    /** The key usage in the block's header (e.g. "P0", "K0", "B1"), or null. */
    public static String usage(byte[] block) {
        if (block == null || block.length < 16) {
            return null;
        }
        return new String(block, 5, 2, StandardCharsets.US_ASCII);
    }

    /** Opens the block with the KBPK; null when it is malformed or its MAC does not match. */
    public static Block open(byte[] kbpk, byte[] blockBytes) {
        try {
            String block = new String(blockBytes, StandardCharsets.US_ASCII);
            char version = block.charAt(0);
            int family;
            int macLen;
            if (version == 'B') {
                family = SimCipher.FAMILY_DES;
                macLen = 8;
            } else if (version == 'D') {
                family = SimCipher.FAMILY_AES;
                macLen = 16;
            } else {
                return null;
            }
            int total = Integer.parseInt(block.substring(1, 5));
            if (total != block.length()) {
                return null;
            }
            int optCount = Integer.parseInt(block.substring(12, 14));
            int hdrEnd = 16;
            for (int i = 0; i < optCount; i++) {
                hdrEnd += Integer.parseInt(block.substring(hdrEnd + 2, hdrEnd + 4), 16);
            }
            String header = block.substring(0, hdrEnd);
            byte[] enc = SimDukpt.hex(block.substring(hdrEnd, block.length() - 2 * macLen));
            byte[] mac = SimDukpt.hex(block.substring(block.length() - 2 * macLen));
            byte[] kbek = derive(family, kbpk, 0);
            byte[] kbak = derive(family, kbpk, 1);
            byte[] iv = Arrays.copyOf(mac, SimCipher.blockSize(family));
            byte[] clear = SimCipher.crypt(family, kbek, false, true, iv, enc);
            if (clear == null) {
                return null;
            }
            byte[] macInput = SimDukpt.concat(header.getBytes(StandardCharsets.US_ASCII), clear);
            byte[] expect = Arrays.copyOf(SimCipher.cmac(family, kbak, macInput), macLen);
            if (!Arrays.equals(expect, mac)) {
                return null;
            }
            int bits = ((clear[0] & 0xFF) << 8) | (clear[1] & 0xFF);
            return new Block(header.substring(5, 7), Arrays.copyOfRange(clear, 2, 2 + bits / 8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The block's encryption (usage 0) or MAC (usage 1) key, as long as the KBPK. */
    private static byte[] derive(int family, byte[] kbpk, int usage) {
        int algId;
        if (family == SimCipher.FAMILY_DES) {
            algId = kbpk.length == 16 ? 0 : 1;
        } else {
            algId = kbpk.length == 16 ? 2 : kbpk.length == 24 ? 3 : 4;
        }
        int bits = kbpk.length * 8;
        byte[] out = new byte[0];
        for (int counter = 1; out.length < kbpk.length; counter++) {
            byte[] data = {(byte) counter, 0, (byte) usage, 0, 0, (byte) algId, (byte) (bits >> 8), (byte) bits};
            out = SimDukpt.concat(out, SimCipher.cmac(family, kbpk, data));
        }
        return Arrays.copyOf(out, kbpk.length);
    }
}
