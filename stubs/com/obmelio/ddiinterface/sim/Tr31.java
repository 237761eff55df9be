/*
 * Part of the stand-in for the terminal's driver (a device): TR-31 (ANSI X9.143) key blocks,
 * checked and unwrapped under a key block protection key (KBPK, TMK, transport key or IPEK).
 * Header: version, 4-digit length, usage, algorithm, mode of use, key version, exportability,
 * number of optional blocks, 2 reserved characters; then the optional blocks (id, 2 hex digits
 * of length, data), the encrypted key field in hex and the MAC in hex.
 *  - A, C (key variant binding, TDES): KBEK = KBPK ^ 45.., KBMK = KBPK ^ 4D..; the key field is
 *    TDES-CBC with the header's first 8 bytes as IV; the MAC is the left 4 bytes of the CBC-MAC
 *    under KBMK over the header and the hex key field.
 *  - B (TDES) and D (AES) (key derivation binding): KBEK and KBMK by CMAC in counter mode from
 *    the KBPK; the MAC (8 / 16 bytes) is the CMAC under KBMK over the header and the clear key
 *    field, and the key field is CBC under KBEK with the MAC as IV.
 * The key field is a 2-byte length in bits, the key and padding. A block whose MAC does not
 * match is refused. The simulated external PIN pad opens its B and D blocks here too.
 */
package com.obmelio.ddiinterface.sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Tr31 {
    /** An unwrapped key block. */
    public static final class Block {
        public String usage;
        public char algorithm;
        public byte[] key;
        /** The optional block "KS" (the KSN of an initial DUKPT key), or null. */
        public byte[] ksn;
    }

    private Tr31() {
    }

    /** @return the usage of the block ("K0", "D0", ...) without checking it, or null when malformed */
    public static String usage(byte[] block) {
        return block == null || block.length < 16 ? null : new String(block, 5, 2, StandardCharsets.US_ASCII);
    }

    /** @return the key block checked and unwrapped under kbpk, or null (malformed, bad MAC) */
    public static Block unwrap(byte[] kbpk, byte[] raw) {
        try {
            String s = new String(raw, StandardCharsets.US_ASCII).trim();
            char version = s.charAt(0);
            if (Integer.parseInt(s.substring(1, 5)) != s.length()) {
                return null;
            }
            Block b = new Block();
            b.usage = s.substring(5, 7);
            b.algorithm = s.charAt(7);
            int n = Integer.parseInt(s.substring(12, 14));
            int pos = 16;
            for (int i = 0; i < n; i++) {
                String id = s.substring(pos, pos + 2);
                int len = Integer.parseInt(s.substring(pos + 2, pos + 4), 16);
                if (id.equals("KS")) {
                    b.ksn = SimCipher.hex(s.substring(pos + 4, pos + len));
                }
                pos += len;
            }
            byte[] header = s.substring(0, pos).getBytes(StandardCharsets.US_ASCII);
            int macHex = version == 'D' ? 32 : (version == 'B' ? 16 : 8);
            String encHex = s.substring(pos, s.length() - macHex);
            byte[] mac = SimCipher.hex(s.substring(s.length() - macHex));
            byte[] enc = SimCipher.hex(encHex);
            byte[] field;
            if (version == 'A' || version == 'C') {
                byte[] kbek = xor(kbpk, 0x45);
                byte[] kbmk = xor(kbpk, 0x4D);
                byte[] macIn = SimCipher.concat(header, encHex.getBytes(StandardCharsets.US_ASCII));
                byte[] c = SimCipher.crypt(SimCipher.FAMILY_DES, kbmk, true, true, null, SimCipher.zeroPad(macIn, 8));
                if (!Arrays.equals(Arrays.copyOfRange(c, c.length - 8, c.length - 4), mac)) {
                    return null;
                }
                field = SimCipher.crypt(SimCipher.FAMILY_DES, kbek, false, true, Arrays.copyOf(header, 8), enc);
            } else if (version == 'B' || version == 'D') {
                int family = version == 'D' ? SimCipher.FAMILY_AES : SimCipher.FAMILY_DES;
                byte[] kbek = derive(family, kbpk, 0);
                byte[] kbmk = derive(family, kbpk, 1);
                field = SimCipher.crypt(family, kbek, false, true, mac, enc);
                byte[] m = SimCipher.cmac(family, kbmk, SimCipher.concat(header, field));
                if (field == null || !Arrays.equals(m, mac)) {
                    return null;
                }
            } else {
                return null;
            }
            int bits = (field[0] & 0xFF) << 8 | (field[1] & 0xFF);
            if (bits % 8 != 0 || bits / 8 + 2 > field.length) {
                return null;
            }
            b.key = Arrays.copyOfRange(field, 2, 2 + bits / 8);
            return b;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** KBEK (usage 0) or KBMK (usage 1): CMAC in counter mode over counter, usage, 00, algorithm, length. */
    private static byte[] derive(int family, byte[] kbpk, int usage) {
        int alg;
        if (family == SimCipher.FAMILY_AES) {
            alg = kbpk.length == 16 ? 2 : (kbpk.length == 24 ? 3 : 4);
        } else {
            alg = kbpk.length == 16 ? 0 : 1;
        }
        int bits = kbpk.length * 8;
        byte[] out = new byte[0];
        for (int i = 1; out.length < kbpk.length; i++) {
            byte[] d = {(byte) i, 0, (byte) usage, 0, 0, (byte) alg, (byte) (bits >> 8), (byte) bits};
            out = SimCipher.concat(out, SimCipher.cmac(family, kbpk, d));
        }
        return Arrays.copyOf(out, kbpk.length);
    }

    private static byte[] xor(byte[] k, int v) {
        byte[] r = k.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= (byte) v;
        }
        return r;
    }

}
