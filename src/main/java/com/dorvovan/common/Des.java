package com.dorvovan.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Software DES (ECB, no padding) by JCE.
 */
public class Des {

    private Des() {
    }

    /**
     * Decrypts data (a multiple of 8 bytes) with an 8-byte DES key.
     *
     * @return the plain bytes, or null on bad input or a cipher error
     */
    public static byte[] des_decrypt(byte[] key, byte[] data) {
        if (key == null || data == null || data.length % 8 != 0) {
            LogUtils.error("des_decrypt parameter error");
            return null;
        }
        try {
            if (key.length != 8) {
                LogUtils.error("des_decrypt key length {}", key.length);
                return null;
            }
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.error("des_decrypt error:{}", e.toString());
            return null;
        }
    }
}
