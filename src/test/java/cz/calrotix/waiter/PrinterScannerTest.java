/*
 * Tests the DorvovanPrinter and DorvovanScanner plugins against the simulated print head and
 * camera. Setup grants the camera permission, queues every scanResult event stamped with its
 * arrival time, and empties the roll with tearOff. Teardown stops the scan, clears the camera and
 * puts the paper back, so each test starts from the same static state. Printer tests read the
 * printout as roll text, where a row is a size label, then "|", the text and a closing "|".
 * Scanner tests show a code to the camera and wait on the queue.
 */
package cz.calrotix.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;
import com.obmelio.camera.Camera;
import com.obmelio.printer.PrintHead;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** DorvovanPrinter and DorvovanScanner jobs through MainActivity, the SDK and the print head and camera. */
@RunWith(RobolectricTestRunner.class)
public class PrinterScannerTest {

    /**
     * Kept so that a test can drive the lifecycle itself, as closingTheAppStopsTheScan does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** scanResult events, each with the time it arrived. */
    private final BlockingQueue<JSObject> scans = new LinkedBlockingQueue<>();

    @Before
    public void start() {
        controller = HostExample.start();
        activity = controller.get();
        // Granted before any call, so startScan resolves at once instead of waiting for a
        // permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.getBridge().call("DorvovanScanner", "addListener", "{\"eventName\":\"scanResult\"}",
                (c, data, error) -> {
                    try {
                        // put returns the JSONObject it changed, which is cast back to JSObject;
                        // the "at" stamp lets bulk tests measure the spacing between events.
                        scans.add((JSObject) data.put("at", System.currentTimeMillis()));
                    } catch (JSONException e) {
                        // JSONException is checked and the callback cannot throw it, so it is
                        // rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                });
        // Discards whatever earlier tests left on the roll.
        PrintHead.tearOff();
    }

    @After
    public void stop() throws Exception {
        // Resets the static scanner, camera and paper state that all tests share.
        call("DorvovanScanner", "stopScan", "{}");
        Camera.show(null);
        PrintHead.putPaperBack();
    }

    private PluginCall call(String plugin, String method, String json) throws InterruptedException {
        PluginCall call = activity.getBridge().call(plugin, method, json, null);
        HostExample.settle(new ArrayList<>(Collections.singletonList(call)), 5000);
        // Every helper call must have settled within the 5 seconds; one still saved fails here.
        assertTrue(call.isSettled());
        return call;
    }

    private PluginCall print(String lines) throws InterruptedException {
        // The caller passes the array body: JSON objects separated by commas.
        return call("DorvovanPrinter", "printReceipt", "{\"lines\":[" + lines + "]}");
    }

    @Test
    public void printReceiptLaysOutEachLineOnTheRoll() throws Exception {
        PluginCall printed = print("{\"type\":\"text\",\"text\":\"HOTEL\",\"align\":\"center\",\"fontSize\":24,\"bold\":true},"
                + "{\"type\":\"row\",\"left\":\"Beer\",\"right\":\"2.50\"},"
                + "{\"type\":\"text\",\"text\":\"Tip\",\"align\":\"right\"},"
                + "{\"type\":\"feed\",\"lines\":2},"
                + "{\"type\":\"barcode\",\"value\":\"\"},"
                + "{\"type\":\"barcode\",\"value\":\"ORDER-42\"}");
        assertTrue(printed.getResult().getBoolean("printed"));

        // Six rows, one labelled with each size: 24 for HOTEL, 16 for ordinary text, then feed,
        // barcode and a final blank row.
        String[] rows = PrintHead.tearOff().split("\n");
        assertEquals(6, rows.length);
        // At fontSize 24 a row is 32 columns wide instead of 48; HOTEL (5) centres with 13 spaces
        // on the left and 14 on the right, so the odd space goes right. The B marks bold.
        assertEquals(" 24B|" + " ".repeat(13) + "HOTEL" + " ".repeat(14) + "|", rows[0]);
        // The left text sits flush left and the right text flush right: 4 + 40 + 4 = 48.
        assertEquals(" 16 |Beer" + " ".repeat(40) + "2.50|", rows[1]);
        assertEquals(" 16 |" + " ".repeat(45) + "Tip|", rows[2]);
        assertEquals(" 48 |" + " ".repeat(48) + "|", rows[3]);
        // The bars on the paper (2 dots a module, 192 modules across, centred) read back as the code.
        String bars = rows[4].substring(5, rows[4].length() - 1);
        // The barcode row has one character per dot, 192 across.
        assertTrue(rows[4].startsWith(" 80 |") && bars.length() == 192);
        // Centring: the blank columns before the first bar and after the last differ by at most 1,
        // the delta of this assert.
        assertEquals(bars.indexOf('█'), 191 - bars.lastIndexOf('█'), 1);
        // Turns the characters back into bits, a full block as a set bit, for ZXing's
        // Code128Reader.
        BitArray row = new BitArray(bars.length());
        for (int i = 0; i < bars.length(); i++) {
            if (bars.charAt(i) == '█') {
                row.set(i);
            }
        }
        assertEquals("ORDER-42", new Code128Reader().decodeRow(0, row, null).getText());
        assertEquals(" 96 |" + " ".repeat(48) + "|", rows[5]);
        // readRoll still holds the torn-off text, so it keeps the whole roll, while tearOff
        // returns only what was printed since the last tear.
        assertTrue(PrintHead.readRoll().contains(rows[1]));

        // a row with one side and a barcode with no value: the rest still prints
        assertTrue(print("{\"type\":\"row\",\"right\":\"2.50\"},{\"type\":\"barcode\"}").getResult().getBoolean("printed"));
        // A row with only a right side: 44 spaces plus 2.50 (4 characters) make 48.
        assertEquals(" 16 |" + " ".repeat(44) + "2.50|", PrintHead.tearOff().split("\n")[0]);
    }

    @Test
    public void aBadEntryOrNoPaperRejectsAndPrintsNothing() throws Exception {
        String good = "{\"type\":\"text\",\"text\":\"Total\",\"align\":\"left\"}";
        // A bad entry rejects the whole receipt with no result; the good Total line before it is
        // not printed either.
        assertNull(print(good + ",{\"text\":\"no type\",\"align\":\"left\"}").getResult());
        assertNull(print(good + ",{\"type\":\"text\",\"text\":\"no align\"}").getResult());
        assertEquals("", PrintHead.tearOff());

        // With no paper the call is rejected with the code below in its message, and the roll
        // stays empty.
        PrintHead.takePaperOut();
        PluginCall noPaper = print(good);
        assertTrue(noPaper.getErrorMessage(), noPaper.getErrorMessage().contains("-30003"));
        assertEquals("", PrintHead.tearOff());
    }

    private JSObject nextScan() throws InterruptedException {
        // Waits up to 3 seconds and returns null on timeout; a caller that then reads the null
        // fails the test.
        return scans.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void singleModeReportsTheFirstCodeAndStops() throws Exception {
        // startScan with no options runs in single mode.
        assertTrue(call("DorvovanScanner", "startScan", "{}").getResult().getBoolean("started"));
        Camera.show("TABLE-7");
        JSObject scan = nextScan();
        assertEquals("TABLE-7", scan.getString("value"));
        assertTrue(scan.getBoolean("ok"));
        // After the first code no further event comes within 300 ms, though the camera still shows
        // the code.
        assertNull(scans.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bulkModeGoesOnAtItsIntervalUntilStopped() throws Exception {
        call("DorvovanScanner", "startScan", "{\"bulkMode\":true,\"interval\":200}");
        Camera.show("A1");
        // In bulk mode a code that stays in view is reported again, at least the 200 ms interval
        // apart by the stamps.
        JSObject first = nextScan();
        JSObject second = nextScan();
        assertEquals("A1", second.getString("value"));
        assertTrue(second.getLong("at") - first.getLong("at") >= 200);
        Camera.show("B2");
        JSObject scan;
        // Skips A1 events that arrived before the camera switched.
        do {
            scan = nextScan();
        } while (scan.getString("value").equals("A1"));
        assertEquals("B2", scan.getString("value"));

        call("DorvovanScanner", "stopScan", "{}");
        // Drops events that arrived before the stop took effect; the silence that follows shows
        // the scan has ended.
        scans.clear();
        assertNull(scans.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closingTheAppStopsTheScan() throws Exception {
        call("DorvovanScanner", "startScan", "{\"bulkMode\":true,\"interval\":200}");
        Camera.show("A1");
        assertNotNull(nextScan());
        // Destroying the activity must end the scan without any stopScan call.
        controller.pause().stop().destroy();
        scans.clear();
        assertNull(scans.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theTimeoutEndsTheScan() throws Exception {
        call("DorvovanScanner", "startScan", "{\"bulkMode\":true,\"timeoutSeconds\":1}");
        // With nothing shown, the 1 second timeout sends a scanResult event with ok false and
        // resultCode -30103 instead of a code.
        JSObject timeout = nextScan();
        assertFalse(timeout.getBoolean("ok"));
        assertEquals(-30103, timeout.getInt("resultCode"));
        // After the timeout, a code shown later is not reported.
        Camera.show("LATE");
        assertNull(scans.poll(300, TimeUnit.MILLISECONDS));
    }
}
