/*
 * Drives NFC card emulation through the device engine's handler, with SimNfcReader as the reader
 * held to the terminal. Builder methods turn text, URIs, amounts or user records into tag data.
 * For Type 4 that is a two-byte length followed by the NDEF message, and for Type 2 it is the
 * tag's blocks. openNfc emulates that data until closeNfc, and openNfcExchangeCmd passes each
 * command to a listener that returns the answer. Tests hold the reader, wait in waitDone until it
 * finishes, then compare what it read; tearDown closes emulation and takes the reader away.
 */
package com.dorvovan.oaf.apiv3.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.ndef.CardEmulationHandler;
import com.dorvovan.oaf.apiv3.card.ndef.NdefAarRtd;
import com.dorvovan.oaf.apiv3.card.ndef.NdefCustomRecord;
import com.dorvovan.oaf.apiv3.card.ndef.NdefTextRtd;
import com.dorvovan.oaf.apiv3.card.ndef.NdefUriRtd;
import com.dorvovan.oaf.apiv3.card.ndef.NdefUserMessageRecord;
import com.dorvovan.oaf.apiv3.card.ndef.NfcTagTypeEnum;
import com.obmelio.ddiinterface.sim.SimNfcReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** NFC card emulation jobs through the engine's handler, with a reader held to the terminal. */
@RunWith(RobolectricTestRunner.class)
public class CardEmulationTest {

    private CardEmulationHandler nfc;
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        nfc = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardEmulationHandler();
        // Data handle mode is on in every test; only readersReadType2TagAnsweredHere turns it off.
        nfc.setDataHandleMode(true);
    }

    @After
    public void tearDown() {
        // Closes first and then takes the reader away, so no emulation or held reader is left for
        // the next test.
        nfc.closeNfc();
        SimNfcReader.takeAway();
    }

    private static byte[] message(NdefRecord... records) {
        return new NdefMessage(records).toByteArray();
    }

    private static NdefRecord text(String lang, String text) {
        return NdefRecord.createTextRecord(lang, text);
    }

    private static void waitDone() throws InterruptedException {
        // Polls every 10 ms for up to 5 s and then asserts, so a reader that never finishes fails
        // here rather than at a later comparison.
        for (int i = 0; i < 500 && !SimNfcReader.isDone(); i++) {
            Thread.sleep(10);
        }
        assertTrue("the reader finished", SimNfcReader.isDone());
    }

    @Test
    public void ndefDataForTextAndUri() throws Exception {
        byte[] t4t = nfc.getNfcDataWithText(NfcTagTypeEnum.T4T, "en", "hello");
        byte[] msg = message(text("en", "hello"));
        // Type 4 data starts with the message length, high byte first: bytes 0x00 and 0x12, for
        // example, give 18.
        assertEquals(msg.length, (t4t[0] & 0xFF) << 8 | (t4t[1] & 0xFF));
        assertArrayEquals(msg, Arrays.copyOfRange(t4t, 2, t4t.length));

        byte[] uri = nfc.getNfcDataWithUri(NfcTagTypeEnum.T4T, 4, "example.com/pay");
        assertArrayEquals(message(NdefRecord.createUri("https://example.com/pay")), Arrays.copyOfRange(uri, 2, uri.length));
        assertEquals(null, nfc.getNfcDataWithUri(NfcTagTypeEnum.T4T, 0x25, "example.com"));

        // Type 2: capability container in block 3, then the NDEF TLV
        byte[] t2t = nfc.getNfcDataWithText(NfcTagTypeEnum.T2T, "en", "hello");
        // At four bytes per block, block 3 starts at byte 12 with 0xE1, and the NDEF TLV tag 0x03
        // is at byte 16 (block 4). Its length is at 17, the message starts at 18, and 0xFE follows
        // right after the message.
        assertEquals((byte) 0xE1, t2t[12]);
        assertEquals(0x03, t2t[16]);
        assertArrayEquals(msg, Arrays.copyOfRange(t2t, 18, 18 + (t2t[17] & 0xFF)));
        assertEquals((byte) 0xFE, t2t[18 + msg.length]);
    }

    @Test
    public void ndefDataWithAmountAndUserMessage() throws Exception {
        byte[] amt = nfc.getNfcDataWithAmt(NfcTagTypeEnum.T4T, "12.50", "en", "pay.app.PayActivity", "order=7", "pay.app");
        // Past the two-byte length, the amount data parses as an NDEF message of three records.
        NdefRecord[] records = new NdefMessage(Arrays.copyOfRange(amt, 2, amt.length)).getRecords();
        assertEquals(3, records.length);
        // In order: the amount as a text record, a record whose payload is the extra string
        // order=7, and an AAR for the package; the activity name is not checked here.
        assertArrayEquals(text("en", "12.50").getPayload(), records[0].getPayload());
        assertArrayEquals("order=7".getBytes("UTF-8"), records[1].getPayload());
        assertArrayEquals(NdefRecord.createApplicationRecord("pay.app").getPayload(), records[2].getPayload());

        NdefUserMessageRecord user = new NdefUserMessageRecord();
        user.setTextArray(new NdefTextRtd[]{new NdefTextRtd(0, "hi", "en")});
        user.setUriArray(new NdefUriRtd[]{new NdefUriRtd(4, "example.com")});
        user.setAarArray(new NdefAarRtd[]{new NdefAarRtd("pay.app")});
        user.setCustomArray(new NdefCustomRecord[]{new NdefCustomRecord(NdefRecord.TNF_MIME_MEDIA, "text/x".getBytes("US-ASCII"), new byte[0], new byte[]{1, 2})});
        byte[] data = nfc.getNfcDataWithUserMessage(NfcTagTypeEnum.T4T, user);
        // The records come out as text, URI, AAR and custom, byte for byte what NdefMessage builds
        // from the same four records.
        assertArrayEquals(message(text("en", "hi"), NdefRecord.createUri("https://example.com"),
                NdefRecord.createApplicationRecord("pay.app"), NdefRecord.createMime("text/x", new byte[]{1, 2})),
                Arrays.copyOfRange(data, 2, data.length));
    }

    @Test
    public void readerReadsType2Tag() throws Exception {
        // A long URI, so the NDEF message spans several of the tag's blocks.
        byte[] data = nfc.getNfcDataWithUri(NfcTagTypeEnum.T2T, 4, "example.com/a-somewhat-longer-path-than-one-read");
        SimNfcReader.holdToReadNdef();
        assertEquals(0, nfc.openNfc(NfcTagTypeEnum.T2T, data, 5, (ret, msg) -> results.add(ret + " " + msg)));
        waitDone();
        assertArrayEquals(message(NdefRecord.createUri("https://example.com/a-somewhat-longer-path-than-one-read")), SimNfcReader.ndefMessage());
        nfc.closeNfc();
        assertFalse(SimNfcReader.isListening());
        // The listener was never called during a successful read and close.
        assertTrue(results.isEmpty());
    }

    @Test
    public void readerReadsType4TagWithUidSet() throws Exception {
        byte[] uid = {0x08, 0x01, 0x02, 0x03};
        // For T4T a 4-byte UID is accepted with 0, and a 7-byte one is refused with -2.
        assertEquals(0, nfc.setUid(NfcTagTypeEnum.T4T, uid));
        assertEquals(-2, nfc.setUid(NfcTagTypeEnum.T4T, new byte[7]));
        byte[] data = nfc.getNfcDataWithText(NfcTagTypeEnum.T4T, "en", "pay me");
        SimNfcReader.holdToReadNdef();
        assertEquals(0, nfc.openNfc(NfcTagTypeEnum.T4T, data, 5, (ret, msg) -> results.add(ret + " " + msg)));
        waitDone();
        assertArrayEquals(message(text("en", "pay me")), SimNfcReader.ndefMessage());
        // The reader saw the UID set before openNfc.
        assertArrayEquals(uid, SimNfcReader.uidSeen());
    }

    @Test
    public void readersReadType2TagAnsweredHere() throws Exception {
        // With data handle mode off, the same Type 2 data must still be read in full.
        nfc.setDataHandleMode(false);
        byte[] data = nfc.getNfcDataWithText(NfcTagTypeEnum.T2T, "en", "answered block by block");
        byte[] msg = message(text("en", "answered block by block"));
        SimNfcReader.holdToReadNdef();
        assertEquals(0, nfc.openNfc(NfcTagTypeEnum.T2T, data, 5, (ret, msg1) -> results.add(ret + " " + msg1)));
        waitDone();
        assertArrayEquals(msg, SimNfcReader.ndefMessage());
        // a second phone held to the same emulation
        SimNfcReader.takeAway();
        SimNfcReader.holdToReadNdef();
        waitDone();
        assertArrayEquals(msg, SimNfcReader.ndefMessage());
        // a phone taken away before it sends anything: closing still ends the emulation
        SimNfcReader.holdWithCommands();
        SimNfcReader.takeAway();
        nfc.closeNfc();
        assertFalse(SimNfcReader.isListening());
    }

    @Test
    public void exchangeCmdReachesListener() throws Exception {
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, 0x00};
        byte[] read = {0x00, (byte) 0xB0, 0x00, 0x00, 0x04};
        List<byte[]> seen = new CopyOnWriteArrayList<>();
        SimNfcReader.holdWithCommands(select, read);
        // A nonzero ret is recorded in results and answered with null. Otherwise READ BINARY
        // (0xB0) gets four data bytes plus 9000, and any other command gets just 9000.
        assertEquals(0, nfc.openNfcExchangeCmd(5, (ret, msg, cmd) -> {
            if (ret != 0) {
                results.add(ret + " " + msg);
                return null;
            }
            seen.add(cmd);
            return cmd[1] == (byte) 0xB0 ? new byte[]{1, 2, 3, 4, (byte) 0x90, 0x00} : new byte[]{(byte) 0x90, 0x00};
        }));
        waitDone();
        assertArrayEquals(select, seen.get(0));
        assertArrayEquals(read, seen.get(1));
        // Answers reach the reader in command order: SELECT's 9000 first, then READ's data with
        // its status.
        List<byte[]> answers = SimNfcReader.answers();
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, answers.get(0));
        assertArrayEquals(new byte[]{1, 2, 3, 4, (byte) 0x90, 0x00}, answers.get(1));
        nfc.closeNfc();
        // No error reached the listener while the commands ran.
        assertTrue(results.isEmpty());
    }
}
