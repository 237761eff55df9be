/*
 * Stand-in for the terminal's thermal print head with its paper roll (a device).
 * The head is 384 dots wide. Each printed row goes on the paper roll: one line of text per row,
 * appended to paper_roll.txt in the app's files folder and logged to logcat (tag "PaperRoll").
 * A roll line reads "HHHb|cells|": HHH the row's height in dots, b "B" when bold, then the row's
 * cells between the paper's edges (text characters, or '█'/' ' for barcode modules). A feed is a
 * blank row of its height. Without paper nothing is printed and the calls return NO_PAPER.
 *
 * Host-facing members (play the world outside): takePaperOut(), putPaperBack(), readRoll()
 * (the whole roll file), tearOff() (the rows printed since the last tear-off).
 */
package com.obmelio.printer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PrintHead {

    public static final int DOTS_PER_LINE = 384;
    public static final int OK = 0;
    public static final int NO_PAPER = -1;
    public static final int TOO_WIDE = -2;

    private static final String TAG = "PaperRoll";
    private static File sRollFile;
    private static boolean sPaper = true;
    private static int sDensity;
    private static final StringBuilder sSinceTear = new StringBuilder();

    private PrintHead() {
    }

    /** Powers the head; the roll is kept in the files folder of the given context. */
    public static synchronized void open(Context context) {
        if (context != null && context.getFilesDir() != null) {
            sRollFile = new File(context.getFilesDir(), "paper_roll.txt");
        }
    }

    public static synchronized boolean hasPaper() {
        return sPaper;
    }

    public static synchronized void setDensity(int level) {
        sDensity = level;
    }

    /**
     * Prints one row of cells, each cellDots wide and heightDots high, left to right from the
     * paper's left edge.
     */
    public static synchronized int printRow(String cells, int cellDots, int heightDots, boolean bold) {
        if (!sPaper) {
            return NO_PAPER;
        }
        if (cellDots <= 0 || cells.length() * cellDots > DOTS_PER_LINE) {
            return TOO_WIDE;
        }
        StringBuilder row = new StringBuilder(cells);
        while (row.length() < DOTS_PER_LINE / cellDots) {
            row.append(' ');
        }
        return put(String.format("%3d%s|%s|", heightDots, bold ? "B" : " ", row));
    }

    /** Feeds the paper by the given dots: a blank row of that height. */
    public static synchronized int feed(int dots) {
        if (!sPaper) {
            return NO_PAPER;
        }
        return put(String.format("%3d |%" + (DOTS_PER_LINE / 8) + "s|", dots, ""));
    }

    private static int put(String line) {
        Log.i(TAG, line + " (density " + sDensity + ")");
        sSinceTear.append(line).append('\n');
        if (sRollFile != null) {
            sRollFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(sRollFile, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "roll file: " + e);
            }
        }
        return OK;
    }

    // ---- host-facing ----

    public static synchronized void takePaperOut() {
        sPaper = false;
    }

    public static synchronized void putPaperBack() {
        sPaper = true;
    }

    public static synchronized String readRoll() {
        try {
            return sRollFile == null || !sRollFile.exists() ? ""
                    : new String(Files.readAllBytes(sRollFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static synchronized String tearOff() {
        String torn = sSinceTear.toString();
        sSinceTear.setLength(0);
        return torn;
    }
}
