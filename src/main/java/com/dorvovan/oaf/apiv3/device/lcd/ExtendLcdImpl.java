/*
 * Wraps the native Ddi extended-LCD calls behind the ExtendLcd interface, so callers get plain int
 * codes. Most methods log the call, forward it, and turn any thrown Exception or Error into -1,
 * while argument checks return -2 before any native call is made. showBitmap encodes an Android
 * Bitmap as a 24-bit BMP file in external storage and then passes that path to showBmp. The
 * instance keeps no fields, so methods share no Java-side state and the display state lives on the
 * device side.
 */
package com.dorvovan.oaf.apiv3.device.lcd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ExtendLcdImpl implements ExtendLcd {

    /**
     * Context is accepted but never stored; every method goes straight to static Ddi calls.
     */
    public ExtendLcdImpl(Context context) {
    }

    @Override
    public int open() {
        // Catching Error as well as Exception means a native linkage failure, such as an
        // UnsatisfiedLinkError, comes back as -1 instead of ending the caller's thread.
        try {
            LogUtils.debug("open----");
            return Ddi.ddi_lcdex_open();
        } catch (Exception | Error e) {
            LogUtils.error("open error", e.getMessage());
            return -1;
        }
    }

    @Override
    public int close() {
        try {
            LogUtils.debug("close----");
            return Ddi.ddi_lcdex_close();
        } catch (Exception | Error e) {
            LogUtils.error("close error", e.getMessage());
            return -1;
        }
    }

    @Override
    public int showText(int x, int y, String strText) {
        try {
            LogUtils.debug("showText x:{} y:{} rgb:{}", x, y, strText);
            return Ddi.ddi_lcdex_show_text(x, y, strText);
        } catch (Exception | Error e) {
            LogUtils.error("showText error", e.getMessage());
            return -1;
        }
    }

    @Override
    public int brushScreen() {
        try {
            LogUtils.debug("brushScreen----");
            return Ddi.ddi_lcdex_brush_screen();
        } catch (Exception | Error e) {
            LogUtils.error("brushScreen error", e.getMessage());
            return -1;
        }
    }

    @Override
    public int showBmp(String path) {
        LogUtils.debug("showBmp path:{}", path);
        try {
            int ret = Ddi.ddi_lcdex_bmp_show(path);
            LogUtils.debug("ddi_lcdex_bmp_show ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("showBmp error", e);
            return -1;
        }
    }

    @Override
    public int showBitmap(Bitmap bitmap) {
        LogUtils.debug("showBmp bitmap:{}", bitmap);

        // A null bitmap returns -2, the same code used for bad arguments elsewhere in this class.
        if (bitmap == null) {
            return -2;
        }

        try {
            // Every call reuses one fixed file name in external storage, deleting any earlier copy
            // first so an old image is not left in place.
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(dirPath, "ExtendLcdTempXxX.bmp");
            if (file.exists()) {
                file.delete();
            }
            boolean saved = saveBitmapAsBMP(bitmap, file);
            LogUtils.debug("saveBitmapAsBMP bool:{}", saved);
            // The saved flag is only logged; the display call goes ahead with the path either way,
            // and its result becomes this method's result.
            return showBmp(file.getAbsolutePath());
        } catch (Exception e) {
            LogUtils.error("showBmp error", e);
        }

        return -1;
    }

    /**
     * Writes an uncompressed 24-bit BMP, returning false for null arguments or an IOException.
     */
    public static boolean saveBitmapAsBMP(final Bitmap bmp, final File file) {
        if (bmp == null) {
            return false;
        }
        if (file == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            LogUtils.debug("saveBitmapAsBMP width:{} height:{}", w, h);
            // Each BMP pixel row must be a multiple of 4 bytes. For example, w=5 gives 15 bytes,
            // 15%4=3, so wp=1 and each row is 16 bytes; w=4 gives 12%4=0, so there is no padding.
            int wp = w*3%4;
            if (wp > 0) {
                wp = 4 - wp;
            }
            // Total file size is the 54-byte header plus padded rows. For example, w=5 and h=2
            // give 54+30+2=86 bytes.
            final int sz = 54+3*h*w + wp*h;
            fos = new FileOutputStream(file);
            int idx = 0;
            // Standard BMP header, multi-byte fields little-endian: "BM" signature, file size,
            // reserved zeros, pixel offset 54, info-header size 40, width, positive height
            // (meaning rows are stored bottom-up), 1 plane, 24 bits per pixel, then zeros for
            // compression, image size, resolution and palette counts.
            final byte[] header54 = new byte[]{
                0x42,0x4D,
                (byte)(sz>>0),(byte)(sz>>8),(byte)(sz>>16),(byte)(sz>>24),
                0,0,0,0,
                54,0,0,0,
                40,0,0,0,
                (byte)(w>>0),(byte)(w>>8),(byte)(w>>16),(byte)(w>>24),
                (byte)(h>>0),(byte)(h>>8),(byte)(h>>16),(byte)(h>>24),
                1,0,
                24,0,
                0,0,0,0,
                0,0,0,0,
                0,0,0,0,
                0,0,0,0,
                0,0,0,0,
                0,0,0,0,
            };
            fos.write(header54, 0, 54);
            // One row buffer is reused for every row; its length matches 3*w+wp exactly, so idx
            // never overruns it.
            byte[] tmp = new byte[3*w+wp];
            // Rows go from the bottom of the bitmap up to match the positive height in the header;
            // idx is reset to 0 in the loop update after each row is written.
            for(int y = h-1;y >= 0;--y, idx=0) {
                for(int x = 0;x < w;++x) {
                    // getPixel returns ARGB packed into an int, so the low byte is blue, then
                    // green, then red, which is BMP's byte order; alpha is dropped.
                    int c = bmp.getPixel(x, y);
                    tmp[idx++] = (byte)((c>>0)&0xFF);
                    tmp[idx++] = (byte)((c>>8)&0xFF);
                    tmp[idx++] = (byte)((c>>16)&0xFF);
                }
                for(int i = 0;i < wp;++i) {
                    tmp[idx++] = 0;
                }
                fos.write(tmp, 0, idx);
            }
            fos.flush();
            return true;
        } catch (IOException e) {
            LogUtils.error("saveBitmapAsBMP error:{}", e.toString());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.error("close outputStream error:{}", e.toString());
                }
            }
        }
    }

    @Override
    public int showBmp(int x, int y, String path) {
        LogUtils.debug("showBmp x:{} y:{} path:{}", x, y, path);
        try {
            int ret = Ddi.ddi_lcdex_bmp_rect_show(x, y, path);
            LogUtils.debug("ddi_lcdex_bmp_rect_show ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("showBmp error", e);
            return -1;
        }
    }

    @Override
    public int clearScreen() {
        try {
            LogUtils.debug("clearScreen----");
            return Ddi.ddi_lcdex_clear_screen();
        } catch (Exception | Error e) {
            LogUtils.error("clearScreen error", e.getMessage());
            return -1;
        }
    }

    @Override
    public int setFontSize(ExtendLcdFontSizeEnum fontSizeEnum) {
        LogUtils.debug("setFontSize----fontSizeEnum:{}", fontSizeEnum);
        try {
            // A null size falls back to FONT_ASC16X32 instead of being rejected.
            if (null == fontSizeEnum) {
                fontSizeEnum = ExtendLcdFontSizeEnum.FONT_ASC16X32;
            }
            return Ddi.ddi_lcdex_font_set(fontSizeEnum.getFontSize());
        } catch (Exception | Error e) {
            LogUtils.error("setFontSize error", e.getMessage());
            return -1;
        }
    }

    /**
     * 获取字体大小
     *
     * @return 查询失败时返回null
     */
    @Override
    public ExtendLcdFontSizeEnum getFontSize() {
        LogUtils.debug("getFontSize----");
        // The device's reported value in outData[0] is turned into an enum by subtracting 2 and
        // using the result as an ordinal. For example, 2 gives the first constant and 3 the
        // second. Nothing here is caught, so a native Error or an out-of-range index reaches the
        // caller.
        int[] outData = new int[2];
        int ret = Ddi.ddi_lcdex_font_get(outData);
        LogUtils.debug("ddi_lcdex_font_get ret:{} outData:{}", ret, Arrays.toString(outData));
        if (ret == 0) {
            LogUtils.debug("getFontSize----fontSizeEnum:{}", ExtendLcdFontSizeEnum.values()[outData[0] - 2]);
            return ExtendLcdFontSizeEnum.values()[outData[0] - 2];
        }

        return null;
    }

    /**
     * 设置显示模式
     *
     * @param displayModeEnum 模式
     * @param timeout         超时时间，小于1时返回-2
     */
    @Override
    public int setDisplayMode(ExtendLcdDisplayModeEnum displayModeEnum, int timeout) {
        LogUtils.debug("setDisplayMode displayModeEnum:{} timeout:{}", displayModeEnum, timeout);
        // A null mode or a timeout below 1 is rejected with -2 before the device is touched.
        if (displayModeEnum == null || timeout < 1) {
            return -2;
        }

        try {
            int ret = Ddi.ddi_lcdex_mode_set(displayModeEnum.getValue(), timeout);
            LogUtils.debug("ddi_lcdex_mode_set ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("setDisplayMode error", e);
            return -1;
        }
    }

    @Override
    public int adSetWorkingMode(ExtendLcdAdWorkingModeEnum workingModeEnum) {
        LogUtils.debug("adSetWorkingMode workingModeEnum:{}", workingModeEnum);

        if (workingModeEnum == null) {
            return -2;
        }

        try {
            int ret = Ddi.ddi_lcdex_ad_mode_set(workingModeEnum.getValue());
            LogUtils.debug("ddi_lcdex_ad_mode_set ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("adSetWorkingMode error", e);
            return -1;
        }
    }

    @Override
    public int adAddBmp(int second, String path) {
        LogUtils.debug("adAddBmp second:{} path:{}", second, path);
        try {
            // A null or empty path and a negative duration both give -2; a duration of 0 is passed
            // through.
            if (TextUtils.isEmpty(path)) {
                return -2;
            }
            if (second < 0) {
                return -2;
            }

            int ret = Ddi.ddi_lcdex_ad_bmp_add(second, path);
            LogUtils.debug("ddi_lcdex_ad_bmp_add ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("adAddBmp error", e);
            return -1;
        }
    }

    @Override
    public int adDeleteBmp(String path) {
        LogUtils.debug("adDeleteBmp path:{}", path);
        try {
            // A null or empty path gives -2 without calling the device.
            if (TextUtils.isEmpty(path)) {
                return -2;
            }

            int ret = Ddi.ddi_lcdex_ad_bmp_del(path);
            LogUtils.debug("ddi_lcdex_ad_bmp_del ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("adDeleteBmp error", e);
            return -1;
        }
    }

    @Override
    public int adClearList() {
        LogUtils.debug("adClearList");
        try {
            int ret = Ddi.ddi_lcdex_ad_list_clear();
            LogUtils.debug("ddi_lcdex_ad_list_clear ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("adClearList error", e);
            return -1;
        }
    }

    /**
     * 查询AD列表，出现异常时返回-1
     */
    @Override
    public int adGetListMaxSize() {
        LogUtils.debug("adGetListMaxSize");
        try {
            // The native result is returned unchanged, so its meaning is whatever the device
            // reports.
            int ret = Ddi.ddi_lcdex_ad_list_get();
            LogUtils.debug("ddi_lcdex_ad_list_get ret:{}", ret);
            return ret;
        } catch (Exception | Error e) {
            LogUtils.error("adGetListMaxSize error", e);
            return -1;
        }
    }

    @Override
    public boolean isExtendLcdExist() {
        LogUtils.debug("isExtendLcdExist");

        try {
            // The answer depends solely on the first byte being 1; ret and the other 31 bytes are
            // only logged.
            byte[] outData = new byte[32];
            int ret = Ddi.ddi_cop_lcdex_detect(outData);
            LogUtils.debug("ddi_cop_lcdex_detect ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (outData[0] == 1) {
                // LCD模块存在
                return true;
            } else {
                // LCD模块不存在
                return false;
            }
        } catch (Exception | Error e) {
            LogUtils.error("isExtendLcdExist error", e);
            return false;
        }
    }

    @Override
    public int[] getExtendLcdSize() {
        LogUtils.debug("getLcdSize");

        try {
            // ro.xgd.type is read with the product model as its default, so the model decides when
            // the type property is absent. "N86" and "N92" match case-sensitively, "N86Pro"
            // matches ignoring case, and any other value gives {0, 0}.
            String model = Utils.getProperty("ro.product.model", "");
            String xgdmodel = Utils.getProperty("ro.xgd.type", model);
            if ("N86".equals(xgdmodel)) {
                return new int[]{192, 32};
            } else if ("N86Pro".equalsIgnoreCase(xgdmodel)) {
                return new int[]{284, 76};
            } else if ("N92".equals(xgdmodel)) {
                return new int[]{320, 240};
            } else {
                // 返回0
                return new int[]{0, 0};
            }
        } catch (Exception | Error e) {
            // Errors from reading properties are logged and reported as the same {0, 0} used for
            // unknown models.
            LogUtils.error("getLcdSize error:{}", e.toString());
            // 出现异常则返回0
            return new int[]{0, 0};
        }
    }
}
