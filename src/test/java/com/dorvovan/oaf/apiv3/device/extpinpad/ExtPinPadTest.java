/*
 * Drives the external PIN pad API, which the engine reaches over the serial port
 * ExtPinPadImpl.mCom, against a simulated pad bound to the same port. Each result is compared with
 * values computed locally by the DES, CMAC and DUKPT helpers at the end of the file. setUp gets
 * the API, plugs the pad in and resets it. tearDown plugs it in again because padNotAnswering
 * unplugs it. Answers that arrive through listeners are collected by Result, which also waits for
 * the pad's worker threads so that the next call finds the link free. Among the codes shown are 0
 * for success, -1 for a refusal, -2 for a bad argument, -3 for no answer and -6 for a cancel.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.concat;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hexOf;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.external.device.Waits;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.KBPKTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.sim.SimExtPinPad;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The external PIN pad's jobs through the engine's getExtPinPad(), over the serial port to the
 * simulated pad. Expected values come from JCE/BouncyCastle and the X9.24 DUKPT test vectors.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtPinPadTest {

    /**
     * The clear double-length master key, and the work key that is sent to the pad encrypted under
     * a master key.
     */
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WK = hex("11111111111111112222222222222222");
    /**
     * DATA is 20 bytes, which pad8 rounds up to 24 with zeros. The AES check pads it to 32.
     */
    private static final byte[] DATA = "external-pinpad-data".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV8 = hex("0102030405060708");
    /**
     * clearPinBlock takes the 12 digits before the last, "401234567890", from this 13-digit PAN.
     */
    private static final String PAN = "4012345678909";
    private static final byte[] BDK = hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * After dukptIncreaseKsn the ten-byte KSN ends in 00001 instead of 00000.
     */
    private static final byte[] KSN = hex("FFFF9876543210E00000");
    /** X9.24-1 test vector: the IPEK of BDK and KSN. */
    private static final byte[] IPEK = hex("6AC292FAA1315B4D858AB3A3D7D5933A");

    private ExtPinPad extPinPad;
    private SimExtPinPad pad;

    @Before
    public void setUp() {
        extPinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtPinPad();
        // The simulated pad listens on the same port object the implementation uses, so every
        // request and reply passes through it.
        pad = SimExtPinPad.onPort(ExtPinPadImpl.mCom);
        pad.plugIn();
        pad.reset();
    }

    @After
    public void tearDown() {
        pad.plugIn();
    }

    /** Link: port set-up, mode switch, main screen, serial number, versions, TR-31 support. */
    @Test
    public void link() {
        extPinPad.initExtPinPad(ExtPinPadImpl.mCom, new SerialCfgEntity(38400, 'n', 8, 1));
        assertEquals(0, extPinPad.extPinPadChangeMode(true));
        assertTrue(pad.isAndroidMode());
        extPinPad.backToMainScreen();
        assertEquals(pad.serialNumber(), extPinPad.extPinPadGetSn());
        ExtPinPadInfoEntity info = extPinPad.getExtPinPadInfo();
        assertEquals("BOOT-1.0.0", info.getBootVersion());
        assertEquals("APP-3.2.1", info.getAppVersion());
        assertEquals("HW-V1", info.getHardwareVersion());
        assertTrue(extPinPad.isSupportTr31());
    }

    /** A master key in clear, one under it, a work key under that; encrypt and decrypt by them. */
    @Test
    public void keysAndCrypto() throws Exception {
        // Slot 1 takes MK in clear. The pad encrypts zero-padded data, which is why the expected
        // value is ECB over pad8(DATA). Slot 2 is sent encrypted under slot 1, and the work key is
        // sent encrypted under slot 2. isKeyExist with null asks about the master key, and with a
        // type it asks about that work key.
        assertEquals(0, extPinPad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
        assertArrayEquals(des(MK, true, null, pad8(DATA)),
                extPinPad.calcByMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, DATA));
        byte[] mk2 = hex("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, extPinPad.writeMasterKey(2, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, 1, null,
                des(MK, true, null, mk2)));
        assertTrue(extPinPad.isKeyExist(2, null));
        assertFalse(extPinPad.isKeyExist(7, null));
        assertEquals(0, extPinPad.writeWorkKey(2, WorkKeyTypeEnum.ENCRYPTIONKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, des(mk2, true, null, WK)));
        assertTrue(extPinPad.isKeyExist(2, WorkKeyTypeEnum.ENCRYPTIONKEY));
        assertFalse(extPinPad.isKeyExist(2, WorkKeyTypeEnum.PINKEY));
        byte[] cipher = extPinPad.calcByWorkKey(2, WorkKeyTypeEnum.ENCRYPTIONKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.CBC, IV8, DATA, CalcModeEnum.ENCRYPT);
        assertArrayEquals(des(WK, true, IV8, pad8(DATA)), cipher);
        // Decryption gives back the padded 24 bytes, zero tail included, not the 20 bytes of DATA.
        assertArrayEquals(pad8(DATA), extPinPad.calcByWorkKey(2, WorkKeyTypeEnum.ENCRYPTIONKEY,
                ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.CBC, IV8, cipher, CalcModeEnum.DECRYPT));
    }

    /** SM4 and AES master keys: encryption on the pad equals BouncyCastle's and JCE's. */
    @Test
    public void sm4AndAesByMasterKey() throws Exception {
        byte[] sm4Key = hex("0123456789ABCDEFFEDCBA9876543210");
        assertEquals(0, extPinPad.writeMasterKey(3, ExtPinPadKeyAlgTypeEnum.SM4, sm4Key));
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(sm4Key));
        // The SM4 check covers one 16-byte block, so both DATA and the pad's output are cut to 16
        // bytes.
        byte[] block = Arrays.copyOf(DATA, 16);
        byte[] expect = new byte[16];
        sm4.processBlock(block, 0, expect, 0);
        assertArrayEquals(expect, Arrays.copyOf(extPinPad.calcByMasterKey(3, ExtPinPadKeyAlgTypeEnum.SM4,
                ExtPinPadCipherModeEnum.ECB, null, Arrays.copyOf(DATA, 16)), 16));
        byte[] aesKey = hex("2B96DC16D895EAC5D16AA9E46EF442DD");
        byte[] iv16 = hex("000102030405060708090A0B0C0D0E0F");
        assertEquals(0, extPinPad.writeMasterKey(4, ExtPinPadKeyAlgTypeEnum.AES, aesKey));
        // For AES, the pad zero-pads the 20 raw bytes to 32, as the expected input shows.
        assertArrayEquals(PinPadKit.jce("AES", aesKey, true, iv16, Arrays.copyOf(DATA, 32)), extPinPad.calcByMasterKey(4,
                ExtPinPadKeyAlgTypeEnum.AES, ExtPinPadCipherModeEnum.CBC, iv16, DATA));
    }

    /** MAC by the MAC work key: X9.19 and CBC. */
    @Test
    public void calcMac() throws Exception {
        assertEquals(0, extPinPad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
        assertEquals(0, extPinPad.writeWorkKey(1, WorkKeyTypeEnum.MACKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, des(MK, true, null, WK)));
        byte[] data = pad8(DATA);
        // The CBC MAC is the last 8 bytes of a zero-IV TDES CBC pass over the padded data.
        byte[] cbc = des(WK, true, new byte[8], data);
        assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length),
                extPinPad.calcMac(1, MacAlgorithmModeEnum.CBC, ExtPinPadCipherModeEnum.ECB, null, DATA));
        // The X9.19 MAC runs a CBC pass with the left half alone, decrypts that last block with
        // the right half, then encrypts it again with the left half.
        byte[] left = Arrays.copyOf(WK, 8);
        byte[] single = des(left, true, new byte[8], data);
        byte[] last = Arrays.copyOfRange(single, single.length - 8, single.length);
        byte[] x919 = des(left, true, null, des(Arrays.copyOfRange(WK, 8, 16), false, null, last));
        assertArrayEquals(x919, extPinPad.calcMac(1, MacAlgorithmModeEnum.X919, ExtPinPadCipherModeEnum.ECB, null, DATA));
    }

    /** Online PIN from keys pressed on the pad (a format 0 block under the PIN key); back to the main screen cancels. */
    @Test
    public void inputPin() throws Exception {
        assertEquals(0, extPinPad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
        assertEquals(0, extPinPad.writeWorkKey(1, WorkKeyTypeEnum.PINKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, des(MK, true, null, WK)));
        Result r = new Result();
        assertEquals(0, extPinPad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0,
                4, 6, PAN, 30, r::put));
        // In "125C34E", C removes only the 5 and E ends the entry, so the PIN is 1234. The
        // decrypted block XOR the PAN field gives 04, then the digits, then F fill.
        pad.pressKeys("125C34E");
        r.await();
        assertEquals(0, r.code);
        assertEquals("041234FFFFFFFFFF", clearPinBlock(des(WK, false, null, r.data)));
        Result cancelled = new Result();
        assertEquals(0, extPinPad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0,
                4, 6, PAN, 30, cancelled::put));
        // Going back to the main screen while the pad waits for a PIN ends the entry with -6.
        extPinPad.backToMainScreen();
        cancelled.await();
        assertEquals(-6, cancelled.code);
    }

    /** Offline PIN: an 8-byte cipher comes back; cancel on the pad ends the entry. */
    @Test
    public void inputOfflinePin() throws Exception {
        Result r = new Result();
        assertEquals(0, extPinPad.inputOfflinePin(4, 6, 30, r.pinPadListener()));
        // E ends the entry. In "12X", the X cancels it with -6.
        pad.pressKeys("4321E");
        r.await();
        assertEquals(0, r.code);
        assertEquals(8, r.data.length);
        Result cancelled = new Result();
        assertEquals(0, extPinPad.inputOfflinePin(4, 6, 30, cancelled.pinPadListener()));
        pad.pressKeys("12X");
        cancelled.await();
        assertEquals(-6, cancelled.code);
    }

    /** DUKPT: inject a BDK, read and step the KSN, PIN block, MAC and encryption of that KSN. */
    @Test
    public void dukpt() throws Exception {
        // The BDK and KSN go into slot 1. The KSN reads back unchanged, then one increase moves
        // its counter from 0 to 1.
        assertEquals(0, extPinPad.dukptInjectKey(1, DukptAlgorithmModeEnum.DES,
                DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA, DukptKeyTypeEnum.BDK, BDK, KSN));
        assertArrayEquals(KSN, extPinPad.dukptGetKsn(1, DukptAlgorithmModeEnum.DES));
        assertEquals(0, extPinPad.dukptIncreaseKsn(1, DukptAlgorithmModeEnum.DES));
        assertArrayEquals(hex("FFFF9876543210E00001"), extPinPad.dukptGetKsn(1, DukptAlgorithmModeEnum.DES));

        Result r = new Result();
        // The keys are queued on the simulated pad before the call, and the pad reads them once
        // PIN entry starts.
        pad.pressKeys("1234E");
        assertEquals(0, extPinPad.dukptInputPin(1, DukptAlgorithmModeEnum.DES,
                DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA, PinAlgorithmModeEnum.ISO9564FMT0, PAN, 4, 6, 30, r::put));
        r.await();
        assertEquals(0, r.code);
        assertArrayEquals(hex("1B9C1845EB993A7A"), r.data);

        Result r2 = new Result();
        pad.pressKeys("1234E");
        assertEquals(0, extPinPad.dukptInputPin(1, 0, 0, 0, PAN, 4, 6, 30, LcdAlignEnum.CENTER, 2,
                "PIN please".getBytes(StandardCharsets.US_ASCII), r2::put));
        r2.await();
        assertArrayEquals(hex("1B9C1845EB993A7A"), r2.data);
        assertEquals("PIN please", pad.lcdLine(2));

        // The transaction key of counter 1 (one non-reversible step from the IPEK), and its MAC
        // and data variants (X9.24-1).
        byte[] reg = hex("9876543210E00001");
        byte[] c0 = xor(IPEK, hex("C0C0C0C000000000C0C0C0C000000000"));
        byte[] key = concat(keyHalf(c0, reg), keyHalf(IPEK, reg));
        // XOR with this mask gives the MAC variant of the transaction key. The MAC is then the
        // last 8 bytes of a zero-IV CBC pass, as in calcMac.
        byte[] macKey = xor(key, hex("000000000000FF00000000000000FF00"));
        byte[] cbc = des(macKey, true, new byte[8], pad8(DATA));
        assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length), extPinPad.dukptCalcMac(1,
                DukptAlgorithmModeEnum.DES, DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA, MacAlgorithmModeEnum.CBC, DATA));
        byte[] variant = xor(key, hex("0000000000FF00000000000000FF0000"));
        // The data variant is encrypted under itself to give the key that dukptEncrypt uses in CBC
        // with IV8.
        byte[] dataKey = des(variant, true, null, variant);
        assertArrayEquals(des(dataKey, true, IV8, pad8(DATA)), extPinPad.dukptEncrypt(1, DukptAlgorithmModeEnum.DES,
                ExtPinPadCipherModeEnum.CBC, IV8, DATA));
    }

    /** Amount (both forms), text and key echo (both forms) from keys pressed on the pad. */
    @Test
    public void inputs() throws Exception {
        // The keys are pressed before the call, and the returned string ends with 1250,
        // zero-padded on the left.
        pad.pressKeys("1250E");
        assertEquals("b200000000001250", extPinPad.inputAmount(1, 8, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.RIGHT, 5));
        BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
        extPinPad.inputAmount(1, 8, LcdAlignEnum.LEFT, 5, (code, amount) -> results.add(code + ":" + amount));
        pad.pressKeys("99E");
        assertEquals("0:b200000000000099", results.poll(5, TimeUnit.SECONDS));
        assertEquals(0, extPinPad.inputText(1, LcdDisplayModeEnum.INVERSE, LcdAlignEnum.CENTER, 5,
                (code, text) -> results.add(code + ":" + text)));
        pad.pressKeys("42E");
        assertEquals("0:42", results.poll(5, TimeUnit.SECONDS));
        pad.pressKeys("75");
        // Only keys in the given set count. The 7 pressed first is passed over and '5' is
        // returned.
        assertEquals('5', extPinPad.extPinPadKeyEcho(new byte[]{'5', '6'}, 5));
        // With 0x0D as the only allowed key, the 1 is passed over and E is reported as 13.
        extPinPad.extPinPadKeyEcho(new byte[]{0x0D}, 5, (code, key) -> results.add(code + ":" + key));
        pad.pressKeys("1E");
        assertEquals("0:13", results.poll(5, TimeUnit.SECONDS));
    }

    /** The pad's LCD: text, image, QR code, dot-matrix image in packets, clear. */
    @Test
    public void display() {
        assertEquals(0, extPinPad.lcdShowText(1, 0, true, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.LEFT,
                "Total 12.50".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Total 12.50", pad.lcdLine(1));
        assertEquals(0, extPinPad.lcdShowImage(0, 0, 64, 32, "logo.bmp"));
        assertEquals("logo.bmp", pad.lcdImage());
        assertEquals(0, extPinPad.lcdShowQRCode(0, 0, 100, 100, "https://pay.example/q/1"));
        assertEquals("https://pay.example/q/1", pad.lcdQrCode());
        // Showing the dot-matrix image fails with -1 until the image is loaded. It is loaded in
        // two packets of 1010 and 1500 bytes and then shown as "image2".
        assertEquals(-1, extPinPad.showDotMatrixImage(0, 0, 64, 32, DotMatrixImgNameEnum.IMAGE_2));
        assertEquals(0, extPinPad.loadDotMatrixImage(1, 0, 0, 64, 32, DotMatrixImgNameEnum.IMAGE_2, new byte[1010]));
        assertEquals(0, extPinPad.loadDotMatrixImage(1, 0, 0, 64, 32, DotMatrixImgNameEnum.IMAGE_2, new byte[1500]));
        assertEquals(0, extPinPad.showDotMatrixImage(0, 0, 64, 32, DotMatrixImgNameEnum.IMAGE_2));
        assertEquals("image2", pad.shownDotMatrixImage());
        extPinPad.lcdClean();
        assertEquals(null, pad.lcdLine(1));
    }

    /** Beeper, volume and LEDs. */
    @Test
    public void signals() {
        extPinPad.beep(0x23);
        extPinPad.beep(true);
        // The beeper records one code per call, in call order.
        assertEquals(Arrays.asList(0x23, 0x21), pad.beeps());
        assertEquals(0, extPinPad.setBeepVolume(6));
        assertEquals(6, pad.volume());
        // A volume of 6 is taken, while 8 is refused with -2.
        assertEquals(-2, extPinPad.setBeepVolume(8));
        assertEquals(0, extPinPad.setLedLight(true, false, true, false));
        assertArrayEquals(new boolean[]{true, false, true, false}, pad.leds());
    }

    /** A KBPK, then a TR-31 block (version B, usage D0) under it lands in the TDK slot. */
    @Test
    public void kbpkAndTr31() throws Exception {
        byte[] kbpk = hex("89E88CF7931444F334BD7547FC3F380C");
        byte[] kcv = new byte[3];
        assertEquals(0, extPinPad.injectKBPK(ExtPinPadKeyAlgTypeEnum.DES, KBPKTypeEnum.KBPK, 3, kbpk, kcv));
        // The KCV is the first 3 bytes of the key's TDES encryption of an all-zero block.
        assertArrayEquals(Arrays.copyOf(des(kbpk, true, null, new byte[8]), 3), kcv);
        byte[] tdk = hex("F039121BEC83D26B169BDCD5B22AAF8F");
        byte[] keyKcv = new byte[3];
        // The TR-31 block under the KBPK in slot 3 loads the key into TDK slot 1, which
        // calcByWorkKey then uses. A block built under a different KBPK is refused with -1.
        assertEquals(0, extPinPad.injectTr31Key(3, KBPKTypeEnum.KBPK, 1, tr31B(kbpk, "D0", tdk), null, keyKcv));
        assertArrayEquals(Arrays.copyOf(des(tdk, true, null, new byte[8]), 3), keyKcv);
        assertArrayEquals(des(tdk, true, null, pad8(DATA)), extPinPad.calcByWorkKey(1, WorkKeyTypeEnum.TDKEY,
                ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null, DATA, CalcModeEnum.ENCRYPT));
        assertEquals(-1, extPinPad.injectTr31Key(3, KBPKTypeEnum.KBPK, 1, tr31B(hex("00112233445566778899AABBCCDDEEFF"),
                "D0", tdk), null, keyKcv));
    }

    /** A pad that does not answer gives the timeout code. */
    @Test
    public void padNotAnswering() {
        pad.unplug();
        // An unplugged pad gives -3 even for a key write that works when the pad is plugged in.
        assertEquals(-3, extPinPad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, MK));
    }

    // ---- helpers ----

    /** Collects one asynchronous result. */
    private static final class Result {
        /**
         * Holds answers that the listener thread puts in until await takes them.
         */
        private final BlockingQueue<Object[]> q = new ArrayBlockingQueue<>(2);
        int code;
        byte[] data;

        void put(int c, byte[] d) {
            q.add(new Object[]{c, d});
        }

        /**
         * Wraps put in the listener interface. Key echoes are ignored.
         */
        OnPinPadInputListener pinPadListener() {
            return new OnPinPadInputListener() {
                @Override
                public void onInputResult(int retCode, byte[] d) {
                    put(retCode, d);
                }

                @Override
                public void onSendKey(byte keyCode) {
                }
            };
        }

        /**
         * Fails if no answer comes within 5 seconds. It then waits for ExtPinPadImpl's workers, so
         * the next call doesn't meet a link still in use.
         */
        void await() throws InterruptedException {
            Object[] r = q.poll(5, TimeUnit.SECONDS);
            assertNotNull("no result", r);
            code = (Integer) r[0];
            data = (byte[]) r[1];
            // The worker closes the link after the listener has its answer; the next call waits.
            Waits.workersDone(ExtPinPadImpl.class);
        }
    }

    /** A TR-31 key block, version B (TDES key derivation binding), no optional blocks. */
    private static byte[] tr31B(byte[] kbpk, String usage, byte[] key) throws Exception {
        // The encryption key comes from derive usage 0 and the authentication key from usage 1.
        byte[] kbek = derive(kbpk, 0);
        byte[] kbak = derive(kbpk, 1);
        // The clear field is 24 bytes: the key length in bits as two bytes (128 gives 00 80), the
        // key, then zero fill.
        byte[] clear = new byte[24];
        clear[0] = (byte) (key.length * 8 >> 8);
        clear[1] = (byte) (key.length * 8);
        System.arraycopy(key, 0, clear, 2, key.length);
        // The length field is 16 header characters + 48 hex characters of encrypted field + 16 hex
        // characters of MAC = 80, giving "B0080D0TB00N0000" for usage D0.
        String header = "B" + String.format("%04d", 16 + 2 * clear.length + 16) + usage + "TB00N0000";
        // The MAC is an 8-byte CMAC over the ASCII header and the clear field. It then serves as
        // the CBC IV for encrypting that field, and both are appended as hex.
        byte[] mac = Arrays.copyOf(cmac(kbak, concat(header.getBytes(StandardCharsets.US_ASCII), clear)), 8);
        return (header + hexOf(des(kbek, true, mac, clear)) + hexOf(mac)).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] derive(byte[] kbpk, int usage) {
        // Counters 1 and 2 each give one 8-byte CMAC, and together they form a 16-byte key.
        byte[] a = cmac(kbpk, new byte[]{1, 0, (byte) usage, 0, 0, 0, 0, (byte) 0x80});
        byte[] b = cmac(kbpk, new byte[]{2, 0, (byte) usage, 0, 0, 0, 0, (byte) 0x80});
        return concat(a, b);
    }

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(new DESedeEngine());
        // The 16-byte key is extended to 24 bytes by repeating its first 8 bytes, as the three-key
        // DESede engine needs.
        mac.init(new KeyParameter(concat(key, Arrays.copyOf(key, 8))));
        mac.update(data, 0, data.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    /** One half of the DUKPT non-reversible key generation. */
    private static byte[] keyHalf(byte[] key, byte[] reg) throws Exception {
        // The right half is XORed with reg, encrypted under the left half with single DES, and
        // XORed with the right half again.
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        return xor(des(Arrays.copyOf(key, 8), true, null, xor(reg, right)), right);
    }

    /** The clear PIN field of a format 0 block: the block XOR the PAN field. */
    private static String clearPinBlock(byte[] block) {
        // The PAN field is "0000" followed by the 12 PAN digits before the last. XORing it with
        // the block leaves the clear PIN field.
        byte[] pan = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        return hexOf(xor(block, pan));
    }

    private static byte[] des(byte[] key, boolean encrypt, byte[] iv, byte[] data) throws Exception {
        // An 8-byte key selects single DES. Any other length selects DESede.
        return PinPadKit.jce(key.length == 8 ? "DES" : "DESede", key, encrypt, iv, data);
    }

    private static byte[] pad8(byte[] d) {
        // Zero-pads up to a multiple of 8, for example 20 to 24 bytes. A length that is already a
        // multiple stays as it is.
        return Arrays.copyOf(d, (d.length + 7) / 8 * 8);
    }
}
