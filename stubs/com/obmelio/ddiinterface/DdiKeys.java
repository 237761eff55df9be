/*
 * Stand-in for the terminal's driver (a device): key store, DUKPT, PIN and the secure PIN pad.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 *
 * The key store (sim.SimKeyStore) keeps clear keys in slots by area (0 master, 1 work, 2
 * terminal protection, 3 authorisation) and index; the cipher calls run real DES/3DES/AES (JCE)
 * and SM4 (BouncyCastle) on them (sim.SimCipher). Return codes: 0 success, -1 failure (missing
 * key, an SM4 or AES call on a key of another family, bad length), -2 bad arguments.
 *
 * PIN entry (ddi_pin_*) runs on the simulated secure keyboard (sim.SimPinEntry: keys the host
 * presses through PinControl.press); the PIN stays in the driver and the PIN block calls build
 * ISO 9564 blocks from it (sim.SimPinBlock).
 *
 * The physical key reader (ddi_key_read) takes the same keys outside a PIN entry; the pad's
 * command channel (ddi_pinpad_deal_cmd) answers the EPS PIN block.
 *
 * DUKPT registers (sim.DukptStore, sim.DukptCalls: TDES and AES DUKPT); the rest of the pad's
 * command channel (sim.PadCommands: NETS, TR-31 (sim.Tr31), HMAC, transport keys); the PIN
 * pad's own RSA slots (sim.RsaSlots; DdiHsm's RSA calls hand group 0 slots to it).
 * The SRED customised cipher text comes from the card the secure reader holds (sim.SredCard).
 * Not simulated yet (they answer -1): the other SRED cipher reads.
 *
 * Host-facing members (play the world outside): resetKeys() (empties every key slot and the
 * certificate slots and the manager passwords, as a fresh terminal).
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.DukptCalls;
import com.obmelio.ddiinterface.sim.DukptStore;
import com.obmelio.ddiinterface.sim.PadCommands;
import com.obmelio.ddiinterface.sim.RsaSlots;
import com.obmelio.ddiinterface.sim.SredCard;
import com.obmelio.ddiinterface.sim.SimCipher;
import com.obmelio.ddiinterface.sim.SimKeyStore;
import com.obmelio.ddiinterface.sim.SimPinBlock;
import com.obmelio.ddiinterface.sim.SimPinEntry;
import com.obmelio.ddiinterface.sim.SimSecureKeyEntry;
import com.obmelio.ddiinterface.struct.StrHkey;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DdiKeys extends DdiSys {

    private static final int OK = 0;
    private static final int ERR = -1;
    private static final int ERR_PARAM = -2;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The key the last ddi_innerkey_decrypt produced, for ddi_innerkey_ioctl_tkey_inject. */
    private static byte[] sTransferKey;
    private static final Map<Long, byte[]> CERTS = new HashMap<>();
    private static byte[] sLayout = "1234567890".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    // ---- host-facing ----

    public static synchronized void resetKeys() {
        SimKeyStore.clear();
        DukptStore.clear();
        PadCommands.reset();
        RsaSlots.clear();
        SimPinEntry.stop();
        SimSecureKeyEntry.reset();
        sTransferKey = null;
        CERTS.clear();
    }

    // ---- inner key store ----

    public static int ddi_innerkey_open() {
        return OK;
    }

    public static int ddi_innerkey_close() {
        return OK;
    }

    /** Stores a clear key in a slot of the area; the algorithm follows the length (DES family). */
    public static int ddi_innerkey_inject(int area, int index, byte[] key) {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return ERR_PARAM;
        }
        SimKeyStore.put(area, index, key, SimKeyStore.algForLength(key.length));
        return OK;
    }

    /** Stores the key the last ddi_innerkey_decrypt produced in a slot of the area. */
    public static synchronized int ddi_innerkey_ioctl_tkey_inject(int area, int index) {
        if (sTransferKey == null) {
            return ERR;
        }
        SimKeyStore.put(area, index, sTransferKey, SimKeyStore.algForLength(sTransferKey.length));
        sTransferKey = null;
        return OK;
    }

    /** Stores a clear master key with the given algorithm code. */
    public static int ddi_innerkey_update_mk(byte alg, int index, byte[] key, int len) {
        if (key == null || len <= 0 || len > key.length || !lengthFits(alg, len)) {
            return ERR_PARAM;
        }
        SimKeyStore.put(SimKeyStore.AREA_MASTER, index, Arrays.copyOf(key, len), alg);
        return OK;
    }

    /**
     * Stores a master key sent encrypted under a terminal protection key (area 2): decrypted with
     * that key's algorithm in the cipher mode given (0 ECB, 1 CBC with iv).
     */
    public static int ddi_innerkey_update_mk_cipher(byte alg, byte tekIndex, byte mkIndex, byte cipherMode, byte[] iv,
                                                    byte[] keyData, int len, byte checkMode, byte[] checkValue) {
        return storeDeciphered(SimKeyStore.AREA_TEK, tekIndex, SimKeyStore.AREA_MASTER, mkIndex, alg, cipherMode, iv,
                keyData, len, checkValue, checkValue == null ? 0 : checkValue.length);
    }

    /**
     * Stores a work key sent encrypted under a master key: decrypted with the master key's
     * algorithm in the cipher mode given (0 ECB, 1 CBC with iv); checkValue gets the work key's
     * check value (a zero block encrypted under it).
     */
    public static int ddi_innerkey_update_wk(byte alg, int mkIndex, int wkIndex, byte cipherMode, byte[] iv,
                                             byte[] keyData, int len, byte[] checkValue, int checkLen) {
        return storeDeciphered(SimKeyStore.AREA_MASTER, mkIndex, SimKeyStore.AREA_WORK, wkIndex, alg, cipherMode, iv,
                keyData, len, checkValue, checkLen);
    }

    /** Deciphers keyData under the key at (byArea, byIndex) and stores the clear key at (area, index) with alg. */
    private static int storeDeciphered(int byArea, int byIndex, int area, int index, byte alg, byte cipherMode,
                                       byte[] iv, byte[] keyData, int len, byte[] checkValue, int checkLen) {
        SimKeyStore.Key by = SimKeyStore.get(byArea, byIndex);
        if (by == null) {
            return ERR;
        }
        if (keyData == null || len <= 0 || len > keyData.length) {
            return ERR_PARAM;
        }
        byte[] clear = SimCipher.crypt(by.family(), by.value, false, cipherMode == 1, iv, Arrays.copyOf(keyData, len));
        if (clear == null || !lengthFits(alg, clear.length)) {
            return ERR;
        }
        SimKeyStore.put(area, index, clear, alg);
        fillCheckValue(alg, clear, checkValue, checkLen);
        return OK;
    }

    /** @return 0 when the slot holds a key, -1 when it is empty */
    public static int ddi_innerkey_ioctl_key_check(int area, int index) {
        return SimKeyStore.get(area, index) != null ? OK : ERR;
    }

    /** @return 0 when a key was deleted, -1 when the slot was empty */
    public static int ddi_innerkey_delete_key(int area, int index) {
        return SimKeyStore.remove(area, index) ? OK : ERR;
    }

    /** Legacy DES/3DES ECB encryption with a key slot. */
    public static int ddi_innerkey_encrypt(int area, int index, int len, byte[] in, byte[] out) {
        return des(area, index, true, 0, null, in, len, out);
    }

    /** Legacy DES/3DES ECB decryption with a key slot; the result is kept for tkey_inject. */
    public static int ddi_innerkey_decrypt(int area, int index, int len, byte[] in, byte[] out) {
        int ret = des(area, index, false, 0, null, in, len, out);
        if (ret == OK) {
            synchronized (DdiKeys.class) {
                sTransferKey = Arrays.copyOf(out, len);
            }
        }
        return ret;
    }

    /** DES/3DES with a key slot, mode 0 ECB or 1 CBC with iv. */
    public static int ddi_innerkey_des_encrypt(int area, int index, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        return des(area, index, true, mode, iv, in, len, out);
    }

    public static int ddi_innerkey_des_decrypt(int area, int index, int reserved, int mode, byte[] iv, byte[] in, int len,
                                               byte[] out) {
        return des(area, index, false, mode, iv, in, len, out);
    }

    /** SM4 with a key slot, mode 0 ECB or 1 CBC with iv; outLen gets the length written. */
    public static int ddi_innerkey_nes_sm4_encrypt(int area, int index, byte mode, byte[] iv, byte[] in, int len,
                                                   byte[] out, int[] outLen) {
        return run(SimCipher.FAMILY_SM4, area, index, true, mode, iv, in, len, out, outLen);
    }

    public static int ddi_innerkey_nes_sm4_decrypt(int area, int index, int reserved, byte mode, byte[] iv, byte[] in,
                                                   int len, byte[] out, int[] outLen) {
        return run(SimCipher.FAMILY_SM4, area, index, false, mode, iv, in, len, out, outLen);
    }

    /** AES with a key slot, mode 0 ECB or 1 CBC with iv. */
    public static int ddi_innerkey_aes_encrypt(int area, int index, byte mode, byte[] iv, byte[] in, int len, byte[] out) {
        return run(SimCipher.FAMILY_AES, area, index, true, mode, iv, in, len, out, null);
    }

    public static int ddi_innerkey_aes_decrypt(int area, int index, int reserved, byte mode, byte[] iv, byte[] in,
                                               int len, byte[] out) {
        return run(SimCipher.FAMILY_AES, area, index, false, mode, iv, in, len, out, null);
    }

    /**
     * Single DES (ECB) with one half of a key slot: half 0 the left 8 bytes, 1 the right 8 bytes
     * (a single-length key is its own halves). The result goes to hkey's output.
     */
    public static int ddi_innerkey_ioctl_hkey_encrypt(StrHkey hkey) {
        return hkey(hkey, true);
    }

    public static int ddi_innerkey_ioctl_hkey_decrypt(StrHkey hkey) {
        return hkey(hkey, false);
    }

    /**
     * Driver requests by number. 9 computes a MAC with a work key slot: in = alg (4 CBC, 5 X9.19,
     * 6 CMAC), 4 reserved bytes, the slot (4 bytes, low byte first), the data length (4 bytes, low
     * byte first), the data. CBC is the zero-IV CBC MAC over zero-padded data with the whole key;
     * X9.19 runs the chain with the left half and ends with decrypt right / encrypt left; CMAC is
     * the block cipher's CMAC. Other requests answer -1.
     */
    public static int ddi_innerkey_ioctl_for_java(int cmd, int len, byte[] in, int[] outLen, byte[] out) {
        if (cmd != 9 || in == null || len < 13 || len > in.length) {
            return ERR;
        }
        int alg = in[0];
        int index = leInt(in, 5);
        int dataLen = leInt(in, 9);
        if (dataLen < 0 || 13 + dataLen > len) {
            return ERR_PARAM;
        }
        SimKeyStore.Key key = SimKeyStore.get(SimKeyStore.AREA_WORK, index);
        if (key == null) {
            return ERR;
        }
        byte[] data = Arrays.copyOfRange(in, 13, 13 + dataLen);
        if (alg < 4 || alg > 6) {
            return ERR_PARAM;
        }
        byte[] mac = DukptCalls.mac(key.family(), key.value, alg, data);
        if (mac == null || out == null) {
            return ERR;
        }
        int n = Math.min(mac.length, out.length);
        System.arraycopy(mac, 0, out, 0, n);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = n;
        }
        return OK;
    }

    /**
     * Data with an authorisation key (area 3): mode 1 encrypt / 0 decrypt, alg 0 DES / 3 SM4, part
     * 0 left half, 1 right half, 2 whole key (DES), cipher 0 ECB / 1 CBC with iv.
     */
    public static int ddi_auk_data_process(byte mode, byte alg, byte aukIndex, int part, byte cipher, byte[] iv,
                                           byte[] in, int len, byte[] out) {
        SimKeyStore.Key key = SimKeyStore.get(SimKeyStore.AREA_AUK, aukIndex);
        if (key == null) {
            return ERR;
        }
        if (in == null || out == null || len <= 0 || len > in.length || len > out.length) {
            return ERR_PARAM;
        }
        int family = alg == 3 ? SimCipher.FAMILY_SM4 : SimCipher.FAMILY_DES;
        byte[] k = key.value;
        if (family == SimCipher.FAMILY_DES && part != 2 && k.length >= 16) {
            k = part == 0 ? Arrays.copyOf(k, 8) : Arrays.copyOfRange(k, 8, 16);
        }
        byte[] r = SimCipher.crypt(family, k, mode == 1, cipher == 1, iv, Arrays.copyOf(in, len));
        if (r == null) {
            return ERR;
        }
        System.arraycopy(r, 0, out, 0, len);
        return OK;
    }

    /**
     * PIN block of the PIN entered in the current session: a format 0 PIN field as wide as the
     * PAN field given (8 bytes DES, 16 bytes SM4/AES), XORed with it and enciphered with the work
     * key slot (alg 0 DES family, 3 SM4, 4..6 AES; mode 0 ECB, 1 CBC with iv).
     */
    public static int ddi_innerkey_get_pinblock_encrypt(byte alg, int index, byte mode, byte[] iv, int panLen,
                                                        byte[] pan, int[] outLen, byte[] out) {
        SimKeyStore.Key key = SimKeyStore.get(SimKeyStore.AREA_WORK, index);
        String pin = SimPinEntry.pin();
        if (key == null || pin == null) {
            return ERR;
        }
        if (pan == null || panLen <= 0 || panLen > pan.length || out == null || out.length < panLen) {
            return ERR_PARAM;
        }
        byte[] block = SimPinBlock.encipherWithPanField(SimKeyStore.familyOf(alg), key.value, pin,
                Arrays.copyOf(pan, panLen), mode, iv);
        if (block == null) {
            return ERR;
        }
        System.arraycopy(block, 0, out, 0, block.length);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = block.length;
        }
        return OK;
    }

    /** Account data encryption with a DUKPT data key: mode 0x10 response key, 0x01 CBC with iv. */
    public static int ddi_innerkey_account_encrypt(int mode, int group, int index, byte[] in, int len, byte[] iv,
                                                   byte[] out) {
        return DukptCalls.data(false, group, index, (mode & 0x10) >> 4, (mode & 1) == 1, iv, in, len, out, null, true);
    }

    /** Fills out with len random bytes. */
    public static int ddi_security_rand(int len, byte[] out) {
        if (out == null || len <= 0 || len > out.length) {
            return ERR_PARAM;
        }
        byte[] r = new byte[len];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, out, 0, len);
        return OK;
    }

    // ---- remote key certificates ----

    public static synchronized int ddi_save_rki_cert(int index, int type, int len, byte[] data) {
        if (data == null || len <= 0 || len > data.length) {
            return ERR_PARAM;
        }
        CERTS.put(((long) type << 32) | (index & 0xFFFFFFFFL), Arrays.copyOf(data, len));
        return OK;
    }

    public static synchronized int ddi_get_rki_cert(int index, int type, int[] len, byte[] out) {
        byte[] cert = CERTS.get(((long) type << 32) | (index & 0xFFFFFFFFL));
        if (cert == null) {
            return ERR;
        }
        if (out == null || out.length < cert.length || len == null) {
            return ERR_PARAM;
        }
        System.arraycopy(cert, 0, out, 0, cert.length);
        len[0] = cert.length;
        return OK;
    }

    // ---- the pad's command channel and secret data (not simulated yet); RSA slots are DdiHsm's ----

    public static int ddi_pinpad_opendevice(int mode, int[] handle) {
        if (handle == null || handle.length == 0) {
            return ERR_PARAM;
        }
        handle[0] = 1;
        return OK;
    }

    public static int ddi_pinpad_closedevice(int mode, int[] handle) {
        return OK;
    }

    /**
     * The pad's command channel: data is tag, 2-byte length (high byte first), value. Mode 11
     * command 1 is the EPS PIN block: tag 2 the PIN key's work slot, 3 the cipher mode (0 ECB, 1
     * CBC), 4 the IV, 5 the 6-byte transaction number; the clear block is the format 0 PIN field
     * XORed with 00 00 and the transaction number (the tree does not say more: chosen here), and
     * the answer is tag 01, length 8, the enciphered block. Mode 16 is the secure key entry
     * (sim.SimSecureKeyEntry). Other modes are not simulated yet.
     */
    public static int ddi_pinpad_deal_cmd(int handle, int mode, int cmd, int len, byte[] in, int[] outLen, byte[] out) {
        if (mode == 16 && cmd != 9) {
            return SimSecureKeyEntry.deal(cmd, parseTlv(in, len), outLen, out);
        }
        if (mode != 11 || cmd != 1) { // NETS, DUKPT, TR-31, HMAC, transport keys
            return PadCommands.deal(mode, cmd, len, in, outLen, out);
        }
        Map<Integer, byte[]> tlv = parseTlv(in, len);
        byte[] slot = tlv.get(2);
        byte[] isn = tlv.get(5);
        String pin = SimPinEntry.pin();
        if (slot == null || slot.length != 2 || isn == null || isn.length != 6 || pin == null) {
            return ERR_PARAM;
        }
        SimKeyStore.Key key = SimKeyStore.get(SimKeyStore.AREA_WORK, ((slot[0] & 0xFF) << 8) | (slot[1] & 0xFF));
        if (key == null || key.family() != SimCipher.FAMILY_DES) {
            return ERR;
        }
        byte[] cipherMode = tlv.get(3);
        byte[] panField = new byte[8];
        System.arraycopy(isn, 0, panField, 2, 6);
        byte[] block = SimPinBlock.encipherWithPanField(SimCipher.FAMILY_DES, key.value, pin, panField,
                cipherMode != null && cipherMode.length == 1 ? cipherMode[0] : 0, tlv.get(4));
        if (block == null || out == null || out.length < 11) {
            return ERR;
        }
        out[0] = 0x01;
        out[1] = 0x00;
        out[2] = 0x08;
        System.arraycopy(block, 0, out, 3, 8);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = 11;
        }
        return OK;
    }

    private static Map<Integer, byte[]> parseTlv(byte[] in, int len) {
        Map<Integer, byte[]> tlv = new HashMap<>();
        int off = 0;
        while (in != null && off + 3 <= Math.min(len, in.length)) {
            int tag = in[off] & 0xFF;
            int l = ((in[off + 1] & 0xFF) << 8) | (in[off + 2] & 0xFF);
            off += 3;
            if (off + l > Math.min(len, in.length)) {
                break;
            }
            tlv.put(tag, Arrays.copyOfRange(in, off, off + l));
            off += l;
        }
        return tlv;
    }

    /**
     * A master key from clear data: the data is the key (dataFormat 1: as ASCII hex digits), alg
     * 0 DES family / 3 SM4 / 4 AES; loadFormat and alt are not simulated.
     */
    public static int ddi_pinpad_loadmkdata(int handle, int loadFormat, byte alg, int index, int dataFormat, int alt,
                                            int len, byte[] data) {
        if (data == null || len <= 0 || len > data.length) {
            return ERR_PARAM;
        }
        byte[] key = Arrays.copyOf(data, len);
        if (dataFormat == 1) {
            key = new java.math.BigInteger("01" + new String(key, java.nio.charset.StandardCharsets.US_ASCII), 16)
                    .toByteArray();
            key = Arrays.copyOfRange(key, 1, key.length);
        }
        return ddi_innerkey_update_mk(alg == 0 ? (byte) SimKeyStore.algForLength(key.length) : alg, index, key, key.length);
    }

    /** PIN block with no PAN given (P2PE: the PAN would come from the secure reader). */
    public static int ddi_pinpad_getpinblock(int handle, int mode, int group, int index, int panLen, byte[] pan,
                                             int[] outLen, byte[] out) {
        return pinBlock(mode, index, panLen, pan, outLen, out);
    }

    /**
     * PIN block of the PIN entered in the current session, in the ISO 9564 format of mode bits
     * 8..10 with the cipher of its low byte (0 DES family, 3 SM4, 4 AES), enciphered with the work
     * key slot; pan is the card number in ASCII. Also answers GeneralDdi's call.
     */
    static int pinBlock(int mode, int index, int panLen, byte[] pan, int[] outLen, byte[] out) {
        SimKeyStore.Key key = SimKeyStore.get(SimKeyStore.AREA_WORK, index);
        String pin = SimPinEntry.pin();
        if (key == null || pin == null) {
            return ERR;
        }
        String card = pan == null || panLen <= 0 ? null
                : new String(pan, 0, Math.min(panLen, pan.length), java.nio.charset.StandardCharsets.US_ASCII);
        byte[] block = SimPinBlock.encipher(SimKeyStore.familyOf(mode & 0xFF), key.value, (mode >> 8) & 0x7, pin, card);
        if (block == null || out == null || out.length < block.length) {
            return ERR;
        }
        System.arraycopy(block, 0, out, 0, block.length);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = block.length;
        }
        return OK;
    }


    // ---- PIN entry on the secure keyboard (sim.SimPinEntry; the host presses keys) ----

    /**
     * Opens an entry session of minLen..maxLen digits on the secure keyboard: mode 1 a PIN (at
     * most 12), 0 card data typed by hand (at most 19), or, in secure key entry, a key component
     * in hex (at most 64); timeout in ms (0: none).
     */
    public static int ddi_pin_input(int minLen, int maxLen, int timeout, int mode) {
        boolean keyEntry = SimSecureKeyEntry.isKeyMode();
        if (minLen < 0 || maxLen < minLen || maxLen > (keyEntry ? 64 : mode == 0 ? 19 : 12)) {
            return ERR_PARAM;
        }
        SimPinEntry.start(minLen, maxLen, timeout, keyEntry);
        return OK;
    }

    /**
     * The next key of the session: 0 with key[0] '*' for a digit, 13 enter, 24 cancel, -2 clear;
     * -100 with key[0] the key under the finger (blind pad); -3 when no key waits, -2 (no key)
     * after the timeout, -1 without a session.
     */
    public static int ddi_pin_input_press(byte[] key) {
        if (key == null || key.length == 0) {
            return ERR_PARAM;
        }
        if (!SimPinEntry.isActive()) {
            return ERR;
        }
        switch (SimPinEntry.nextEvent()) {
            case SimPinEntry.EVT_DIGIT:
                key[0] = '*';
                return OK;
            case SimPinEntry.EVT_ENTER:
                key[0] = 13;
                return OK;
            case SimPinEntry.EVT_CANCEL:
                key[0] = 24;
                return OK;
            case SimPinEntry.EVT_CLEAR:
                key[0] = -2;
                return OK;
            case SimPinEntry.EVT_TIMEOUT:
                return -2;
            case SimPinEntry.EVT_HOVER:
                key[0] = (byte) SimPinEntry.hoverKey();
                return -100;
            default:
                return -3;
        }
    }

    /** Ends the session and wipes the PIN. */
    public static int ddi_pin_input_cancel() {
        SimPinEntry.stop();
        return OK;
    }

    /** Older form: format 0 DES PIN block with an 8-byte PAN field, ECB. */
    public static int ddi_pin_getonlinepinblock(int mode, int index, int panLen, byte[] pan, byte[] out) {
        return ddi_innerkey_get_pinblock_encrypt((byte) 0, index, (byte) 0, null, panLen, pan, null, out);
    }

    /** The digit keys' order on the keyboard (ASCII), as the last random mode laid them out. */
    public static synchronized int ddi_pin_getPinRandom(byte[] out) {
        if (out == null || out.length < 10) {
            return ERR_PARAM;
        }
        System.arraycopy(sLayout, 0, out, 0, 10);
        return OK;
    }

    /** 0 random digit keys (shuffled now), 1 fixed, 2 accessibility (fixed): 1..9, 0. */
    public static synchronized int ddi_pin_set_random_mode(int mode) {
        byte[] keys = "1234567890".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        if (mode == 0) {
            for (int i = keys.length - 1; i > 0; i--) {
                int j = RANDOM.nextInt(i + 1);
                byte t = keys[i];
                keys[i] = keys[j];
                keys[j] = t;
            }
        }
        sLayout = keys;
        return OK;
    }

    /** 0: the clear key clears the PIN; 1: it deletes the last digit. */
    public static int ddi_pin_set_clear_mode(int mode) {
        SimPinEntry.setClearMode(mode);
        return OK;
    }

    public static int ddi_enter_pinMode(int mode, int[] property) {
        return OK;
    }

    public static int ddi_exit_pinMode() {
        return OK;
    }

    public static int ddi_key_open() {
        return OK;
    }

    public static int ddi_key_close() {
        return OK;
    }

    /** Drops the keys pressed so far. */
    public static int ddi_key_clear() {
        SimPinEntry.clearKeys();
        return OK;
    }

    /**
     * The next physical key: returns 1 with key[0] 1..9 for '1'..'9', 11 for '0', 13 cancel, 14
     * clear, 15 enter; 0 when no key waits.
     */
    public static int ddi_key_read(int[] key) {
        if (key == null || key.length == 0) {
            return ERR_PARAM;
        }
        char c = SimPinEntry.nextKey();
        if (c >= '1' && c <= '9') {
            key[0] = c - '0';
        } else if (c == '0') {
            key[0] = 11;
        } else if (c == SimPinEntry.KEY_CANCEL) {
            key[0] = 13;
        } else if (c == SimPinEntry.KEY_CLEAR) {
            key[0] = 14;
        } else if (c == SimPinEntry.KEY_ENTER) {
            key[0] = 15;
        } else {
            return 0;
        }
        return 1;
    }

    // ---- DUKPT (registers in sim.DukptStore, calls in sim.DukptCalls) ----

    public static int ddi_dukpt_open() {
        return OK;
    }

    public static int ddi_dukpt_close() {
        return OK;
    }

    public static int ddi_dukpt_inject(byte group, byte index, int mode, byte[] key, byte keyLen, byte[] ksn, byte ksnLen) {
        return DukptCalls.inject(false, group, index, mode == 2, 0, key, keyLen & 0xFF, ksn, ksnLen & 0xFF);
    }

    public static int ddi_dukpt_inject_aes(int mode, byte algType, byte group, byte index, byte algId, byte keyType,
                                           byte[] key, byte keyLen, byte[] ksn, byte ksnLen) {
        return DukptCalls.inject(true, group, index, algId == 2, keyType, key, keyLen & 0xFF, ksn, ksnLen & 0xFF);
    }

    public static int ddi_dukpt_encrypt(int group, int index, byte mode, byte[] iv, int requestMode, byte[] in, int len,
                                        byte[] out) {
        return DukptCalls.data(false, group, index, requestMode, mode == 1, iv, in, len, out, null, true);
    }

    /** AES DUKPT data encryption: cbc 1 CBC with iv, usage the driver's usage code. */
    public static int ddi_dukpt_encrypt_aes(int keyType, byte group, byte index, byte cbc, byte[] iv, byte usage,
                                            byte[] in, int len, byte[] out) {
        return DukptCalls.data(true, group, index, usage, cbc == 1, iv, in, len, out, null, true);
    }

    public static int ddi_dukpt_get_mac(byte group, int index, int alg, int mode, byte[] in, int len, byte[] out) {
        return DukptCalls.mac(false, group, index, alg, mode, in, len, out);
    }

    public static int ddi_dukpt_get_pin(byte group, int index, int mode, byte[] pan, byte[] out) {
        return DukptCalls.pinBlock(false, mode, group, index, pan == null ? 0 : pan.length, pan, null, out);
    }

    public static int ddi_dukpt_getksn(int group, int index, int[] len, byte[] ksn) {
        return DukptCalls.getKsn(false, group, index, len, ksn);
    }

    public static int ddi_dukpt_getksn_aes(int mode, byte algType, byte group, byte index, int[] len, byte[] ksn) {
        return DukptCalls.getKsn(true, group, index, len, ksn);
    }

    public static int ddi_dukpt_add_ksncnt(int group, int index, byte count) {
        return DukptCalls.add(false, group, index, count);
    }

    public static int ddi_dukpt_add_ksncnt_aes(int mode, byte algType, byte group, byte index, byte count) {
        return DukptCalls.add(true, group, index, count);
    }

    public static int ddi_dukpt_calculate_pinblock(int mode, int algType, byte group, byte index, byte pinAlg, int panLen,
                                                   byte[] pan, int[] outLen, byte[] out) {
        return DukptCalls.pinBlock(algType != 0, mode, group, index, panLen, pan, outLen, out);
    }

    // ---- SRED (secure reading): not simulated yet ----

    public static int ddi_security_sred_read_cipher(int cipherType, int aesDukptMode, int keyType, int group, int index,
                                                    int alg, int requestMode, int cipherMode, byte[] iv, int leftLen,
                                                    byte[] left, int rightLen, byte[] right, int paddingMode,
                                                    byte paddingChar, int[] outLen, byte[] out) {
        return ERR;
    }

    /** The card the secure reader holds, laid out by the rules and enciphered (sim.SredCard). */
    public static int ddi_security_sred_read_cipher_transArmor(int algType, int keyScheme, int group, int index,
                                                               byte algorithm, int requestMode, int cipherMode, byte[] iv,
                                                               int rulesLen, byte[] rules, int paddingMode,
                                                               byte paddingChar, int[] outLen, byte[] out) {
        return SredCard.customizedCipher(keyScheme, group, index, algorithm, requestMode, cipherMode, iv, rules, rulesLen,
                paddingMode, paddingChar, outLen, out);
    }

    public static int ddi_security_sred_pan_mask(int preLen, int sufLen, int[] outLen, byte[] out) {
        return ERR;
    }

    /**
     * Card data typed in the current session (DdiSys's area; here until main has it): for an app
     * in the secure-reading whitelist it comes back in clear (len[0] digits, ASCII) with -16;
     * otherwise the driver keeps it (-40) for the SRED cipher reads.
     */
    public static int ddi_sys_input_card_read(byte[] len, byte[] out) {
        String typed = SimPinEntry.pin();
        if (typed == null) {
            return ERR;
        }
        if (ddi_sys_check_app_sred_whitelist() != 0) {
            return -40;
        }
        if (len == null || len.length == 0 || out == null || out.length < typed.length()) {
            return ERR_PARAM;
        }
        byte[] b = typed.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, b.length);
        len[0] = (byte) b.length;
        return -16;
    }

    // ---- helpers ----

    private static boolean lengthFits(int alg, int len) {
        switch (alg) {
            case 0:
                return len == 8;
            case 1:
            case 3:
            case 4:
                return len == 16;
            case 2:
            case 5:
                return len == 24;
            case 6:
                return len == 32;
            default:
                return false;
        }
    }

    private static void fillCheckValue(int alg, byte[] key, byte[] checkValue, int checkLen) {
        if (checkValue == null || checkLen <= 0) {
            return;
        }
        int family = SimKeyStore.familyOf(alg);
        byte[] kcv = SimCipher.checkValue(family, key);
        if (kcv != null) {
            System.arraycopy(kcv, 0, checkValue, 0, Math.min(Math.min(checkLen, checkValue.length), kcv.length));
        }
    }

    private static int des(int area, int index, boolean encrypt, int mode, byte[] iv, byte[] in, int len, byte[] out) {
        SimKeyStore.Key key = SimKeyStore.get(area, index);
        if (key == null) {
            return ERR;
        }
        if (in == null || out == null || len <= 0 || len > in.length || len > out.length) {
            return ERR_PARAM;
        }
        byte[] r = SimCipher.crypt(SimCipher.FAMILY_DES, key.value, encrypt, mode == 1, iv, Arrays.copyOf(in, len));
        if (r == null) {
            return ERR;
        }
        System.arraycopy(r, 0, out, 0, len);
        return OK;
    }

    private static int run(int family, int area, int index, boolean encrypt, int mode, byte[] iv, byte[] in, int len,
                           byte[] out, int[] outLen) {
        SimKeyStore.Key key = SimKeyStore.get(area, index);
        if (key == null || key.family() != family) {
            return ERR;
        }
        if (in == null || out == null || len <= 0 || len > in.length || len > out.length) {
            return ERR_PARAM;
        }
        byte[] r = SimCipher.crypt(family, key.value, encrypt, mode == 1, iv, Arrays.copyOf(in, len));
        if (r == null) {
            return ERR;
        }
        System.arraycopy(r, 0, out, 0, len);
        if (outLen != null && outLen.length > 0) {
            outLen[0] = len;
        }
        return OK;
    }

    private static int hkey(StrHkey hkey, boolean encrypt) {
        if (hkey == null || hkey.getIndata() == null) {
            return ERR_PARAM;
        }
        SimKeyStore.Key key = SimKeyStore.get(hkey.getArea(), hkey.getIndex());
        if (key == null) {
            return ERR;
        }
        int len = hkey.getLen();
        if (len <= 0 || len > hkey.getIndata().length) {
            return ERR_PARAM;
        }
        byte[] k = key.value;
        if (k.length >= 16) {
            k = hkey.getHalf() == 0 ? Arrays.copyOf(k, 8) : Arrays.copyOfRange(k, 8, 16);
        }
        byte[] r = SimCipher.crypt(SimCipher.FAMILY_DES, k, encrypt, false, null, Arrays.copyOf(hkey.getIndata(), len));
        if (r == null) {
            return ERR;
        }
        hkey.setOutdata(r);
        return OK;
    }

    private static int leInt(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }
}
