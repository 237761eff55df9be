/*
 * Drives PIN and key entry on the internal pad from start to end. A test starts an entry call with
 * a listener, feeds simulated key presses through PinControl.press, waits on the listener's latch,
 * and compares the result with a block it builds itself from the clear PIN key with jce. All keys
 * sit in the shared slot IDX. setUp cancels any entry still running on the engine's pad and then
 * loads the master key and, under it, the PIN key; loadPinKey reloads both for AES. In the press
 * strings, digits are digits, E confirms, C clears, X ends entry like cancelInput, and H before a
 * digit reports a hover. Result gathers the return code, the data and every echoed key byte.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hexOf;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.jce;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.obmelio.pincontrol.PinControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/**
 * PIN entry on the internal pad through the engine: keys pressed on the simulated secure
 * keyboard reach onSendKey, enter gives the PIN block the PIN, PAN and PIN key give (ISO 9564
 * formats 0, 1, 3, 4), and a too-short PIN, cancel and timeout give their codes.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadEntryTest {

    /**
     * These are the master key and PIN key in clear. The pad receives PIK only enciphered under
     * MK, while the test uses PIK directly to build the expected blocks.
     */
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIK = hex("11111111111111112222222222222222");
    private static final String PAN = "6228480402564890018";
    /**
     * One slot number holds both the master key and the PIN key; the PCC form addresses it as IDX
     * * 4 + 1.
     */
    private static final int IDX = 12;

    private PinPad pinPad;

    /** Collects what the pad reports. */
    private static class Result implements OnPinPadInputListener {
        /**
         * A one-shot latch: the first onInputResult releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final ByteArrayOutputStream keys = new ByteArrayOutputStream();
        /**
         * MIN_VALUE marks that no result has arrived. These fields are written by the pad's
         * callback and read by the test thread, hence volatile.
         */
        volatile int code = Integer.MIN_VALUE;
        volatile byte[] data;

        @Override
        public void onInputResult(int retCode, byte[] d) {
            code = retCode;
            data = d;
            done.countDown();
        }

        /**
         * synchronized because the callback writes keys while the test reads it later. Echoed
         * bytes seen in these tests are '*' per digit, -2 on clear and 0x08 on backspace.
         */
        @Override
        public synchronized void onSendKey(byte keyCode) {
            keys.write(keyCode);
        }

        /**
         * Waits at most 5 s and then fails the test instead of blocking. It returns this so calls
         * like r.await().code read the result directly.
         */
        Result await() throws InterruptedException {
            assertTrue("no result", done.await(5, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Cancelling on the engine's own pad ends any entry that a previous test left running
        // before this test starts its own.
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPinPad().cancelInput();
        pinPad = PinPadKit.internalPad();
        loadPinKey(AlgorithmModeEnum.DES, "DESede");
    }

    /**
     * Loads MK into IDX in clear, then the PIN key enciphered under MK. jceAlg must be the JCE
     * name that matches alg, because the working key is sent enciphered in that algorithm.
     */
    private void loadPinKey(AlgorithmModeEnum alg, String jceAlg) throws Exception {
        pinPad.setAlgorithmMode(alg);
        assertEquals(0, pinPad.writeMKey(IDX, MK, 16));
        assertEquals(0, pinPad.writeWKey(IDX, WorkKeyTypeEnum.PINKEY, jce(jceAlg, MK, true, PIK), 16));
    }

    @Test
    public void onlinePinWithPanBytes() throws Exception {
        Result r = new Result();
        // Allowed PIN lengths are 4 or 6. The PAN is passed here as ASCII bytes; other tests pass
        // it as a String.
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4, 6}, 5000, PAN.getBytes(StandardCharsets.US_ASCII), IDX,
                PinAlgorithmModeEnum.ISO9564FMT0, r));
        assertTrue(pinPad.isInputting());
        PinControl.press("1234E");
        r.await();
        assertEquals(0, r.code);
        // One '*' is echoed per digit; the E confirm press is not echoed.
        assertArrayEquals("****".getBytes(StandardCharsets.US_ASCII), r.keys.toByteArray());
        assertFalse(pinPad.isInputting());
        // The format 0 PAN field for this PAN is 0000 followed by the 12 digits left of the check
        // digit, 040256489001.
        byte[] field = xor(hex("041234FFFFFFFFFF"), hex("0000040256489001"));
        assertArrayEquals(jce("DESede", PIK, true, field), r.data);
    }

    /** The mask mode shows an asterisk per digit on the on-screen pad; the view mode picks its look. */
    @Test
    public void maskAndViewModes() throws Exception {
        pinPad.setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum.VISIBLE);
        pinPad.setPinKeyboardViewMode(PinKeyboardViewModeEnum.FULL_SCREEN);
        Result r = new Result();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, PAN, IDX, PinAlgorithmModeEnum.ISO9564FMT0, r));
        assertEquals(PinKeyboardViewModeEnum.FULL_SCREEN.ordinal(), PinControl.viewMode());
        PinControl.press("123");
        // The asterisks appear asynchronously, so the test polls up to 100 times 50 ms (5 s)
        // before asserting.
        for (int i = 0; i < 100 && PinControl.asterisks() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, PinControl.asterisks());
        PinControl.press("4E");
        assertEquals(0, r.await().code);

        pinPad.setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum.INVISIBLE);
        pinPad.setPinKeyboardViewMode(PinKeyboardViewModeEnum.DEFAULT);
        Result hidden = new Result();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, PAN, IDX, PinAlgorithmModeEnum.ISO9564FMT0, hidden));
        PinControl.press("1234E");
        assertEquals(0, hidden.await().code);
        // INVISIBLE mask mode draws no asterisks.
        assertEquals(0, PinControl.asterisks());
    }

    /**
     * Formats 0, 1 (which needs no card number) and 3 on 3DES, format 4 on AES; the blocks
     * decipher to what the format holds.
     */
    @Test
    public void onlinePinFormats() throws Exception {
        byte[] panField = hex("0000040256489001");
        byte[] b0 = enter(PinAlgorithmModeEnum.ISO9564FMT0, "98765E");
        // A five-digit PIN gives length nibble 5, then 98765, then F fill.
        assertArrayEquals(xor(hex("0598765FFFFFFFFF"), panField), jce("DESede", PIK, false, b0));

        Result noPan = new Result();
        // Format 1 with a null PAN is accepted. Its block tail is not fixed, so after deciphering
        // only the prefix 14 plus the PIN is checked.
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, (String) null, IDX, PinAlgorithmModeEnum.ISO9564FMT1, noPan));
        PinControl.press("4321E");
        assertEquals(0, noPan.await().code);
        String p1 = hexOf(jce("DESede", PIK, false, noPan.data));
        assertTrue(p1, p1.startsWith("144321"));

        String p3 = hexOf(xor(jce("DESede", PIK, false, enter(PinAlgorithmModeEnum.ISO9564FMT3, "4321E")), panField));
        // Format 3 fill nibbles are drawn from A to F, so a pattern is checked instead of exact
        // bytes.
        assertTrue(p3, p3.matches("344321[A-F]{10}"));

        // Format 4 needs an AES PIN key, so both keys are reloaded in AES mode into the same slot.
        loadPinKey(AlgorithmModeEnum.AES, "AES");
        byte[] b4 = enter(PinAlgorithmModeEnum.ISO9564FMT4, "2468E");
        // The plain PAN field is 7 (the PAN length 19 minus 12), then the 19 digits, then zeros.
        byte[] panField4 = hex("76228480402564890018000000000000");
        // Format 4 is undone by hand: decipher the block, XOR it with the PAN field, and decipher
        // again. The result starts with 4, the length 4, the PIN and A fill; the rest of the 16
        // bytes is not checked.
        String p4 = hexOf(jce("AES", PIK, false, xor(jce("AES", PIK, false, b4), panField4)));
        assertTrue(p4, p4.startsWith("442468AAAAAAAAAA"));
    }

    /**
     * Lengths 4 to 6 are allowed, so both the four- and five-digit PINs pass. The format name
     * labels a failed assertion.
     */
    private byte[] enter(PinAlgorithmModeEnum format, String keys) throws Exception {
        Result r = new Result();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4, 5, 6}, 5000, PAN, IDX, format, r));
        PinControl.press(keys);
        assertEquals(format.name(), 0, r.await().code);
        return r.data;
    }

    /** The PCC form names the PIN key's slot (format 1 needs no PAN); so does the P2PE form. */
    @Test
    public void pccAndP2peOnlinePin() throws Exception {
        Result r = new Result();
        // Slot argument 49 is IDX * 4 + 1. The block equals the one plain inputOnlinePin gives for
        // the same PIN and PAN.
        assertEquals(0, pinPad.PccInputOnlinePin(new int[]{4}, 5000, PAN, 0, IDX * 4 + 1,
                PinAlgorithmModeEnum.ISO9564FMT0, r));
        PinControl.press("1234E");
        assertEquals(0, r.await().code);
        assertArrayEquals(jce("DESede", PIK, true, xor(hex("041234FFFFFFFFFF"), hex("0000040256489001"))), r.data);

        Result noPan = new Result();
        assertEquals(0, pinPad.PccInputOnlinePin(new int[]{4}, 5000, null, 0, IDX * 4 + 1,
                PinAlgorithmModeEnum.ISO9564FMT1, noPan));
        PinControl.press("2468E");
        assertEquals(0, noPan.await().code);
        assertTrue(hexOf(jce("DESede", PIK, false, noPan.data)).startsWith("142468"));

        Result p = new Result();
        // The P2PE form takes no PAN at all, which is why format 1 is used.
        assertEquals(0, pinPad.inputOnlinePinP2PE(new int[]{4}, 5000, IDX, PinAlgorithmModeEnum.ISO9564FMT1, p));
        PinControl.press("5678E");
        assertEquals(0, p.await().code);
        assertTrue(hexOf(jce("DESede", PIK, false, p.data)).startsWith("145678"));
    }

    /** Enter on a PIN of a length not allowed is ignored; clear starts again; no PIN gives -7003. */
    @Test
    public void tooShortPinAndClear() throws Exception {
        Result r = new Result();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, PAN, IDX, PinAlgorithmModeEnum.ISO9564FMT0, r));
        // Trace: 1 and 2 echo two '*'. E with two digits is ignored because only length 4 is
        // allowed. 9 echoes a third '*', and C clears and echoes -2. Then 5678 and E give the PIN
        // 5678.
        PinControl.press("12E9C5678E");
        r.await();
        assertEquals(0, r.code);
        assertArrayEquals("***".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(r.keys.toByteArray(), 3));
        assertEquals(-2, r.keys.toByteArray()[3]);
        assertArrayEquals(jce("DESede", PIK, true, xor(hex("045678FFFFFFFFFF"), hex("0000040256489001"))), r.data);

        Result bypass = new Result();
        // Having 0 in the allowed lengths lets E end an empty entry at once.
        assertEquals(0, pinPad.inputOfflinePin(new int[]{0, 4}, 5000, bypass));
        PinControl.press("E");
        assertEquals(-7003, bypass.await().code);
    }

    @Test
    public void cancelAndTimeout() throws Exception {
        Result key = new Result();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, PAN, IDX, PinAlgorithmModeEnum.ISO9564FMT0, key));
        // X ends the entry with the same code as cancelInput below.
        PinControl.press("12X");
        assertEquals(-7004, key.await().code);

        Result api = new Result();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, PAN, IDX, PinAlgorithmModeEnum.ISO9564FMT0, api));
        // cancelInput returns true here, while an entry is running, and the listener still
        // receives its result.
        assertTrue(pinPad.cancelInput());
        assertEquals(-7004, api.await().code);
        assertFalse(pinPad.isInputting());

        Result timeout = new Result();
        // Uses a 300 ms limit. One digit is typed and no confirm follows, so the entry ends by
        // timeout.
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 300, PAN, IDX, PinAlgorithmModeEnum.ISO9564FMT0, timeout));
        PinControl.press("1");
        assertEquals(-7009, timeout.await().code);
    }

    @Test
    public void offlinePin() throws Exception {
        Result r = new Result();
        assertEquals(0, pinPad.inputOfflinePin(new int[]{4, 6}, 5000, r));
        PinControl.press("123456E");
        r.await();
        assertEquals(0, r.code);
        // Six digits echo six keys. The offline call returns eight zero bytes instead of an
        // enciphered block.
        assertEquals(6, r.keys.size());
        assertArrayEquals(new byte[8], r.data);
    }

    /** EPS: the PIN block carries the transaction number in place of the PAN. */
    @Test
    public void epsPin() throws Exception {
        byte[] isn = hex("123456789012");
        // The 6-byte transaction number takes the place of the PAN field: 0000 followed by its 12
        // digits.
        byte[] expected = jce("DESede", PIK, true, xor(hex("041357FFFFFFFFFF"), hex("0000123456789012")));
        Result r = new Result();
        assertEquals(0, pinPad.inputOnlinePinEps(new int[]{4}, 5000, isn, IDX, r));
        PinControl.press("1357E");
        assertEquals(0, r.await().code);
        assertArrayEquals(expected, r.data);

        final int[][] handle = new int[1][];
        final CountDownLatch done = new CountDownLatch(1);
        // The split EPS form: entry returns a status handle, EpsCalPinBlock builds the block from
        // that handle and the transaction number, and EpsClosePinpad releases the handle. With the
        // same PIN, the block equals the one-call form's block.
        assertEquals(0, pinPad.EpsInputOnlinePin(new int[]{4}, 5000, IDX, new OnEpsPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, int[] status) {
                handle[0] = retCode == 0 ? status : null;
                done.countDown();
            }

            @Override
            public void onSendKey(byte keyCode) {
            }
        }));
        PinControl.press("1357E");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertArrayEquals(expected, pinPad.EpsCalPinBlock(IDX, handle[0], isn));
        assertEquals(0, pinPad.EpsClosePinpad(handle[0]));
    }

    private static PinpadLayoutEntity layout() {
        return layout(new PinpadLayoutEntity());
    }

    /**
     * Fills the 13 key rectangles, 10 px apart on one row, so key i covers x from 10i to 10i+9.
     * For example, key1 covers 0 to 9 and confirm covers 120 to 129. The method is generic, so a
     * PinpadSecureKeyLayoutEntity comes back as its own type.
     */
    private static <T extends PinpadLayoutEntity> T layout(T layout) {
        android.graphics.Rect[] rects = new android.graphics.Rect[13];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new android.graphics.Rect(i * 10, 0, i * 10 + 9, 9);
        }
        layout.setKey1(rects[0]);
        layout.setKey2(rects[1]);
        layout.setKey3(rects[2]);
        layout.setKey4(rects[3]);
        layout.setKey5(rects[4]);
        layout.setKey6(rects[5]);
        layout.setKey7(rects[6]);
        layout.setKey8(rects[7]);
        layout.setKey9(rects[8]);
        layout.setKey10(rects[9]);
        layout.setKeyCancel(rects[10]);
        layout.setKeyClear(rects[11]);
        layout.setKeyConfirm(rects[12]);
        return layout;
    }

    /** A layout set by the app: the keyboard's digit order comes back; entry then reads keys. */
    @Test
    public void keyboardLayoutAndModes() throws Exception {
        PinpadLayoutEntity layout = layout();
        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.RANDOM);
        // In RANDOM mode the returned order is some permutation of the ten digits, so it is
        // checked after sorting.
        byte[] random = pinPad.setPinpadLayout(layout);
        byte[] sorted = random.clone();
        Arrays.sort(sorted);
        assertArrayEquals("0123456789".getBytes(StandardCharsets.US_ASCII), sorted);

        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.FIXED);
        pinPad.setPinKeyboardClearMode(PinKeyboardClearModeEnum.BACKSPACE);
        // FIXED gives digits 1 to 9, then 0.
        assertArrayEquals("1234567890".getBytes(StandardCharsets.US_ASCII), pinPad.setPinpadLayout(layout));
        Result r = new Result();
        assertEquals(0, pinPad.inputOnlinePin(new int[]{4}, 5000, PAN, IDX, PinAlgorithmModeEnum.ISO9564FMT0, r));
        // Trace with BACKSPACE clear: 1, 2, 3 and 9 echo four '*'. The second 9 would pass the
        // maximum length of 4 and is dropped without an echo. C removes the 9 and echoes 0x08, and
        // 4 completes 1234.
        PinControl.press("12399C4E");
        assertEquals(0, r.await().code);
        assertArrayEquals(jce("DESede", PIK, true, xor(hex("041234FFFFFFFFFF"), hex("0000040256489001"))), r.data);
        assertArrayEquals(new byte[]{'*', '*', '*', '*', 0x08, '*'}, r.keys.toByteArray());
        // Sets CLEAR again, under which C clears the whole entry and echoes -2.
        pinPad.setPinKeyboardClearMode(PinKeyboardClearModeEnum.CLEAR);

        // The capability follows the simulated device flag, which is set back to 0 afterwards.
        com.obmelio.ddiinterface.Ddi.setPinBlindSupport(1);
        assertEquals(1, pinPad.getBlindPinPadCapability());
        com.obmelio.ddiinterface.Ddi.setPinBlindSupport(0);

        // The blind pad reports the key under the finger before it is pressed.
        final StringBuilder hovered = new StringBuilder();
        pinPad.setBlindPinPadOnHoverListener(new OnHoverListener() {
            @Override
            public void onHoverKey(int keyCode) {
                hovered.append((char) keyCode);
            }
        });
        // The keyboard is still FIXED, so the blind layout also returns 1234567890.
        assertArrayEquals("1234567890".getBytes(StandardCharsets.US_ASCII), pinPad.setBlindPinPadLayout(layout));
        Result blind = new Result();
        assertEquals(0, pinPad.inputOfflinePin(new int[]{4}, 5000, blind));
        // Each H followed by a digit reports a hover on that digit, and the press of that digit
        // follows. Only the hovers reach the builder, giving 1234.
        PinControl.press("H11H22H33H44E");
        assertEquals(0, blind.await().code);
        assertEquals("1234", hovered.toString());
        // Clearing the listener stops later entries from writing into this builder.
        pinPad.setBlindPinPadOnHoverListener(null);
    }

    /**
     * Card data typed on the pad in P2PE mode: an app in the secure-reading whitelist gets the
     * card number and the CVV in clear.
     */
    @Test
    public void cardNumberAndManualInput() throws Exception {
        // P2PE mode comes from SRED on, the app being whitelisted and a default P2PE
        // configuration. The finally block undoes all three so no later test runs in that state.
        com.obmelio.ddiinterface.Ddi.setSredState(true);
        com.obmelio.ddiinterface.Ddi.setAppInSredWhitelist(true);
        P2PEUtils.setP2peConfiguration(new com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration());
        try {
            assertTrue(pinPad.isP2PEMode());
            assertTrue(pinPad.isP2PEAppInWhitelist());
            // A null layout returns null.
            assertEquals(null, pinPad.setManualInputCardNoLayout(null));
            pinPad.setManualInputCardNoLayout(layout());
            final com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity[] card = {null};
            final CountDownLatch done = new CountDownLatch(1);
            assertEquals(0, pinPad.inputCardNumber(5000, new OnPinPadCardNumberInputListener() {
                @Override
                public void onInputResult(int retCode, com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity info) {
                    card[0] = retCode == 0 ? info : null;
                    done.countDown();
                }

                @Override
                public void onSendKey(byte keyCode) {
                }
            }));
            // The 19-digit PAN is typed and then E; with the app whitelisted it comes back in
            // clear.
            PinControl.press(PAN + "E");
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(PAN, card[0].getCardNo());
            assertTrue(card[0].isAppInSredWhiteList());

            // CVV entry type makes manualInput read a CVV. The finally block switches it back to
            // CARD_NUMBER.
            assertEquals(0, pinPad.setManualEntryTypeMode(com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum.CVV));
            pinPad.setManualInputCardNoLayout(layout());
            final com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity[] cvv = {null};
            final CountDownLatch typed = new CountDownLatch(1);
            assertEquals(0, pinPad.manualInput(5000, new OnPinPadManualInputListener() {
                @Override
                public void onInputResult(int retCode, com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity info) {
                    cvv[0] = retCode == 0 ? info : null;
                    typed.countDown();
                }

                @Override
                public void onSendKey(byte keyCode) {
                }
            }));
            // The first E, after only two digits, does not end entry. Then 3 and E give the CVV
            // 123, which is reported through getCardNo.
            PinControl.press("12E3E");
            assertTrue(typed.await(5, TimeUnit.SECONDS));
            assertEquals("123", cvv[0].getCardNo());
        } finally {
            pinPad.setManualEntryTypeMode(com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum.CARD_NUMBER);
            P2PEUtils.initP2peConfiguration();
            com.obmelio.ddiinterface.Ddi.setAppInSredWhitelist(false);
            com.obmelio.ddiinterface.Ddi.setSredState(false);
        }
    }

    /** Key components typed on the pad make a master key; each component and the key give KCVs. */
    @Test
    public void secureKeyEntryComponents() throws Exception {
        // No password (false), the key goes to slot 20, type DES, two components of DES length.
        assertEquals(0, pinPad.initPinPadSecureKeyEntry(false, 20, PinpadSecureKeyEntry.SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES,
                PinpadSecureKeyEntry.KeyComponentNumEnum.COMPONENT_2, PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_DES));
        assertEquals(0, pinPad.setPinPadSecureKeyEntryMode(PinpadSecureKeyEntry.SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_KEY));
        pinPad.setPinKeyboardMode(PinKeyboardModeEnum.FIXED);
        // The secure-entry layout type is filled by the same generic helper.
        assertArrayEquals("1234567890".getBytes(StandardCharsets.US_ASCII),
                pinPad.setPinpadSecureKeyEntryLayout(layout(new PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity())));
        byte[] a = hex("0123456789ABCDEF");
        byte[] b = hex("FEDCBA9876543210");
        // Components are typed as lower-case hex. Each reply is the check value of that component
        // alone.
        assertArrayEquals(kcv(a), component(PinpadSecureKeyEntry.KeyComponentInputMode.MODE_INPUT_COMPONENT_A, "0123456789abcdef"));
        assertArrayEquals(kcv(b), component(PinpadSecureKeyEntry.KeyComponentInputMode.MODE_INPUT_COMPONENT_B, "fedcba9876543210"));
        // The stored key is the XOR of the two components, and writeSecureEntryKey returns that
        // key's check value.
        byte[] key = xor(a, b);
        assertArrayEquals(kcv(key), pinPad.writeSecureEntryKey());
        assertEquals(0, pinPad.exitPinPadSecureKeyEntryMode());
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        assertTrue(pinPad.isKeyExist(20));
        // DES mode reads slot 20 as a DES master key. Enciphering one zero block gives 8 bytes
        // whose first 4 are the check value.
        assertArrayEquals(jce("DES", key, true, new byte[8]), pinPad.encryptByMKey(20, new byte[8], 8));
    }

    /**
     * Manager passwords: none set asks for them (-7012); a second entry that differs is refused
     * (-7015); once set, the key password comes next (-7013) and a wrong one is refused (-7014).
     */
    @Test
    public void secureKeyEntryManagerPasswords() throws Exception {
        assertEquals(-7012, initWithPassword());
        // Password mode must be set before password entry, and it is set again after init returns
        // -7013.
        assertEquals(0, pinPad.setPinPadSecureKeyEntryMode(PinpadSecureKeyEntry.SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD));
        assertEquals(0, managerPwd(PinpadSecureKeyEntry.ManagerPwdInputMode.MODE_INPUT_PWD_A_FIRST, "11111111"));
        assertEquals(0, managerPwd(PinpadSecureKeyEntry.ManagerPwdInputMode.MODE_INPUT_PWD_A_SECOND, "11111111"));
        assertEquals(0, managerPwd(PinpadSecureKeyEntry.ManagerPwdInputMode.MODE_INPUT_PWD_B_FIRST, "22222222"));
        assertEquals(-7015, managerPwd(PinpadSecureKeyEntry.ManagerPwdInputMode.MODE_INPUT_PWD_B_SECOND, "22223333"));
        assertEquals(-7013, initWithPassword());
        assertEquals(0, pinPad.setPinPadSecureKeyEntryMode(PinpadSecureKeyEntry.SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD));
        assertEquals(-7014, managerPwd(PinpadSecureKeyEntry.ManagerPwdInputMode.MODE_INPUT_VERIFY_PWD_A, "11112222"));
        assertEquals(0, pinPad.exitPinPadSecureKeyEntryMode());
    }

    /**
     * Password-protected init (true) for slot 21, otherwise the same as in
     * secureKeyEntryComponents.
     */
    private int initWithPassword() {
        return pinPad.initPinPadSecureKeyEntry(true, 21, PinpadSecureKeyEntry.SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES,
                PinpadSecureKeyEntry.KeyComponentNumEnum.COMPONENT_2, PinpadSecureKeyEntry.SecureKeyEntryLenEnum.LEN_ENUM_DES);
    }

    private int managerPwd(PinpadSecureKeyEntry.ManagerPwdInputMode mode, String pwd) throws Exception {
        // MIN_VALUE stays if the listener never reports, and no expected return code matches it.
        final int[] code = {Integer.MIN_VALUE};
        final CountDownLatch done = new CountDownLatch(1);
        assertEquals(0, pinPad.inputSecureManagerPwd(5000, mode, new PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener() {
            @Override
            public void onInputPasswordResult(int retCode) {
                code[0] = retCode;
                done.countDown();
            }

            @Override
            public void onSendKey(byte keyCode) {
            }
        }));
        // Typing starts only after inputSecureManagerPwd has returned 0; the password digits are
        // then confirmed with E.
        PinControl.press(pwd + "E");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return code[0];
    }

    private byte[] component(PinpadSecureKeyEntry.KeyComponentInputMode mode, String hexKeys) throws Exception {
        final byte[][] kcv = {null};
        final CountDownLatch done = new CountDownLatch(1);
        assertEquals(0, pinPad.inputSecureKeyComponent(5000, mode, new PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener() {
            @Override
            public void onInputKeyComponentResult(int retCode, byte[] value) {
                kcv[0] = retCode == 0 ? value : null;
                done.countDown();
            }

            @Override
            public void onSendKey(byte keyCode) {
            }
        }));
        PinControl.press(hexKeys + "E");
        // Waits up to 8 s. A nonzero code leaves null, so the caller's comparison fails.
        assertTrue(done.await(8, TimeUnit.SECONDS));
        return kcv[0];
    }

    private static byte[] kcv(byte[] desKey) throws Exception {
        // The check value is the first 4 bytes of one zero block enciphered under the key.
        return Arrays.copyOf(jce("DES", desKey, true, new byte[8]), 4);
    }

    /** Text on a terminal with a physical keypad: digits masked in password mode, clear, enter. */
    @Test
    public void inputTextOnKeypad() throws Exception {
        // Robolectric's ShadowBuild sets the device model that the engine reads.
        org.robolectric.shadows.ShadowBuild.setModel("G870");
        Result r = new Result();
        assertEquals(0, pinPad.inputText(0, r, InputModeEnum.PASSWORD));
        // Trace: 1 and 2 echo '*'. C clears both and echoes -2. 3 and 4 echo '*'. E returns only
        // the digits typed after the clear, 34, in ASCII.
        PinControl.press("12C34E");
        assertEquals(0, r.await().code);
        assertArrayEquals("34".getBytes(StandardCharsets.US_ASCII), r.data);
        assertArrayEquals(new byte[]{'*', '*', -2, '*', '*'}, r.keys.toByteArray());
    }
}
