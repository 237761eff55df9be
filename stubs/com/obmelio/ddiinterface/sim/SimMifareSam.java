/*
 * Part of the stand-in for the terminal's driver (a device): a simulated MIFARE SAM AV2, a contact
 * card the host inserts in a PSAM slot (Ddi.insertCard(slot, sam)), holding host authentication
 * keys (AES-128) by key number and version. Host authentication is a real AES challenge in two
 * APDUs: 80 A4 00 00 03 keyNo keyVer hostMode gives E(K, RndB) and 90AF (6A82 no such key);
 * 80 A4 00 00 20 E(K, RndA || RndB rotated) gives E(K, RndA rotated) and 9000 (6982 wrong), and
 * sets the session keys Kenc = E(K, SV1), Kmac = E(K, SV2) with
 * SV = RndA[11..15] || RndB[11..15] || (RndA[4..8] xor RndB[4..8]) || 81 / 82.
 * Host-facing: new SimMifareSam(), setHostKey(keyNo, keyVer, key), sessionKeyEnc(), sessionKeyMac().
 */
package com.obmelio.ddiinterface.sim;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimMifareSam extends SimCard {

    private final Map<Integer, byte[]> hostKeys = new HashMap<>();
    private byte[] pendingKey;
    private byte[] rndB;
    private byte[] kEnc;
    private byte[] kMac;

    public SimMifareSam() {
        atr = new byte[]{0x3B, 0x02, 0x41, 0x56};
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 5 || apdu[0] != (byte) 0x80 || apdu[1] != (byte) 0xA4) {
            return super.transmit(apdu);
        }
        int lc = apdu[4] & 0xFF;
        if (lc == 3 && apdu.length >= 8) {
            byte[] ch = hostChallenge(apdu[5] & 0xFF, apdu[6] & 0xFF, apdu[7] & 0xFF);
            return ch == null ? new byte[]{0x6A, (byte) 0x82} : SimCipher.concat(ch, new byte[]{(byte) 0x90, (byte) 0xAF});
        }
        if (lc == 32 && apdu.length >= 37) {
            byte[] ans = hostAnswer(Arrays.copyOfRange(apdu, 5, 37));
            return ans == null ? new byte[]{0x69, (byte) 0x82} : SimCipher.concat(ans, new byte[]{(byte) 0x90, 0x00});
        }
        return new byte[]{0x67, 0x00};
    }

    @Override
    public void powerOff() {
        pendingKey = null;
    }

    public void setHostKey(int keyNo, int keyVer, byte[] key) {
        hostKeys.put((keyNo & 0xFF) << 8 | (keyVer & 0xFF), key.clone());
    }

    public byte[] sessionKeyEnc() {
        return kEnc == null ? null : kEnc.clone();
    }

    public byte[] sessionKeyMac() {
        return kMac == null ? null : kMac.clone();
    }

    private byte[] hostChallenge(int keyNo, int keyVer, int hostMode) {
        kEnc = null;
        kMac = null;
        pendingKey = hostKeys.get((keyNo & 0xFF) << 8 | (keyVer & 0xFF));
        if (pendingKey == null || hostMode < 0 || hostMode > 2) {
            return null;
        }
        rndB = new byte[16];
        new SecureRandom().nextBytes(rndB);
        return SimMifarePlus.aes(true, pendingKey, rndB);
    }

    private byte[] hostAnswer(byte[] ekAB) {
        byte[] k = pendingKey;
        pendingKey = null;
        if (k == null || ekAB == null || ekAB.length != 32) {
            return null;
        }
        byte[] ab = SimMifarePlus.aes(false, k, ekAB);
        byte[] rndA = Arrays.copyOf(ab, 16);
        if (!Arrays.equals(Arrays.copyOfRange(ab, 16, 32), SimMifarePlus.rotate(rndB))) {
            return null;
        }
        kEnc = SimMifarePlus.aes(true, k, sessionVector(rndA, rndB, (byte) 0x81));
        kMac = SimMifarePlus.aes(true, k, sessionVector(rndA, rndB, (byte) 0x82));
        return SimMifarePlus.aes(true, k, SimMifarePlus.rotate(rndA));
    }

    public static byte[] sessionVector(byte[] rndA, byte[] rndB, byte tag) {
        byte[] sv = new byte[16];
        System.arraycopy(rndA, 11, sv, 0, 5);
        System.arraycopy(rndB, 11, sv, 5, 5);
        for (int i = 0; i < 5; i++) {
            sv[10 + i] = (byte) (rndA[4 + i] ^ rndB[4 + i]);
        }
        sv[15] = tag;
        return sv;
    }
}
