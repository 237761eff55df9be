/*
 * Each test loads keys into the internal PIN pad in a different wrapped or clear form, then checks
 * the result against the same computation done through PinPadKit.jce or javax.crypto. A key is
 * taken as loaded when the pad's encryption of DATA under it matches that expected value.
 * Simulator state set through Ddi, such as the SRED flags, the attached serial peers and the P2PE
 * configuration, is global, so the tests that change it restore it in a finally block.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadDukptTest.IPEK;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadDukptTest.KSN;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.jce;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.xor;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEEncryptPaddingModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimPcKeyTool;
import com.obmelio.ddiinterface.sim.SredCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NETS and other key loads, HMAC, authorisation keys, P2PE cipher text and the master key from a
 * PC tool over serial, through the engine's PIN pad.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeyLoadTest {
    /**
     * setUp loads this key into master slot 1. It wraps the KEK and the AES work key, and it is
     * the HMAC key, so those steps all depend on slot 1.
     */
    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] KEK = hex("1C1C1C1C1C1C1C1C2D2D2D2D2D2D2D2D");
    private static final byte[] DATA = hex("0102030405060708");

    private PinPad pinPad;

    @Before
    public void setUp() {
        // Every test starts from this pad with master slot 1 already holding MK.
        pinPad = PinPadKit.internalPad();
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
    }

    /** KEK under a master key, a work key under the KEK, base and GKM keys, the session key from them. */
    @Test
    public void netsKeys() throws Exception {
        // The KEK goes to slot 2, wrapped by 3DES under master key 1, which is the fourth
        // argument.
        assertEquals(0, pinPad.writeKek(2, jce("DESede", MK, true, KEK), 16, 1, DecryptKeyAlgorithmEnum.DES));
        assertEquals(0, pinPad.writeMKey(3, MK, 16));
        byte[] wk = hex("4A4A4A4A4A4A4A4A5B5B5B5B5B5B5B5B");
        // The work key is wrapped under KEK slot 2 and stored as the TDKEY of index 3, which the
        // line above filled with a master key. Encrypting DATA with it proves the unwrap.
        assertEquals(0, pinPad.writeWKeyByKek(2, jce("DESede", KEK, true, wk), 16, 3, WorkKeyTypeEnum.TDKEY,
                DecryptKeyAlgorithmEnum.DES));
        assertArrayEquals(jce("DESede", wk, true, DATA), pinPad.calcByWKey(3, WorkKeyTypeEnum.TDKEY, DATA, 8, CalcModeEnum.ENCRYPT));

        byte[] base = hex("6E6E6E6E6E6E6E6E7F7F7F7F7F7F7F7F");
        byte[] gkm = hex("8080808080808080919191919191919A");
        // Unlike the KEK and the work key, the base and GKM keys are wrapped with the
        // five-argument jce, which also takes an eight-byte IV. Both are wrapped under KEK slot 2.
        assertEquals(0, pinPad.writeBseedKey(4, jce("DESede", KEK, true, new byte[8], base), 16, 2));
        assertEquals(0, pinPad.writeGkmKey(5, jce("DESede", KEK, true, new byte[8], gkm), 16, 2));
        byte[] csn = hex("1111222233334444");
        byte[] can = hex("5555666677778888");
        byte[] trn = hex("000102030405060708090A0B0C0D0E0F");
        assertEquals(0, pinPad.generateSessionKey(6, WorkKeyTypeEnum.TDKEY, csn, can, trn, 5, 4, CalcModeEnum.ENCRYPT));
        // Expected session key: 3DES of CSN||CAN (16 bytes) under the base key, XOR with TRN, then
        // 3DES of that under the GKM key. The pad built it in slot 6 from GKM slot 5 and base slot
        // 4.
        byte[] session = jce("DESede", gkm, true, xor(trn, jce("DESede", base, true, concat(csn, can))));
        assertArrayEquals(jce("DESede", session, true, DATA), pinPad.calcByWKey(6, WorkKeyTypeEnum.TDKEY, DATA, 8, CalcModeEnum.ENCRYPT));
        // KEK index 9 was never loaded, so this write is refused with -7001.
        assertEquals(-7001, pinPad.writeGkmKey(7, gkm, 16, 9));
    }

    /** Master keys under a terminal protection key and from clear data; AES work key; HMAC; AUK. */
    @Test
    public void otherKeyLoads() throws Exception {
        byte[] tek = hex("A1A1A1A1A1A1A1A1B2B2B2B2B2B2B2B2");
        byte[] mk7 = hex("C3C3C3C3C3C3C3C3D4D4D4D4D4D4D4D4");
        // The last argument of writeMkeyByTek, 1, selects this injected key.
        Ddi.ddi_innerkey_inject(2, 1, tek); // the terminal protection key the factory loaded
        assertEquals(0, pinPad.writeMkeyByTek(7, jce("DESede", tek, true, mk7), 16, 1));
        assertArrayEquals(jce("DESede", mk7, true, DATA), pinPad.encryptByMKey(7, DATA, 8));
        // The clear key bytes are stored as master key 8, so its encryption must equal 3DES under
        // tek.
        assertEquals(0, pinPad.writeMkeyBySecretData(8, AlgorithmModeEnum.DES, 0, 0, 0, tek, 16));
        assertArrayEquals(jce("DESede", tek, true, DATA), pinPad.encryptByMKey(8, DATA, 8));

        byte[] aesKey = hex("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, pinPad.writeAesWkey(1, WorkKeyTypeEnum.TDKEY, jce("DESede", MK, true, aesKey), 16));
        // The AES work key was written while in DES mode; it is used only after switching the
        // algorithm mode to AES.
        pinPad.setAlgorithmMode(AlgorithmModeEnum.AES);
        byte[] block = concat(DATA, DATA);
        assertArrayEquals(jce("AES", aesKey, true, block), pinPad.calcByWKey(1, WorkKeyTypeEnum.TDKEY, block, 16, CalcModeEnum.ENCRYPT));
        assertEquals(0, pinPad.writeMkeyBySecretData(9, AlgorithmModeEnum.AES, 0, 0, 0, aesKey, 16));
        assertArrayEquals(jce("AES", aesKey, true, block), pinPad.encryptByMKey(9, block, 16));

        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(MK, "HmacSHA256"));
        // HMAC-SHA256 keyed by the clear value of master key 1.
        assertArrayEquals(hmac.doFinal(DATA), pinPad.calHmac(1, DATA));
        int max = PinPadUtils.MKEY_EXTERNAL_MAX_INDEX;
        Ddi.ddi_innerkey_update_mk((byte) 1, max, MK, 16); // a key another tool put past the SDK's range
        // The key exists in the store but sits at the SDK's maximum external index, and the pad
        // answers null for it.
        assertNull(pinPad.calHmac(max, DATA));

        // The mode goes back to DES, since the authorisation key below is a 3DES key.
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        Ddi.ddi_innerkey_inject(3, 1, tek); // an authorisation key
        assertArrayEquals(jce("DESede", tek, true, DATA), pinPad.calcByAuk(1, DATA, 8, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT));
        // KEY_FIRST uses only the left eight bytes of the key, as single DES.
        assertArrayEquals(jce("DES", Arrays.copyOf(tek, 8), true, DATA),
                pinPad.calcByAuk(1, DATA, 8, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT));
    }

    /** P2PE: the mode and whitelist from the secure processor; card data enciphered by the app's rules. */
    @Test
    public void p2pe() {
        Ddi.setSredState(false);
        assertFalse(pinPad.isP2PEMode());
        P2PECustomizedEncryptionEntity rules = new P2PECustomizedEncryptionEntity();
        rules.setDataEncryptionRules(new byte[]{0, '=', 4});
        rules.setEncryptPaddingModeEnum(P2PEEncryptPaddingModeEnum.PADDING_RIGHT);
        rules.setEncryptPaddingCharacter((byte) 'F');
        // With SRED off, P2PE mode is off and no cipher text is returned.
        assertNull(pinPad.P2PEGetCustomizedCipherText(rules));
        try {
            Ddi.setSredState(true);
            Ddi.setAppInSredWhitelist(true);
            assertTrue(pinPad.isP2PEMode());
            assertTrue(pinPad.isP2PEAppInWhitelist());
            assertEquals(0, pinPad.dukptKeyInject(1, DukptKeyTypeEnum.IPEK, IPEK, 16, KSN));
            P2PEConfiguration conf = new P2PEConfiguration();
            conf.setKeySchemeModeEnum(P2PEKeySchemeModeEnum.DUKPT);
            conf.setAlgTypeEnum(P2PEAlgTypeEnum.TYPE_2TDEA);
            conf.setDukptKeyModeEnum(P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE);
            conf.setCalcModeEnum(CipherModeEnum.ECB);
            conf.setKeyIndex(1);
            P2PEUtils.setP2peConfiguration(conf);
            SredCard.setCard("4761739001010010", "2512", null, null, null, "123");
            // Expected clear text: the PAN, '=', the expiry, then 'F' as right padding up to 24
            // bytes.
            byte[] clear = "4761739001010010=2512FFF".getBytes();
            // The customized cipher text must equal a REQUEST-mode DUKPT encryption of that clear
            // text by the IPEK just injected into slot 1.
            assertArrayEquals(pinPad.dukptEncrypt(1, DukptKeyModeEnum.REQUEST, clear, clear.length),
                    pinPad.P2PEGetCustomizedCipherText(rules));
        } finally {
            // Restores the global SRED flags, P2PE configuration and card, so later tests start
            // from the defaults.
            Ddi.setSredState(false);
            Ddi.setAppInSredWhitelist(false);
            P2PEUtils.initP2peConfiguration();
            SredCard.setCard(null, null, null, null, null, null);
        }
    }

    /** ImportMkey: a PC tool on serial port 1 sends an encrypted double-length master key for slot 9. */
    @Test
    public void masterKeyFromPcTool() throws Exception {
        byte[] key = hex("E5E5E5E5E5E5E5E5F6F6F6F6F6F6F6F6");
        SimPcKeyTool tool = new SimPcKeyTool(102 + 9, key, true);
        tool.start(Ddi.attachSerialPeer(1, tool));
        try {
            // Port 1 is the port the tool was attached to. The tool reports done once the exchange
            // finished.
            assertEquals(0, pinPad.loadKeyByCom(1, 2));
            assertTrue(tool.isDone());
            assertArrayEquals(jce("DESede", key, true, DATA), pinPad.encryptByMKey(9, DATA, 8));
        } finally {
            // The peer is detached even when an assertion fails, so port 1 is not left routed to
            // the tool.
            Ddi.detachSerialPeer(1);
        }
        Thread cancel = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            pinPad.cancelLoadKey();
        });
        cancel.start();
        // No peer is attached to port 2, so this load waits until the other thread calls
        // cancelLoadKey after about 300 ms, and it ends with -7004.
        assertEquals(-7004, pinPad.loadKeyByCom(2, 5));
    }
}
