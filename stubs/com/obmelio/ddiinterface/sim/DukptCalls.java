/*
 * Part of the stand-in for the terminal's driver (a device): the driver's DUKPT calls over the
 * registers of DukptStore (inject, KSN, counter, data encryption and decryption, MAC, delete).
 * Request modes: TDES 0 request / 1 response; AES the driver's usage codes 2 MAC generate,
 * 3 MAC verify, 4 MAC both ways, 5 data encrypt, 6 data decrypt, 7 data both ways. MAC
 * algorithms: 3 ECB (XOR of the blocks, enciphered over its hex form), 4 CBC (zero IV, zero
 * padded), 5 X9.19 (TDES keys), 6 CMAC. PIN blocks from the secure keyboard's PIN. Return codes: 0, -1 no register / wrong kind / failure,
 * -2 bad arguments, -3 the KSN counter is spent.
 */
package com.obmelio.ddiinterface.sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class DukptCalls {
    private DukptCalls() {
    }

    public static int inject(boolean aes, int group, int index, boolean bdk, int keyType, byte[] key, int keyLen,
                             byte[] ksn, int ksnLen) {
        if (key == null || ksn == null || keyLen <= 0 || keyLen > key.length || ksnLen <= 0 || ksnLen > ksn.length) {
            return -2;
        }
        byte[] k = Arrays.copyOf(key, keyLen);
        byte[] s = Arrays.copyOf(ksn, ksnLen);
        return aes ? DukptStore.injectAes(group, index, bdk, keyType, k, s) : DukptStore.injectTdes(group, index, bdk, k, s);
    }

    public static int getKsn(boolean aes, int group, int index, int[] len, byte[] out) {
        DukptStore.Reg reg = DukptStore.get(group, index);
        if (reg == null || reg.aes != aes) {
            return -1;
        }
        byte[] ksn = reg.ksn();
        if (out == null || out.length < ksn.length) {
            return -2;
        }
        System.arraycopy(ksn, 0, out, 0, ksn.length);
        if (len != null && len.length > 0) {
            len[0] = ksn.length;
        }
        return 0;
    }

    public static int add(boolean aes, int group, int index, int count) {
        DukptStore.Reg reg = DukptStore.get(group, index);
        if (reg == null || reg.aes != aes) {
            return -1;
        }
        return DukptStore.add(reg, count);
    }

    /**
     * Data encryption (encrypt) or decryption with the register's data key: whole blocks, ECB or
     * CBC with iv. aes null: the register's own kind.
     */
    public static int data(Boolean aes, int group, int index, int requestMode, boolean cbc, byte[] iv, byte[] in,
                           int len, byte[] out, int[] outLen, boolean encrypt) {
        DukptStore.Reg reg = DukptStore.get(group, index);
        if (reg == null || (aes != null && reg.aes != aes)) {
            return -1;
        }
        if (in == null || out == null || len <= 0 || len > in.length || len > out.length) {
            return -2;
        }
        byte[] key;
        int family;
        if (reg.aes) {
            key = DukptStore.aesKey(reg, requestMode == 5 ? DukptStore.AES_DATA_ENC
                    : requestMode == 6 ? DukptStore.AES_DATA_DEC : DukptStore.AES_DATA_BOTH, reg.keyType);
            family = DukptStore.familyOf(reg.keyType);
        } else {
            key = DukptStore.tdesKey(reg, requestMode == 0 ? DukptStore.TDES_DATA_REQUEST : DukptStore.TDES_DATA_RESPONSE);
            family = SimCipher.FAMILY_DES;
        }
        byte[] r = SimCipher.crypt(family, key, encrypt, cbc, iv, Arrays.copyOf(in, len));
        if (r == null) {
            return -2;
        }
        System.arraycopy(r, 0, out, 0, r.length);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = r.length;
        }
        return 0;
    }

    public static int mac(Boolean aes, int group, int index, int alg, int requestMode, byte[] in, int len, byte[] out) {
        DukptStore.Reg reg = DukptStore.get(group, index);
        if (reg == null || (aes != null && reg.aes != aes)) {
            return -1;
        }
        if (in == null || out == null || len < 0 || len > in.length) {
            return -2;
        }
        byte[] key;
        int family;
        if (reg.aes) {
            key = DukptStore.aesKey(reg, requestMode == 2 ? DukptStore.AES_MAC_GEN
                    : requestMode == 3 ? DukptStore.AES_MAC_VERIFY : DukptStore.AES_MAC_BOTH, reg.keyType);
            family = DukptStore.familyOf(reg.keyType);
        } else {
            key = DukptStore.tdesKey(reg, requestMode == 0 ? DukptStore.TDES_MAC_REQUEST : DukptStore.TDES_MAC_RESPONSE);
            family = SimCipher.FAMILY_DES;
        }
        byte[] mac = mac(family, key, alg, Arrays.copyOf(in, len));
        if (mac == null || out.length < mac.length) {
            return -1;
        }
        System.arraycopy(mac, 0, out, 0, mac.length);
        return 0;
    }

    /**
     * PIN block of the PIN on the secure keyboard (SimPinEntry) under the register's PIN key: ISO
     * 9564 format from mode bits 8..10; pan the card number in ASCII (mode bit 31) or its 12
     * packed digits (6 or 8 bytes); no pan: the card the secure reader holds (SredCard).
     */
    public static int pinBlock(Boolean aes, int mode, int group, int index, int panLen, byte[] pan, int[] outLen,
                               byte[] out) {
        DukptStore.Reg reg = DukptStore.get(group, index);
        String pin = SimPinEntry.pin();
        if (reg == null || (aes != null && reg.aes != aes) || pin == null) {
            return -1;
        }
        String card = SredCard.pan();
        if (pan != null && panLen > 0 && panLen <= pan.length) {
            if ((mode & 0x80000000) != 0) {
                card = new String(pan, 0, panLen, StandardCharsets.US_ASCII);
            } else {
                byte[] d = Arrays.copyOfRange(pan, Math.max(0, panLen - 6), panLen);
                card = SimCipher.toHex(d) + "0";
            }
        }
        int family = reg.aes ? DukptStore.familyOf(reg.keyType) : SimCipher.FAMILY_DES;
        byte[] key = reg.aes ? DukptStore.aesKey(reg, DukptStore.AES_PIN, reg.keyType)
                : DukptStore.tdesKey(reg, DukptStore.TDES_PIN);
        byte[] block = SimPinBlock.encipher(family, key, (mode >> 8) & 0x7, pin, card);
        if (block == null || out == null || out.length < block.length) {
            return -1;
        }
        System.arraycopy(block, 0, out, 0, block.length);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = block.length;
        }
        return 0;
    }

    /** mode 1 deletes every register, 0 the one named. */
    public static int delete(int mode, int group, int index) {
        if (mode == 1) {
            DukptStore.clear();
            return 0;
        }
        return DukptStore.delete(group, index) ? 0 : -1;
    }

    /**
     * The driver's MAC algorithms (also for DdiKeys' work-key MAC): 3 ECB, 4 CBC, 5 X9.19 (the key's
     * first 16 bytes; a single DES key twice), 6 CMAC; null for another algorithm or a key that does not fit.
     */
    public static byte[] mac(int family, byte[] key, int alg, byte[] data) {
        int bs = SimCipher.blockSize(family);
        switch (alg) {
            case 3: {
                byte[] x = new byte[bs];
                byte[] p = SimCipher.zeroPad(data, bs);
                for (int i = 0; i < p.length; i++) {
                    x[i % bs] ^= p[i];
                }
                byte[] hex = SimCipher.toHex(x).getBytes(StandardCharsets.US_ASCII);
                byte[] c = SimCipher.crypt(family, key, true, false, null, Arrays.copyOf(hex, bs));
                for (int i = 0; i < bs; i++) {
                    c[i] ^= hex[bs + i];
                }
                c = SimCipher.crypt(family, key, true, false, null, c);
                return Arrays.copyOf(SimCipher.toHex(c).getBytes(StandardCharsets.US_ASCII), bs);
            }
            case 4:
                return SimCipher.cbcMac(family, key, null, SimCipher.zeroPad(data, bs));
            case 5:
                if (family != SimCipher.FAMILY_DES) {
                    return null;
                }
                return SimCipher.x919(key.length > 16 ? Arrays.copyOf(key, 16) : key, null, SimCipher.zeroPad(data, 8));
            case 6:
                return SimCipher.cmac(family, key, data);
            default:
                return null;
        }
    }
}
