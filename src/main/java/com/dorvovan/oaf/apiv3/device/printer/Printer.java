package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Typeface;

/**
 * The terminal's receipt printer. Lines are appended to a job, then printed by startPrint.
 */
public interface Printer {

    int initPrinter();

    void setGray(GrayLevelEnum level);

    void setTypeface(Typeface typeface);

    int appendPrnStr(String text, int fontSize, AlignEnum align, boolean isBoldFont);

    int appendPrnStr(String leftText, String rightText, int fontSize, boolean isBoldFont);

    int appendBarcode(String content, int width, int height, int textPosition,
                      BarcodeFormatEnum format, AlignEnum align);

    int feedPaper(int value);

    int startPrint(boolean rollPaperEnd, OnPrintListener listener);
}
