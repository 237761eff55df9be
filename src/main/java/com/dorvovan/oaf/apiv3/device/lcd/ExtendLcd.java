package com.dorvovan.oaf.apiv3.device.lcd;

import android.graphics.Bitmap;

/**
 * The terminal's extended (customer-facing) LCD. Methods return 0 on success and a negative code
 * on failure (-2 for a rejected argument).
 */
public interface ExtendLcd {

    int open();

    int close();

    /** Draws text at (x, y) in the current font; {@link #brushScreen()} shows it. */
    int showText(int x, int y, String strText);

    /** Shows what was drawn since the last refresh. */
    int brushScreen();

    /** Shows a BMP file on the whole screen. */
    int showBmp(String path);

    /** Shows a BMP file with its top-left corner at (x, y). */
    int showBmp(int x, int y, String path);

    int showBitmap(Bitmap bitmap);

    int clearScreen();

    int setFontSize(ExtendLcdFontSizeEnum fontSizeEnum);

    /** @return the current font, or null when it can't be read */
    ExtendLcdFontSizeEnum getFontSize();

    /** @param timeout seconds, at least 1 */
    int setDisplayMode(ExtendLcdDisplayModeEnum displayModeEnum, int timeout);

    int adSetWorkingMode(ExtendLcdAdWorkingModeEnum workingModeEnum);

    /** Adds a BMP file to the advert list, shown for {@code second} seconds. */
    int adAddBmp(int second, String path);

    int adDeleteBmp(String path);

    int adClearList();

    /** @return how many pictures the advert list can hold, or a negative code */
    int adGetListMaxSize();

    boolean isExtendLcdExist();

    /** @return {width, height} in pixels for this model, {0, 0} when unknown */
    int[] getExtendLcdSize();
}
