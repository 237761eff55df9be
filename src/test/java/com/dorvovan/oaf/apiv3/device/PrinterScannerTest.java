package com.dorvovan.oaf.apiv3.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.BarcodeFormatEnum;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;
import com.obmelio.camera.Camera;
import com.obmelio.printer.PrintHead;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The printer and the scanner, as the engine hands them out. */
@RunWith(RobolectricTestRunner.class)
public class PrinterScannerTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getScanner().stopScan();
        Camera.show(null);
        PrintHead.putPaperBack();
        PrintHead.tearOff();
    }

    private Printer printer() {
        return APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPrinter();
    }

    private int print(Printer printer) throws InterruptedException {
        BlockingQueue<Integer> result = new LinkedBlockingQueue<>();
        assertEquals(0, printer.startPrint(false, result::add));
        return result.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void printsLaidOutReceiptWithBars() throws Exception {
        Printer printer = printer();
        PrintHead.tearOff();
        assertEquals(0, printer.initPrinter());
        printer.appendPrnStr("HOTEL", 24, AlignEnum.CENTER, true);
        printer.appendPrnStr("Beer", "2.50", 16, false);
        printer.appendPrnStr("Tip", 16, AlignEnum.RIGHT, false);
        printer.feedPaper(48);
        printer.appendBarcode("ORDER-42", 2, 80, 0, BarcodeFormatEnum.CODE_128, AlignEnum.CENTER);
        assertEquals(0, print(printer));

        String[] rows = PrintHead.tearOff().split("\n");
        assertEquals(5, rows.length);
        assertEquals(" 24B|" + " ".repeat(13) + "HOTEL" + " ".repeat(14) + "|", rows[0]);
        assertEquals(" 16 |Beer" + " ".repeat(40) + "2.50|", rows[1]);
        assertEquals(" 16 |" + " ".repeat(45) + "Tip|", rows[2]);
        assertEquals(" 48 |" + " ".repeat(48) + "|", rows[3]);
        // The bars on the paper read back as the code, centred on the 192 modules across.
        String bars = rows[4].substring(5, rows[4].length() - 1);
        assertEquals(192, bars.length());
        BitArray row = new BitArray(bars.length() + 20);
        for (int i = 0; i < bars.length(); i++) {
            if (bars.charAt(i) == '█') {
                row.set(i + 10);
            }
        }
        assertEquals("ORDER-42", new Code128Reader().decodeRow(0, row, null).getText());
        assertTrue(PrintHead.readRoll().contains(rows[0]));

        // initPrinter clears the job: the next print has only its own line.
        assertEquals(0, printer.initPrinter());
        printer.appendPrnStr("x".repeat(50), 16, AlignEnum.LEFT, false);
        assertEquals(0, print(printer));
        assertEquals(" 16 |" + "x".repeat(48) + "|\n 16 |xx" + " ".repeat(46) + "|\n", PrintHead.tearOff());
    }

    @Test
    public void outOfPaperReportsItsCodeAndPrintsNothing() throws Exception {
        Printer printer = printer();
        PrintHead.tearOff();
        printer.initPrinter();
        printer.appendPrnStr("Total", 16, AlignEnum.LEFT, false);
        PrintHead.takePaperOut();
        assertEquals(-30003, print(printer));
        assertEquals("", PrintHead.tearOff());
    }

    private Scanner start(boolean bulk, int interval, int timeoutSeconds) throws InterruptedException {
        Scanner scanner = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getScanner();
        ScannerCfgEntity cfg = new ScannerCfgEntity();
        cfg.setBulkMode(bulk);
        cfg.setInterval(interval);
        BlockingQueue<Integer> init = new LinkedBlockingQueue<>();
        OnScannerListener listener = new OnScannerListener() {
            @Override
            public void onInitResult(int resultCode) {
                init.add(resultCode);
            }

            @Override
            public void onScannerResult(int resultCode, String data) {
                events.add(resultCode + ":" + data + "@" + System.currentTimeMillis());
            }
        };
        scanner.initScanner(cfg, listener);
        assertEquals(0, (int) init.poll(2, TimeUnit.SECONDS));
        assertEquals(0, scanner.startScan(timeoutSeconds, listener));
        return scanner;
    }

    private String next() throws InterruptedException {
        return events.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void singleModeEndsAfterFirstCode() throws Exception {
        start(false, 0, 10);
        Camera.show("TABLE-7");
        assertTrue(next().startsWith("0:TABLE-7@"));
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bulkModeGoesOnAtItsIntervalUntilStopped() throws Exception {
        Scanner scanner = start(true, 200, 10);
        Camera.show("A1");
        String first = next();
        String second = next();
        assertTrue(first.startsWith("0:A1@") && second.startsWith("0:A1@"));
        long gap = Long.parseLong(second.split("@")[1]) - Long.parseLong(first.split("@")[1]);
        assertTrue("gap " + gap, gap >= 200);
        Camera.show("B2");
        String code;
        do {
            code = next();
        } while (code.startsWith("0:A1@"));
        assertTrue(code.startsWith("0:B2@"));
        scanner.stopScan();
        events.clear();
        assertEquals(null, events.poll(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void timeoutEndsTheScan() throws Exception {
        start(true, 0, 1);
        assertTrue(next().startsWith("-30103:null@"));
        Camera.show("LATE");
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }
}
