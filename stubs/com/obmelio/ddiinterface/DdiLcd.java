/*
 * Stand-in for the terminal's driver (a device): the external LCD.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 *
 * The panel draws text and BMP pictures into a drawing buffer; brush_screen shows the buffer, a BMP
 * shows at once. It keeps its font, display mode, advert working mode and advert list (BMP files
 * with their seconds, at most AD_LIST_MAX). Every call but open and close needs the panel open.
 * BMP files are read for real: a 24-bit "BM" file whose size matches its header, else DDI_EDATA.
 * Whether the panel is plugged in is DdiSys's (ddi_cop_lcdex_detect; the host plugs it in with
 * Ddi.attachExtendLcd(true)); unplugged, every call returns DDI_ENODEV.
 *
 * Host-facing members (the world outside, for the host example and tests):
 *   lcdexIsOpen()         whether the panel is open
 *   lcdexScreen()         what the panel shows, one line a drawn item:
 *                         "text X,Y font F: TEXT" and "bmp X,Y WxH: PATH"
 *   lcdexMode()           {display mode, timeout}
 *   lcdexAdMode()         advert working mode
 *   lcdexAdList()         the advert list, path -> seconds, in the order added
 */
package com.obmelio.ddiinterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DdiLcd extends DdiPlatform {

    private static final int LCDEX_OK = 0;
    private static final int LCDEX_ERR = -1;
    private static final int LCDEX_ENODEV = -4;
    private static final int LCDEX_EINVAL = -6;
    private static final int LCDEX_EIO = -7;
    private static final int LCDEX_EDATA = -8;

    private static final int FONT_FIRST = 2;
    private static final int FONT_LAST = 4;
    private static final int AD_LIST_MAX = 10;

    private static final Object sLcdLock = new Object();
    private static boolean sLcdOpen;
    private static int sLcdFont = FONT_FIRST;
    private static int sLcdMode;
    private static int sLcdModeTimeout;
    private static int sLcdAdMode;
    private static final List<String> sLcdDrawing = new ArrayList<>();
    private static final List<String> sLcdShown = new ArrayList<>();
    private static final LinkedHashMap<String, Integer> sLcdAdList = new LinkedHashMap<>();

    public static int ddi_lcdex_open() {
        synchronized (sLcdLock) {
            if (!lcdexAttached()) {
                return LCDEX_ENODEV;
            }
            sLcdOpen = true;
            return LCDEX_OK;
        }
    }

    public static int ddi_lcdex_close() {
        synchronized (sLcdLock) {
            sLcdOpen = false;
            return LCDEX_OK;
        }
    }

    public static int ddi_lcdex_show_text(int x, int y, String text) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (x < 0 || y < 0 || text == null) {
                return LCDEX_EINVAL;
            }
            sLcdDrawing.add("text " + x + "," + y + " font " + sLcdFont + ": " + text);
            return LCDEX_OK;
        }
    }

    public static int ddi_lcdex_brush_screen() {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret == LCDEX_OK) {
                sLcdShown.clear();
                sLcdShown.addAll(sLcdDrawing);
            }
            return ret;
        }
    }

    public static int ddi_lcdex_bmp_show(String path) {
        return ddi_lcdex_bmp_rect_show(0, 0, path);
    }

    public static int ddi_lcdex_bmp_rect_show(int x, int y, String path) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (x < 0 || y < 0 || path == null) {
                return LCDEX_EINVAL;
            }
            int[] size = new int[2];
            ret = lcdexReadBmp(path, size);
            if (ret != LCDEX_OK) {
                return ret;
            }
            sLcdDrawing.add("bmp " + x + "," + y + " " + size[0] + "x" + size[1] + ": " + path);
            sLcdShown.clear();
            sLcdShown.addAll(sLcdDrawing);
            return LCDEX_OK;
        }
    }

    public static int ddi_lcdex_clear_screen() {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret == LCDEX_OK) {
                sLcdDrawing.clear();
                sLcdShown.clear();
            }
            return ret;
        }
    }

    public static int ddi_lcdex_font_set(int font) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (font < FONT_FIRST || font > FONT_LAST) {
                return LCDEX_EINVAL;
            }
            sLcdFont = font;
            return LCDEX_OK;
        }
    }

    /** Writes the current font code to out[0]. */
    public static int ddi_lcdex_font_get(int[] out) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (out == null || out.length < 1) {
                return LCDEX_EINVAL;
            }
            out[0] = sLcdFont;
            return LCDEX_OK;
        }
    }

    public static int ddi_lcdex_mode_set(int mode, int timeout) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (mode < 0 || mode > 1 || timeout < 1) {
                return LCDEX_EINVAL;
            }
            sLcdMode = mode;
            sLcdModeTimeout = timeout;
            return LCDEX_OK;
        }
    }

    public static int ddi_lcdex_ad_mode_set(int mode) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (mode < 0 || mode > 1) {
                return LCDEX_EINVAL;
            }
            sLcdAdMode = mode;
            return LCDEX_OK;
        }
    }

    /** Adds a BMP to the advert list, or sets the seconds of one already in it. */
    public static int ddi_lcdex_ad_bmp_add(int second, String path) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (second < 0 || path == null) {
                return LCDEX_EINVAL;
            }
            ret = lcdexReadBmp(path, new int[2]);
            if (ret != LCDEX_OK) {
                return ret;
            }
            if (!sLcdAdList.containsKey(path) && sLcdAdList.size() >= AD_LIST_MAX) {
                return LCDEX_ERR;
            }
            sLcdAdList.put(path, second);
            return LCDEX_OK;
        }
    }

    public static int ddi_lcdex_ad_bmp_del(String path) {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret != LCDEX_OK) {
                return ret;
            }
            return sLcdAdList.remove(path) != null ? LCDEX_OK : LCDEX_ERR;
        }
    }

    public static int ddi_lcdex_ad_list_clear() {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            if (ret == LCDEX_OK) {
                sLcdAdList.clear();
            }
            return ret;
        }
    }

    /** @return how many pictures the advert list can hold */
    public static int ddi_lcdex_ad_list_get() {
        synchronized (sLcdLock) {
            int ret = lcdexReady();
            return ret != LCDEX_OK ? ret : AD_LIST_MAX;
        }
    }

    private static int lcdexReady() {
        if (!lcdexAttached()) {
            return LCDEX_ENODEV;
        }
        return sLcdOpen ? LCDEX_OK : LCDEX_ERR;
    }

    private static boolean lcdexAttached() {
        byte[] out = new byte[1];
        return ddi_cop_lcdex_detect(out) == 0 && out[0] == 1;
    }

    /** Reads a 24-bit BMP's header and checks its size; size gets {width, height}. */
    private static int lcdexReadBmp(String path, int[] size) {
        File file = new File(path);
        if (!file.isFile()) {
            return LCDEX_EIO;
        }
        byte[] header = new byte[54];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < header.length) {
                int r = in.read(header, n, header.length - n);
                if (r < 0) {
                    return LCDEX_EDATA;
                }
                n += r;
            }
        } catch (IOException e) {
            return LCDEX_EIO;
        }
        int fileSize = lcdexLe32(header, 2);
        int width = lcdexLe32(header, 18);
        int height = lcdexLe32(header, 22);
        int bits = (header[28] & 0xFF) | (header[29] & 0xFF) << 8;
        if (header[0] != 'B' || header[1] != 'M' || bits != 24 || width <= 0 || height == 0) {
            return LCDEX_EDATA;
        }
        int rowBytes = (width * 3 + 3) / 4 * 4;
        long expected = 54L + (long) rowBytes * Math.abs(height);
        if (fileSize != expected || file.length() != expected) {
            return LCDEX_EDATA;
        }
        size[0] = width;
        size[1] = Math.abs(height);
        return LCDEX_OK;
    }

    private static int lcdexLe32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** Host: whether the panel is open. */
    public static boolean lcdexIsOpen() {
        synchronized (sLcdLock) {
            return sLcdOpen;
        }
    }

    /** Host: what the panel shows, one line a drawn item. */
    public static List<String> lcdexScreen() {
        synchronized (sLcdLock) {
            return new ArrayList<>(sLcdShown);
        }
    }

    /** Host: {display mode, timeout}. */
    public static int[] lcdexMode() {
        synchronized (sLcdLock) {
            return new int[]{sLcdMode, sLcdModeTimeout};
        }
    }

    /** Host: the advert working mode. */
    public static int lcdexAdMode() {
        synchronized (sLcdLock) {
            return sLcdAdMode;
        }
    }

    /** Host: the advert list, path to seconds, in the order added. */
    public static Map<String, Integer> lcdexAdList() {
        synchronized (sLcdLock) {
            return new LinkedHashMap<>(sLcdAdList);
        }
    }
}
