package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.sm4;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadKit.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimExtPinPad;
import com.obmelio.ddiinterface.struct.StrComAttr;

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
 * The PIN pad in EXTERNAL mode through the engine's getPinPad(): ExternalPinPad's jobs over the
 * serial port (or a link the caller hands in) against the simulated external pad.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadExternalTest {

    private static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WK = hex("11111111111111112222222222222222");
    private static final byte[] DATA = "external-pinpad-16".getBytes(StandardCharsets.US_ASCII);
    private static final String PAN = "4012345678909";

    private PinPad pinPad;
    private SimExtPinPad pad;

    @Before
    public void setUp() {
        pinPad = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPinPad();
        assertEquals(0, pinPad.initExternalPinPadComm(null));
        assertEquals(0, pinPad.initPinPad(PinPadTypeEnum.EXTERNAL));
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        pad = SimExtPinPad.onPort(0);
        pad.plugIn();
        pad.reset();
    }

    @After
    public void tearDown() {
        pad.plugIn();
        pinPad.initPinPad(PinPadTypeEnum.INTERNAL);
    }

    /** Master key, work key under it, encryption by both. */
    @Test
    public void keysAndEncryption() throws Exception {
        assertEquals(0, pinPad.writeMKey(1, MK, MK.length));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.TDKEY, des(MK, true, null, WK), WK.length));
        byte[] data = Arrays.copyOf(DATA, 16);
        assertArrayEquals(des(WK, true, null, data),
                pinPad.desByWKey(1, WorkKeyTypeEnum.TDKEY, data, 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT));
        assertArrayEquals(des(MK, true, null, data), pinPad.encryptByMKey(1, data, 16));
        // single DES keys: the work key is used from where it was stored
        byte[] mk8 = Arrays.copyOf(MK, 8);
        byte[] wk8 = Arrays.copyOf(WK, 8);
        assertEquals(0, pinPad.writeMKey(4, mk8, 8));
        assertEquals(0, pinPad.writeWKey(4, WorkKeyTypeEnum.TDKEY, des(mk8, true, null, wk8), 8));
        assertArrayEquals(des(wk8, true, null, data),
                pinPad.desByWKey(4, WorkKeyTypeEnum.TDKEY, data, 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT));
    }

    /** SM4: master key, work key under it (the pad's tag 20/21 steps), encryption by both. */
    @Test
    public void sm4KeysAndEncryption() {
        pinPad.setAlgorithmMode(AlgorithmModeEnum.SM4);
        assertEquals(0, pinPad.writeMKey(3, MK, MK.length));
        assertEquals(0, pinPad.writeWKey(3, WorkKeyTypeEnum.ENCRYPTIONKEY, sm4(MK, true, WK), WK.length));
        byte[] data = Arrays.copyOf(DATA, 16);
        assertArrayEquals(sm4(WK, true, data), pinPad.calcByWKey(3, WorkKeyTypeEnum.ENCRYPTIONKEY, data, 16,
                CalcModeEnum.ENCRYPT));
        assertArrayEquals(sm4(MK, true, data), pinPad.encryptByMKey(3, data, 16));
        // 18 bytes pad to 32 in the frame; the answer is cut to the data's length
        assertArrayEquals(Arrays.copyOf(sm4(MK, true, Arrays.copyOf(DATA, 32)), DATA.length),
                pinPad.encryptByMKey(3, DATA, DATA.length));
    }

    /** MAC by the pad's MAC key: CBC and X9.19. */
    @Test
    public void mac() throws Exception {
        assertEquals(0, pinPad.writeMKey(2, MK, MK.length));
        assertEquals(0, pinPad.writeWKey(2, WorkKeyTypeEnum.MACKEY, des(MK, true, null, WK), WK.length));
        byte[] data = Arrays.copyOf(DATA, 24);
        byte[] cbc = des(WK, true, new byte[8], data);
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), pinPad.calcMac(2, MacAlgorithmModeEnum.CBC, DATA));
        byte[] left = Arrays.copyOf(WK, 8);
        byte[] single = des(left, true, new byte[8], data);
        byte[] x919 = des(left, true, null, des(Arrays.copyOfRange(WK, 8, 16), false, null,
                Arrays.copyOfRange(single, 16, 24)));
        assertArrayEquals(x919, pinPad.calcMac(2, MacAlgorithmModeEnum.X919, DATA));
    }

    /** A work key never loaded is refused by the pad: it does not exist and a MAC by it is null. */
    @Test
    public void missingWorkKeyIsRefused() throws Exception {
        assertEquals(0, pinPad.writeMKey(6, MK, MK.length));
        assertFalse(pinPad.isKeyExist(6, WorkKeyTypeEnum.PINKEY));
        assertNull(pinPad.calcMac(6, MacAlgorithmModeEnum.X919, DATA));
        assertEquals(0, pinPad.writeWKey(6, WorkKeyTypeEnum.PINKEY, des(MK, true, null, WK), WK.length));
        assertTrue(pinPad.isKeyExist(6, WorkKeyTypeEnum.PINKEY));
    }

    /**
     * Online PIN typed on the pad (format 0 under the PIN key); cancelInput, or cancel on the pad,
     * ends an entry with -7004, told once.
     */
    @Test
    public void inputPinExternal() throws Exception {
        assertEquals(0, pinPad.writeMKey(1, MK, MK.length));
        assertEquals(0, pinPad.writeWKey(1, WorkKeyTypeEnum.PINKEY, des(MK, true, null, WK), WK.length));
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        assertEquals(0, pinPad.inputPinExternal(1, 4, 6, PAN, 30, listener(results)));
        pad.pressKeys("1234E");
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(0, r[0]);
        byte[] panField = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        assertArrayEquals(hex("041234FFFFFFFFFF"), xor(des(WK, false, null, (byte[]) r[1]), panField));

        results.clear();
        assertEquals(0, pinPad.inputPinExternal(1, 4, 6, PAN, 30, listener(results)));
        pad.pressKeys("12");
        assertTrue(pinPad.cancelInput());
        r = results.poll(5, TimeUnit.SECONDS);
        assertEquals(-7004, r[0]);
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));

        assertEquals(0, pinPad.inputPinExternal(1, 4, 6, PAN, 30, listener(results)));
        pad.pressKeys("12X");
        r = results.poll(5, TimeUnit.SECONDS);
        assertEquals(-7004, r[0]);
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    /** Offline PIN in external mode goes to the pad; the entry typed there ends with 0. */
    @Test
    public void inputOfflinePinOnPad() throws Exception {
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        assertEquals(0, pinPad.inputOfflinePin(new int[]{4, 6}, 30, listener(results)));
        pad.pressKeys("4321E");
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(0, r[0]);
    }

    /** The pad is there, shows a line and tells its serial number. */
    @Test
    public void displayAndSerialNumber() {
        assertTrue(pinPad.isExistExtPinPad());
        assertEquals(0, pinPad.externalPinPadDisp(2, 0, true, "Insert card".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Insert card", pad.lcdLine(2));
        assertEquals(pad.serialNumber(), pinPad.externalPinPadGetSn());
    }

    /** Signature over a link the caller hands in (serial port 5): the signer's image comes back. */
    @Test
    public void elecSignatureOnCallersLink() throws Exception {
        SimExtPinPad padOn5 = SimExtPinPad.onPort(5);
        padOn5.reset();
        assertEquals(0, pinPad.initExternalPinPadComm(serialLink(5)));
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(2);
        assertEquals(0, pinPad.elecSignature("TX-0042", 10, (code, data) -> results.add(new Object[]{code, data})));
        byte[] image = "signature-strokes".getBytes(StandardCharsets.US_ASCII);
        padOn5.sign(image);
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(0, r[0]);
        assertArrayEquals(image, (byte[]) r[1]);
        assertEquals("TX-0042", padOn5.lcdLine(1));
    }

    /** A pad that does not answer: it is not found, and the PIN entry ends with the timeout code. */
    @Test
    public void padNotAnswering() throws Exception {
        pad.unplug();
        assertFalse(pinPad.isExistExtPinPad());
        BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        assertEquals(0, pinPad.inputPinExternal(1, 4, 6, PAN, 1, listener(results)));
        Object[] r = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(-3, r[0]);
    }

    private static OnPinPadInputListener listener(BlockingQueue<Object[]> results) {
        return new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] data) {
                results.add(new Object[]{retCode, data});
            }

            @Override
            public void onSendKey(byte keyCode) {
            }
        };
    }

    /** A caller's own link: a serial port of the terminal at 38400 8N1. */
    private static CommInterface serialLink(int port) {
        return new CommInterface() {
            @Override
            public int commOpen() {
                StrComAttr attr = new StrComAttr();
                attr.setBaud(38400);
                attr.setDatabits(8);
                attr.setStopbits(1);
                return Ddi.ddi_com_open(port, attr);
            }

            @Override
            public int commWrite(byte[] data, int len) {
                return Ddi.ddi_com_write(port, data, len);
            }

            @Override
            public int commRead(byte[] data, int len) {
                int ret = Ddi.ddi_com_read(port, data, len);
                return ret == -1 ? 0 : ret;
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(port);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(port);
            }
        };
    }

    private static byte[] des(byte[] key, boolean encrypt, byte[] iv, byte[] data) throws Exception {
        return PinPadKit.jce(key.length == 8 ? "DES" : "DESede", key, encrypt, iv, data);
    }
}
