/*
 * Exercises the secondary LCD panel API against a simulated panel: each test makes calls on the
 * ExtendLcd and then checks what the simulation records through Ddi, such as screen lines, display
 * mode, advert list and advert mode. setUp attaches the panel, opens it and empties both the
 * screen and the advert list, so every test starts from a blank, open panel. tearDown attaches the
 * panel again and then closes it. The bmpFile helper reuses showBitmap to produce real BMP files
 * for the advert list.
 */
package com.dorvovan.oaf.apiv3.device.lcd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.Utils;
import com.obmelio.ddiinterface.Ddi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExtendLcdTest {

    private ExtendLcd lcd;

    @Before
    public void setUp() {
        lcd = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getExtendLcd();
        // The panel must be attached before open, because with it detached open returns a negative
        // code, as openClosePresence shows.
        Ddi.attachExtendLcd(true);
        assertEquals(0, lcd.open());
        lcd.clearScreen();
        lcd.adClearList();
    }

    @After
    public void tearDown() {
        // Attaching again first undoes the detach done in openClosePresence, so close runs against
        // a present panel.
        Ddi.attachExtendLcd(true);
        lcd.close();
    }

    /** A w x h picture written by the SDK's own showBitmap, so a valid BMP file for the panel. */
    private String bmpFile(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        assertEquals(0, lcd.showBitmap(bitmap));
        // showBitmap writes to this fixed temporary file in external storage, as bitmapsShow sees
        // in the screen record. Renaming it to a name built from the size, for example ad4x4.bmp,
        // keeps the next showBitmap call from overwriting it.
        File shown = new File(Environment.getExternalStorageDirectory(), "ExtendLcdTempXxX.bmp");
        File copy = new File(shown.getParentFile(), "ad" + w + "x" + h + ".bmp");
        // renameTo reports failure by returning false rather than throwing, so the result is
        // asserted.
        assertTrue(shown.renameTo(copy));
        return copy.getAbsolutePath();
    }

    @Test
    public void openClosePresence() {
        assertTrue(lcd.isExtendLcdExist());
        assertTrue(Ddi.lcdexIsOpen());
        assertEquals(0, lcd.close());
        assertFalse(Ddi.lcdexIsOpen());
        // After close, drawing calls fail with a negative code.
        assertTrue(lcd.showText(0, 0, "x") < 0);

        // Detaching the simulated panel makes presence false and makes open fail.
        Ddi.attachExtendLcd(false);
        assertFalse(lcd.isExtendLcdExist());
        assertTrue(lcd.open() < 0);
    }

    @Test
    public void sizePerModel() {
        // The size is chosen from the ro.xgd.type system property: N86 gives 192x32, lower-case
        // n86pro gives 284x76, N92 gives 320x240 and an unknown model gives 0x0.
        Utils.setProperty("ro.xgd.type", "N86");
        assertArrayEquals(new int[]{192, 32}, lcd.getExtendLcdSize());
        Utils.setProperty("ro.xgd.type", "n86pro");
        assertArrayEquals(new int[]{284, 76}, lcd.getExtendLcdSize());
        Utils.setProperty("ro.xgd.type", "N92");
        assertArrayEquals(new int[]{320, 240}, lcd.getExtendLcdSize());
        Utils.setProperty("ro.xgd.type", "OTHER");
        assertArrayEquals(new int[]{0, 0}, lcd.getExtendLcdSize());
    }

    @Test
    public void textShowsOnBrushAndClears() {
        assertEquals(0, lcd.setFontSize(ExtendLcdFontSizeEnum.FONT_ASC12X24));
        assertEquals(0, lcd.showText(4, 8, "Total 12.50"));
        // showText only draws into a buffer: the simulated screen stays empty until brushScreen
        // pushes it, and the record then names the 12x24 font as font 3.
        assertEquals(Collections.emptyList(), Ddi.lcdexScreen());
        assertEquals(0, lcd.brushScreen());
        assertEquals(Arrays.asList("text 4,8 font 3: Total 12.50"), Ddi.lcdexScreen());
        assertEquals(0, lcd.clearScreen());
        assertEquals(Collections.emptyList(), Ddi.lcdexScreen());
    }

    @Test
    public void bitmapsShow() {
        // width 5: each BMP row is padded from 15 to 16 bytes
        Bitmap bitmap = Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888);
        assertEquals(0, lcd.showBitmap(bitmap));
        String path = new File(Environment.getExternalStorageDirectory(), "ExtendLcdTempXxX.bmp").getAbsolutePath();
        assertEquals(Arrays.asList("bmp 0,0 5x2: " + path), Ddi.lcdexScreen());

        lcd.clearScreen();
        // showBmp without coordinates draws at 0,0. The panel keeps both bitmaps and lists them in
        // draw order.
        assertEquals(0, lcd.showBmp(path));
        assertEquals(0, lcd.showBmp(10, 4, path));
        assertEquals(Arrays.asList("bmp 0,0 5x2: " + path, "bmp 10,4 5x2: " + path), Ddi.lcdexScreen());

        // A path to no file fails with a negative code, a null bitmap with -2, and any call on a
        // closed panel with a negative code.
        assertTrue(lcd.showBmp(path + ".missing") < 0);
        assertEquals(-2, lcd.showBitmap(null));
        lcd.close();
        assertTrue(lcd.showBitmap(bitmap) < 0);
    }

    @Test
    public void fontSize() {
        for (ExtendLcdFontSizeEnum font : ExtendLcdFontSizeEnum.values()) {
            assertEquals(0, lcd.setFontSize(font));
            assertEquals(font, lcd.getFontSize());
        }
        // null is accepted with 0, and the font read back afterwards is FONT_ASC16X32. A closed
        // panel reports no font at all.
        assertEquals(0, lcd.setFontSize(null));
        assertEquals(ExtendLcdFontSizeEnum.FONT_ASC16X32, lcd.getFontSize());
        lcd.close();
        assertNull(lcd.getFontSize());
    }

    @Test
    public void displayMode() {
        assertEquals(0, lcd.setDisplayMode(ExtendLcdDisplayModeEnum.AD, 30));
        // AD mode with 30 is recorded as the pair {1, 30}. APP with 0 and a null mode are both
        // refused with -2 and leave that pair as it was.
        assertArrayEquals(new int[]{1, 30}, Ddi.lcdexMode());
        assertEquals(-2, lcd.setDisplayMode(ExtendLcdDisplayModeEnum.APP, 0));
        assertEquals(-2, lcd.setDisplayMode(null, 5));
        assertArrayEquals(new int[]{1, 30}, Ddi.lcdexMode());
    }

    @Test
    public void advertList() {
        // Two files of different sizes give two distinct paths, so the list can hold two keys.
        String a = bmpFile(4, 4);
        String b = bmpFile(6, 3);
        assertEquals(10, lcd.adGetListMaxSize());
        assertEquals(0, lcd.adSetWorkingMode(ExtendLcdAdWorkingModeEnum.ENABLE));
        assertEquals(1, Ddi.lcdexAdMode());
        assertEquals(-2, lcd.adSetWorkingMode(null));

        // The first argument is stored with the file, so list.get(a) is 3. The value 0 is
        // accepted, while -1 and an empty path give -2, and a path to no file gives a negative
        // code.
        assertEquals(0, lcd.adAddBmp(3, a));
        assertEquals(0, lcd.adAddBmp(0, b));
        assertEquals(-2, lcd.adAddBmp(-1, a));
        assertEquals(-2, lcd.adAddBmp(3, ""));
        assertTrue(lcd.adAddBmp(3, a + ".missing") < 0);
        Map<String, Integer> list = Ddi.lcdexAdList();
        // Keys come back in the order the files were added, a then b.
        assertEquals(Arrays.asList(a, b), Arrays.asList(list.keySet().toArray()));
        assertEquals(Integer.valueOf(3), list.get(a));

        // Deleting an entry that is already removed fails, and null gives -2. The other entry
        // stays in the list.
        assertEquals(0, lcd.adDeleteBmp(a));
        assertTrue(lcd.adDeleteBmp(a) < 0);
        assertEquals(-2, lcd.adDeleteBmp(null));
        assertEquals(Collections.singleton(b), Ddi.lcdexAdList().keySet());

        assertEquals(0, lcd.adClearList());
        assertTrue(Ddi.lcdexAdList().isEmpty());
    }
}
