package com.dorvovan.common;

import java.nio.charset.StandardCharsets;

/**
 * Byte, hex, ASCII and integer conversions used across the SDK.
 * <p>
 * Hex output is lower case (callers upper-case it where they need to). Integers:
 * {@link #intToBytes(int)} is little-endian (low byte first); {@link #intToBytes2(int)},
 * {@link #int2ByteArray(int)}, {@link #bytesToInt2(byte[], int)}, {@link #byte2int(byte, byte)}
 * and {@link #short2ByteArrayHigh(short)} are big-endian (high byte first).
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtils() {
    }

    /**
     * @return the bytes as hex digits without separators, "" for null
     */
    public static String byteArray2HexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return the bytes as hex digits separated by one space ("0a 1b"), "" for null
     */
    public static String byteArray2HexStringWithSpace(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Parses hex digits, either case; spaces are skipped and an odd count gets a leading 0.
     *
     * @return the bytes, or null for null input
     * @throws IllegalArgumentException on a character that is not a hex digit
     */
    public static byte[] hexString2ByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * @return the ASCII text of the bytes up to the first zero byte, or null for null input
     */
    public static String asciiByteArray2String(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return new String(data, 0, len, StandardCharsets.US_ASCII);
    }

    /**
     * @return the ASCII bytes of the text, or null for null input
     */
    public static byte[] string2ASCIIByteArray(String str) {
        if (str == null) {
            return null;
        }
        return str.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @return the 8 bits of b, most significant first, e.g. 0x13 gives "00010011"
     */
    public static String byte2BinaryString(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append(((b >> i) & 1) == 1 ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * @return the unsigned 16-bit value of a high and a low byte
     */
    public static int byte2int(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * @return the big-endian 32-bit value of b[offset..offset+3]
     */
    public static int bytesToInt2(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    /**
     * @return value as 4 bytes, big-endian
     */
    public static byte[] int2ByteArray(int value) {
        return intToBytes2(value);
    }

    /**
     * @return value as 4 bytes, little-endian (low byte first)
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * @return value as 4 bytes, big-endian (high byte first)
     */
    public static byte[] intToBytes2(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * @return value as 2 bytes, big-endian (high byte first)
     */
    public static byte[] short2ByteArrayHigh(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * XOR of two blocks of the same length (8 bytes for DES, the callers also pass SM4 blocks).
     *
     * @return a new array, or null when either block is null or their lengths differ
     */
    public static byte[] xor8(byte[] a, byte[] b) {
        return xor(a, b);
    }

    /**
     * XOR of two 16-byte blocks.
     *
     * @return a new array, or null when either block is null or their lengths differ
     */
    public static byte[] xor16(byte[] a, byte[] b) {
        return xor(a, b);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return null;
        }
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }
}
