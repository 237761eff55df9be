package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.concat;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hexOf;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.jce;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadDukptTest.IPEK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;


/**
 * TR-31 key blocks through the engine's PIN pad: blocks made here (version C, TDES; version D,
 * AES) load their key under a KBPK, a TMK, a master key or a DUKPT register's IPEK; a block
 * whose MAC is wrong is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadTr31Test {
    private static final byte[] KBPK = hex("89E88CF7931444F334BD7547FC3F380C");
    private static final byte[] TDK = hex("F039121BEC83D26B169BDCD5B22AAF8F");
    private static final byte[] DATA = hex("0011223344556677");

    private PinPad pinPad;

    @Before
    public void setUp() {
        pinPad = PinPadKit.internalPad();
    }

    @Test
    public void keyBlocksUnderKbpkAndTmk() throws Exception {
        assertEquals(0, pinPad.injectKBPK(1, KBPK, 16));
        byte[] block = blockC(KBPK, "D0", TDK, "");
        byte[] kcv = new byte[4];
        assertEquals(0, pinPad.injectTr31Key(1, 3, block, kcv));
        assertArrayEquals(Arrays.copyOf(jce("DESede", TDK, true, new byte[8]), 4), kcv);
        assertArrayEquals(jce("DESede", TDK, true, DATA),
                pinPad.calcByWKey(3, WorkKeyTypeEnum.TDKEY, DATA, DATA.length, CalcModeEnum.ENCRYPT));

        byte[] bad = block.clone();
        bad[bad.length - 1] ^= 1;
        assertEquals(-1, pinPad.injectTr31Key(1, 4, bad, kcv));
        assertEquals(-1, pinPad.injectTr31Key(KBPKTypeEnum.KBPK, 2, 4, block, kcv));

        // a TMK protects the block: by the typed form and by injectTr31KeyWithTMK; and a work key for injectTR31WK
        byte[] tmk = hex("0123456789ABCDEFFEDCBA9876543210");
        assertEquals(0, pinPad.writeMKey(2, tmk, 16));
        byte[] pik = hex("1111111111111111222222222222222A");
        assertEquals(0, pinPad.injectTr31Key(KBPKTypeEnum.TMK, 2, 5, blockC(tmk, "P0", pik, ""), kcv));
        byte[] pikKcv = kcv.clone();
        assertArrayEquals(pikKcv, pinPad.calcWKeyKCV(5, WorkKeyTypeEnum.PINKEY));
        assertEquals(0, pinPad.injectTr31KeyWithTMK(2, 6, blockC(tmk, "D0", TDK, ""), kcv));
        assertArrayEquals(pinPad.calcWKeyKCV(3, WorkKeyTypeEnum.TDKEY), pinPad.calcWKeyKCV(6, WorkKeyTypeEnum.TDKEY));
        byte[] wkKcv = pinPad.injectTR31WK(2, blockC(tmk, "M0", pik, ""));
        assertArrayEquals(pikKcv, Arrays.copyOf(wkKcv, 4));
        assertArrayEquals(pikKcv, pinPad.calcWKeyKCV(2, WorkKeyTypeEnum.MACKEY));
        assertEquals(null, pinPad.injectTR31WK(2, blockC(KBPK, "M0", pik, "")));
    }

    /** AES KBPK, version D block of an AES data key. */
    @Test
    public void aesKeyBlock() throws Exception {
        pinPad.setAlgorithmMode(AlgorithmModeEnum.AES);
        byte[] kbpk = hex("88E1AB2A2E3DD38C1FA039A536500CC8");
        byte[] key = hex("3F419E1CB7079442AA37474C2EFBF8B8");
        assertEquals(0, pinPad.injectKBPK(2, kbpk, 16));
        byte[] kcv = new byte[4];
        assertEquals(0, pinPad.injectTr31Key(2, 4, blockD(kbpk, "D0", key), kcv));
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        assertArrayEquals(jce("AES", key, true, data),
                pinPad.calcByWKey(4, WorkKeyTypeEnum.TDKEY, data, data.length, CalcModeEnum.ENCRYPT));
    }

    /** IPEKs as key blocks: with the KSN given, with the KSN in the block, and under another IPEK. */
    @Test
    public void dukptKeyBlocks() throws Exception {
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DUKPT);
        byte[] ksn = hex("FFFF9876543210E00000");
        assertEquals(0, pinPad.injectKBPK(1, KBPK, 16));
        assertEquals(0, pinPad.injectTr31Key(1, 5, blockC(KBPK, "B1", IPEK, ""), new byte[4], ksn));
        assertEquals(0, pinPad.dukptKeyInject(3, DukptKeyTypeEnum.IPEK, IPEK, 16, ksn));
        byte[] expected = pinPad.dukptEncrypt(3, DukptKeyModeEnum.REQUEST, DATA, DATA.length);
        assertArrayEquals(expected, pinPad.dukptEncrypt(5, DukptKeyModeEnum.REQUEST, DATA, DATA.length));

        // under the IPEK of register 3, into register 12
        byte[] other = hex("00112233445566778899AABBCCDDEEFF");
        byte[] kcv = new byte[5];
        assertEquals(0, pinPad.injectTr31Key(KBPKTypeEnum.IPEK, 3, 12,
                blockC(IPEK, "B1", other, "KS18FFFF0123456789E00000"), kcv));
        assertArrayEquals(hex("FFFF0123456789E00000"), pinPad.dukptCurrentKsn(12));
        assertArrayEquals(Arrays.copyOf(jce("DESede", other, true, new byte[8]), 5), kcv);
    }

    /** A version C block: TDES, key variant binding (KBEK = KBPK ^ 45, KBMK = KBPK ^ 4D). */
    static byte[] blockC(byte[] kbpk, String usage, byte[] key, String opt) throws Exception {
        byte[] field = Arrays.copyOf(hex("0080"), 24);
        System.arraycopy(key, 0, field, 2, 16);
        int len = 16 + opt.length() + 48 + 8;
        String header = String.format(Locale.ROOT, "C%04d%sTB00E%02d00%s", len, usage, opt.isEmpty() ? 0 : 1, opt);
        byte[] h = header.getBytes(StandardCharsets.US_ASCII);
        String enc = hexOf(jce("DESede", xor(kbpk, 0x45), true, Arrays.copyOf(h, 8), field));
        byte[] macIn = (header + enc).getBytes(StandardCharsets.US_ASCII);
        byte[] c = jce("DESede", xor(kbpk, 0x4D), true, new byte[8], Arrays.copyOf(macIn, (macIn.length + 7) / 8 * 8));
        return (header + enc + hexOf(Arrays.copyOfRange(c, c.length - 8, c.length - 4))).getBytes(StandardCharsets.US_ASCII);
    }

    /** A version D block: AES, key derivation binding (CMAC), the MAC as the IV. */
    static byte[] blockD(byte[] kbpk, String usage, byte[] key) throws Exception {
        byte[] field = Arrays.copyOf(hex("0080"), 32);
        System.arraycopy(key, 0, field, 2, 16);
        String header = String.format(Locale.ROOT, "D%04d%sAB00E0000", 16 + 64 + 32, usage);
        byte[] h = header.getBytes(StandardCharsets.US_ASCII);
        byte[] kbek = cmac(kbpk, hex("0100000000020080"));
        byte[] kbmk = cmac(kbpk, hex("0100010000020080"));
        byte[] mac = cmac(kbmk, concat(h, field));
        return (header + hexOf(jce("AES", kbek, true, mac, field)) + hexOf(mac)).getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] cmac(byte[] key, byte[] data) {
        CMac m = new CMac(AESEngine.newInstance());
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] out = new byte[16];
        m.doFinal(out, 0);
        return out;
    }

    static byte[] xor(byte[] k, int v) {
        byte[] r = k.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= (byte) v;
        }
        return r;
    }
}
