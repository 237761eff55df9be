package com.dorvovan.oaf.apiv3.device.printer;

import android.content.Context;
import android.graphics.Typeface;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.obmelio.printer.PrintHead;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The receipt printer. Appended lines are laid out at once into rows of the print head (a text
 * character at font size s is s/2 dots wide and s dots high); startPrint sends the rows to the
 * head on a worker thread and reports the outcome through {@link OnPrintListener}.
 * Result codes: 0 success, -30001 bad parameter, -30002 busy, -30003 out of paper.
 */
public class PrinterImpl implements Printer {

    private static final int PRINTER_ERR_PARAM = -30001;
    private static final int PRINTER_ERR_BUSY = -30002;
    private static final int PRINTER_ERR_NO_PAPER = -30003;
    /** Dots fed after the job when the end of the receipt is rolled out to the tear bar. */
    private static final int PAPER_END_FEED = 96;

    /** One row for the head; cells == null is a feed of height dots. */
    private static class Row {
        final String cells;
        final int cellDots;
        final int height;
        final boolean bold;

        Row(String cells, int cellDots, int height, boolean bold) {
            this.cells = cells;
            this.cellDots = cellDots;
            this.height = height;
            this.bold = bold;
        }
    }

    private final List<Row> mJob = new ArrayList<>();
    private GrayLevelEnum mGray = GrayLevelEnum.LEVEL_0;
    private Typeface mTypeface = Typeface.DEFAULT;
    private boolean mPrinting;

    public PrinterImpl(Context context) {
        PrintHead.open(context);
    }

    @Override
    public synchronized int initPrinter() {
        if (mPrinting) {
            return PRINTER_ERR_BUSY;
        }
        mJob.clear();
        mGray = GrayLevelEnum.LEVEL_0;
        mTypeface = Typeface.DEFAULT;
        return 0;
    }

    @Override
    public synchronized void setGray(GrayLevelEnum level) {
        if (level != null) {
            mGray = level;
        }
    }

    @Override
    public synchronized void setTypeface(Typeface typeface) {
        mTypeface = typeface == null ? Typeface.DEFAULT : typeface;
    }

    @Override
    public synchronized int appendPrnStr(String text, int fontSize, AlignEnum align, boolean isBoldFont) {
        if (text == null || align == null || fontSize < 2) {
            return PRINTER_ERR_PARAM;
        }
        int cols = columns(fontSize);
        for (String line : wrap(text, cols)) {
            mJob.add(new Row(pad(line, cols, align), fontSize / 2, fontSize, isBoldFont));
        }
        return 0;
    }

    @Override
    public synchronized int appendPrnStr(String leftText, String rightText, int fontSize, boolean isBoldFont) {
        if (leftText == null || rightText == null || fontSize < 2) {
            return PRINTER_ERR_PARAM;
        }
        int cols = columns(fontSize);
        List<String> left = wrap(leftText, cols);
        String last = left.remove(left.size() - 1);
        for (String line : left) {
            mJob.add(new Row(line, fontSize / 2, fontSize, isBoldFont));
        }
        // The right text shares the last left line when both fit with a space between them.
        if (last.length() + 1 + rightText.length() <= cols) {
            String gap = repeat(' ', cols - last.length() - rightText.length());
            mJob.add(new Row(last + gap + rightText, fontSize / 2, fontSize, isBoldFont));
        } else {
            mJob.add(new Row(last, fontSize / 2, fontSize, isBoldFont));
            for (String line : wrap(rightText, cols)) {
                mJob.add(new Row(pad(line, cols, AlignEnum.RIGHT), fontSize / 2, fontSize, isBoldFont));
            }
        }
        return 0;
    }

    /**
     * Encodes the content (CODE_128) into modules of width dots each, height dots high; a module
     * width too wide for the paper is narrowed to fit. textPosition 0 prints the bars alone, any
     * other value adds the content as a text line under them.
     */
    @Override
    public synchronized int appendBarcode(String content, int width, int height, int textPosition,
                                          BarcodeFormatEnum format, AlignEnum align) {
        if (content == null || content.isEmpty() || format != BarcodeFormatEnum.CODE_128
                || align == null || width <= 0 || height <= 0) {
            return PRINTER_ERR_PARAM;
        }
        BitMatrix bars;
        try {
            Map<EncodeHintType, Object> hints = Collections.singletonMap(EncodeHintType.MARGIN, 0);
            bars = new Code128Writer().encode(content, BarcodeFormat.CODE_128, 0, 1, hints);
        } catch (IllegalArgumentException e) {
            LogUtils.error("appendBarcode: cannot encode {}: {}", content, e.getMessage());
            return PRINTER_ERR_PARAM;
        }
        int moduleDots = Math.min(width, PrintHead.DOTS_PER_LINE / bars.getWidth());
        if (moduleDots == 0) {
            return PRINTER_ERR_PARAM;
        }
        StringBuilder cells = new StringBuilder();
        for (int x = 0; x < bars.getWidth(); x++) {
            cells.append(bars.get(x, 0) ? '█' : ' ');
        }
        mJob.add(new Row(pad(cells.toString(), PrintHead.DOTS_PER_LINE / moduleDots, align), moduleDots, height, false));
        if (textPosition != 0) {
            return appendPrnStr(content, 16, align, false);
        }
        return 0;
    }

    @Override
    public synchronized int feedPaper(int value) {
        if (value < 0) {
            return PRINTER_ERR_PARAM;
        }
        mJob.add(new Row(null, 0, value, false));
        return 0;
    }

    @Override
    public synchronized int startPrint(final boolean rollPaperEnd, final OnPrintListener listener) {
        if (listener == null) {
            return PRINTER_ERR_PARAM;
        }
        if (mPrinting) {
            return PRINTER_ERR_BUSY;
        }
        mPrinting = true;
        final List<Row> rows = new ArrayList<>(mJob);
        final int density = mGray.ordinal();
        LogUtils.debug("startPrint rows {} gray {} typeface {}", rows.size(), mGray, mTypeface);
        ExecutorFactory.getInstance().execute(() -> {
            int result = print(rows, density, rollPaperEnd);
            synchronized (PrinterImpl.this) {
                mPrinting = false;
            }
            LogUtils.debug("print result {}", result);
            listener.onPrintResult(result);
        });
        return 0;
    }

    private static int print(List<Row> rows, int density, boolean rollPaperEnd) {
        if (!PrintHead.hasPaper()) {
            return PRINTER_ERR_NO_PAPER;
        }
        PrintHead.setDensity(density);
        for (Row row : rows) {
            int ret = row.cells == null ? PrintHead.feed(row.height)
                    : PrintHead.printRow(row.cells, row.cellDots, row.height, row.bold);
            if (ret != PrintHead.OK) {
                return ret == PrintHead.NO_PAPER ? PRINTER_ERR_NO_PAPER : PRINTER_ERR_PARAM;
            }
        }
        if (rollPaperEnd && PrintHead.feed(PAPER_END_FEED) == PrintHead.NO_PAPER) {
            return PRINTER_ERR_NO_PAPER;
        }
        return 0;
    }

    private static int columns(int fontSize) {
        return Math.max(1, PrintHead.DOTS_PER_LINE / (fontSize / 2));
    }

    /** Splits text at line breaks, then into pieces of at most cols characters. */
    private static List<String> wrap(String text, int cols) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            do {
                int end = Math.min(cols, line.length());
                lines.add(line.substring(0, end));
                line = line.substring(end);
            } while (!line.isEmpty());
        }
        return lines;
    }

    private static String pad(String line, int cols, AlignEnum align) {
        int space = cols - line.length();
        if (align == AlignEnum.CENTER) {
            return repeat(' ', space / 2) + line;
        }
        return align == AlignEnum.RIGHT ? repeat(' ', space) + line : line;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
