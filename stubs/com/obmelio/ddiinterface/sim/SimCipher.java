/*
 * Part of the stand-in for the terminal's driver (a device): the block ciphers of the simulated
 * key store, also used by its simulated cards, the HSM part and the simulated external PIN pads.
 * DES/3DES and AES by JCE, SM4 by BouncyCastle; CBC MAC, ANSI X9.19 MAC, CMAC and key check
 * values. Every call works on whole blocks (no padding) and answers null when the key or the data
 * length does not fit. Also the byte helpers the simulated keys and cards share (concat, xor, hex,
 * toHex).
 */
package com.obmelio.ddiinterface.sim;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SimCipher {
    /** Key families: how the bytes of a key slot are used. */
    public static final int FAMILY_DES = 0;
    public static final int FAMILY_SM4 = 1;
    public static final int FAMILY_AES = 2;

    private SimCipher() {
    }

    public static int blockSize(int family) {
        return family == FAMILY_DES ? 8 : 16;
    }

    /**
     * Runs one cipher over data: family chooses DES/3DES (by key length), SM4 or AES; cbc with
     * iv (zeros when null), else ECB.
     */
    public static byte[] crypt(int family, byte[] key, boolean encrypt, boolean cbc, byte[] iv, byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        int bs = blockSize(family);
        if (data.length == 0 || data.length % bs != 0) {
            return null;
        }
        byte[] ivb = new byte[bs];
        if (iv != null) {
            System.arraycopy(iv, 0, ivb, 0, Math.min(bs, iv.length));
        }
        try {
            if (family == FAMILY_SM4) {
                if (key.length != 16) {
                    return null;
                }
                return bcCrypt(new SM4Engine(), key, encrypt, cbc, ivb, data);
            }
            String alg;
            byte[] k;
            if (family == FAMILY_AES) {
                if (key.length != 16 && key.length != 24 && key.length != 32) {
                    return null;
                }
                alg = "AES";
                k = key;
            } else if (key.length == 8) {
                alg = "DES";
                k = key;
            } else if (key.length == 16 || key.length == 24) {
                alg = "DESede";
                k = tripleKey(key);
            } else {
                return null;
            }
            Cipher c = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) {
                c.init(op, new SecretKeySpec(k, alg), new IvParameterSpec(ivb));
            } else {
                c.init(op, new SecretKeySpec(k, alg));
            }
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** AES-CMAC (or TDES-CMAC for a DES key) over data, full block length. */
    public static byte[] cmac(int family, byte[] key, byte[] data) {
        BlockCipher engine;
        byte[] k = key;
        if (family == FAMILY_AES) {
            engine = AESEngine.newInstance();
        } else if (family == FAMILY_SM4) {
            engine = new SM4Engine();
        } else {
            engine = new DESedeEngine();
            k = tripleKey(key);
        }
        try {
            CMac mac = new CMac(engine);
            mac.init(new KeyParameter(k));
            mac.update(data, 0, data.length);
            byte[] out = new byte[mac.getMacSize()];
            mac.doFinal(out, 0);
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A 16-byte 3DES key becomes K1 K2 K1; an 8-byte key K K K (single DES). */
    private static byte[] tripleKey(byte[] key) {
        if (key.length == 24) {
            return key;
        }
        byte[] k = new byte[24];
        if (key.length == 8) {
            System.arraycopy(key, 0, k, 0, 8);
            System.arraycopy(key, 0, k, 8, 8);
            System.arraycopy(key, 0, k, 16, 8);
        } else {
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
        }
        return k;
    }

    private static byte[] bcCrypt(BlockCipher engine, byte[] key, boolean encrypt, boolean cbc, byte[] iv, byte[] data) {
        BlockCipher c = cbc ? CBCBlockCipher.newInstance(engine) : engine;
        if (cbc) {
            c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        } else {
            c.init(encrypt, new KeyParameter(key));
        }
        byte[] out = new byte[data.length];
        int bs = c.getBlockSize();
        for (int off = 0; off < data.length; off += bs) {
            c.processBlock(data, off, out, off);
        }
        return out;
    }

    /** Zero-pads data to a whole number of blocks (at least one). */
    public static byte[] zeroPad(byte[] data, int bs) {
        int len = Math.max(bs, (data.length + bs - 1) / bs * bs);
        return Arrays.copyOf(data, len);
    }

    /** A key's check value: a zero block enciphered under it (ECB), or null. */
    public static byte[] checkValue(int family, byte[] key) {
        return crypt(family, key, true, false, null, new byte[blockSize(family)]);
    }

    /** The CBC MAC: the last block of CBC over data from iv (zeros when null). */
    public static byte[] cbcMac(int family, byte[] key, byte[] iv, byte[] data) {
        byte[] c = crypt(family, key, true, true, iv, data);
        return c == null ? null : Arrays.copyOfRange(c, c.length - blockSize(family), c.length);
    }

    /**
     * ANSI X9.19 over whole 8-byte blocks: single-DES CBC with the key's left 8 bytes from iv
     * (zeros when null), the last block by the whole key (DES/3DES by its length).
     */
    public static byte[] x919(byte[] key, byte[] iv, byte[] data) {
        if (key == null || data == null || data.length == 0 || data.length % 8 != 0) {
            return null;
        }
        int n = data.length - 8;
        byte[] chain = iv == null ? new byte[8] : Arrays.copyOf(iv, 8);
        if (n > 0) {
            byte[] c = crypt(FAMILY_DES, Arrays.copyOf(key, 8), true, true, chain, Arrays.copyOf(data, n));
            if (c == null) {
                return null;
            }
            chain = Arrays.copyOfRange(c, n - 8, n);
        }
        return crypt(FAMILY_DES, key, true, false, null, xor(chain, Arrays.copyOfRange(data, n, n + 8)));
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** a XOR b, as long as a (b repeated when shorter). */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return r;
    }

    /** Upper-case hex of data; "" for null. */
    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
