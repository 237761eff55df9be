/*
 * Part of the stand-in for the terminal's driver (a device): ISO 9564 PIN blocks built inside the
 * driver from the entered PIN and the card number, then enciphered with the PIN key.
 * Formats 0 to 3 on an 8-byte block (DES family) or, for a 16-byte cipher (SM4, AES), the same
 * fields widened to 16 bytes (PIN field padded, PAN field preceded by 8 zero bytes); format 4 on
 * AES as ISO 9564-1 describes it (encipher the PIN field, XOR the PAN field, encipher again).
 */
package com.obmelio.ddiinterface.sim;

import java.security.SecureRandom;

public final class SimPinBlock {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SimPinBlock() {
    }

    /** The PAN field of formats 0 and 3: 0000 and the 12 digits before the check digit. */
    public static byte[] panField(String pan) {
        String digits = pan.replaceAll("[^0-9]", "");
        if (digits.length() < 13) {
            return null;
        }
        return nibbles("0000" + digits.substring(digits.length() - 13, digits.length() - 1), 8);
    }

    /** The plain PIN field of formats 0..4: control nibble, length, PIN, fill, to size bytes. */
    public static byte[] pinField(int format, String pin, int size) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toHexString(format).toUpperCase()).append(Integer.toHexString(pin.length()).toUpperCase())
                .append(pin);
        int nibbles = format == 4 ? 16 : size * 2;
        while (sb.length() < nibbles) {
            switch (format) {
                case 1:
                    sb.append(Integer.toHexString(RANDOM.nextInt(16)).toUpperCase());
                    break;
                case 3:
                    sb.append(Integer.toHexString(10 + RANDOM.nextInt(6)).toUpperCase());
                    break;
                case 4:
                    sb.append('A');
                    break;
                default:
                    sb.append('F');
                    break;
            }
        }
        byte[] field = new byte[size];
        System.arraycopy(nibbles(sb.toString(), nibbles / 2), 0, field, 0, nibbles / 2);
        if (format == 4) {
            byte[] rnd = new byte[size - 8];
            RANDOM.nextBytes(rnd);
            System.arraycopy(rnd, 0, field, 8, rnd.length);
        }
        return field;
    }

    /**
     * Builds and enciphers a PIN block. family/key: the PIN key; format 0..4; pan: the card
     * number (formats 0, 3, 4). Returns null when the format needs a PAN that is missing or does
     * not fit the cipher.
     */
    public static byte[] encipher(int family, byte[] key, int format, String pin, String pan) {
        int bs = SimCipher.blockSize(family);
        if (format == 4) {
            if (family != SimCipher.FAMILY_AES || pan == null) {
                return null;
            }
            String digits = pan.replaceAll("[^0-9]", "");
            if (digits.length() < 12 || digits.length() > 19) {
                return null;
            }
            StringBuilder p = new StringBuilder().append(digits.length() - 12).append(digits);
            while (p.length() < 32) {
                p.append('0');
            }
            byte[] i1 = SimCipher.crypt(family, key, true, false, null, pinField(4, pin, 16));
            if (i1 == null) {
                return null;
            }
            return SimCipher.crypt(family, key, true, false, null, SimCipher.xor(i1, nibbles(p.toString(), 16)));
        }
        byte[] block = pinField(format, pin, bs);
        if (format == 0 || format == 3) {
            byte[] pf = pan == null ? null : panField(pan);
            if (pf == null) {
                return null;
            }
            byte[] wide = new byte[bs];
            System.arraycopy(pf, 0, wide, bs - 8, 8);
            block = SimCipher.xor(block, wide);
        }
        return SimCipher.crypt(family, key, true, false, null, block);
    }

    /**
     * The driver's own form: a format 0 PIN field as wide as the PAN field the caller built,
     * XORed with it and enciphered.
     */
    public static byte[] encipherWithPanField(int family, byte[] key, String pin, byte[] panField, int mode, byte[] iv) {
        if (panField.length != SimCipher.blockSize(family)) {
            return null;
        }
        return SimCipher.crypt(family, key, true, mode == 1, iv, SimCipher.xor(pinField(0, pin, panField.length), panField));
    }

    private static byte[] nibbles(String hex, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size && 2 * i + 1 < hex.length(); i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
