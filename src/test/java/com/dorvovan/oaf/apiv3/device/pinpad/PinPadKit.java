/*
 * Shared setup and reference crypto for the PIN pad tests. internalPad() puts the engine's pad
 * into a known internal state, and the static helpers compute expected results with JCE and
 * BouncyCastle. No helper adds padding, so callers pass data already cut or padded to whole
 * blocks.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.obmelio.ddiinterface.Ddi;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** What the PIN pad tests share: the pad as the engine hands it out, emptied, and JCE/hex helpers. */
public final class PinPadKit {

    private PinPadKit() {
    }

    /** The engine's pad in internal mode, DES/ECB with a zero IV, DES DUKPT, every key slot empty. */
    static PinPad internalPad() {
        // Every mode is set explicitly, so a test starts from these settings whatever an earlier
        // test left.
        PinPad pinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPinPad();
        pinPad.initPinPad(PinPadTypeEnum.INTERNAL);
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        pinPad.setCipherMode(CipherModeEnum.ECB);
        pinPad.setCipherInitializationVector(new byte[8]);
        pinPad.setDukptAlgorithmMode(DukptAlgorithmModeEnum.DES);
        // Keys are cleared through Ddi.resetKeys and then through format(), whose result must be
        // true.
        Ddi.resetKeys();
        assertTrue(pinPad.format());
        return pinPad;
    }

    /** ECB; a 16-byte DESede key is used as K1 K2 K1. */
    public static byte[] jce(String alg, byte[] key, boolean encrypt, byte[] data) throws Exception {
        return jce(alg, key, encrypt, null, data);
    }

    /** CBC with the IV given, ECB without. */
    public static byte[] jce(String alg, byte[] key, boolean encrypt, byte[] iv, byte[] data) throws Exception {
        byte[] k = key;
        // A 16-byte DESede key grows to 24 bytes by copying bytes 0-7 into 16-23; 8- and 24-byte
        // keys pass unchanged.
        if ("DESede".equals(alg) && key.length == 16) {
            k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
        }
        // NoPadding means data must be a whole number of blocks (8 bytes for DES and DESede, 16
        // for AES), or doFinal throws.
        Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (iv == null) {
            c.init(mode, new SecretKeySpec(k, alg));
        } else {
            c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /** SM4 ECB by BouncyCastle. */
    public static byte[] sm4(byte[] key, boolean encrypt, byte[] data) {
        SM4Engine e = new SM4Engine();
        e.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        // Steps 16 bytes at a time with no padding, so data's length must be a multiple of 16.
        for (int i = 0; i < data.length; i += 16) {
            e.processBlock(data, i, out, i);
        }
        return out;
    }

    public static byte[] xor(byte[] a, byte[] b) {
        // The result has a's length, and b must be at least that long.
        byte[] r = a.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= b[i];
        }
        return r;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    public static byte[] hex(String s) {
        // Two hex digits per byte: a trailing odd character is ignored, and a non-hex pair throws
        // NumberFormatException.
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
