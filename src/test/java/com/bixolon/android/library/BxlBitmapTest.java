/*
 * Checks how BxlBitmap turns pixels into printer bytes: raster rows, framed 24-dot bands, rows
 * under a width and height header, and the height and level helpers.
 */
package com.bixolon.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BxlBitmapTest {

    private static final byte X = (byte) 0xff;

    @Test
    public void bitmap2printerDataSetsTheBlackHalfAndClearsTheWhiteHalf() {
        int[] pixels = new int[576 * 8];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 576 < 288 ? Color.BLACK : Color.WHITE;
        }
        byte[] row = new byte[72];
        // The 288 black dots out of 576 fill the first 36 of the 72 bytes in each row, at eight
        // dots to a byte.
        Arrays.fill(row, 0, 36, X);
        for (Bitmap.Config config : new Bitmap.Config[] {Bitmap.Config.RGB_565, Bitmap.Config.ARGB_8888}) {
            byte[] raster = BxlBitmap.bitmap2printerData(Bitmap.createBitmap(pixels, 576, 8, config), 576, 50);
            assertEquals(72 * 8, raster.length);
            for (int y = 0; y < 8; y++) {
                assertArrayEquals(row, Arrays.copyOfRange(raster, y * 72, y * 72 + 72));
            }
        }
    }

    /** RGBA pixels: the first column black, the other white. */
    private static byte[] blackColumnThenWhite(int width, int height) {
        byte[] rgba = new byte[width * height * 4];
        Arrays.fill(rgba, X);
        for (int y = 0; y < height; y++) {
            // Zeroes only the red, green and blue bytes of each row's first pixel; its alpha stays
            // 0xff.
            Arrays.fill(rgba, y * width * 4, y * width * 4 + 3, (byte) 0);
        }
        return rgba;
    }

    @Test
    public void makeMonoImageDataFramesEach24DotBand() {
        byte[] band = BxlBitmap.makeMonoImageData(blackColumnThenWhite(2, 20), 2, 20, 50);
        // Bytes 2 and 0 carry the width of 2. The first column's 20 black dots set 20 of 24 bits,
        // giving ff ff f0, and the white column gives three zeros. The final 0x18 is the band
        // height of 24.
        assertArrayEquals(new byte[] {0x1b, 0x2a, 0x21, 2, 0, X, X, (byte) 0xf0, 0, 0, 0, 0x1b, 0x4a, 0x18}, band);
    }

    @Test
    public void makeMonoGsvDataWritesTheGsV0HeaderAndPadsEachRow() {
        byte[] data = BxlBitmap.makeMonoGsvData(blackColumnThenWhite(10, 3), 10, 3, 50, true);
        // Ten dots round up to two bytes a row, so 2 and 3 give the width and height. Each row is
        // 0x80 for the black first dot, then a zero pad byte.
        assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 2, 0, 3, 0,
                (byte) 0x80, 0, (byte) 0x80, 0, (byte) 0x80, 0}, data);
    }

    @Test
    public void heightFollowsTheWidthAndLevelsStayInRange() {
        assertEquals(8, BxlBitmap.getBitmapHeight(Bitmap.createBitmap(288, 4, Bitmap.Config.RGB_565), 576));
        assertEquals(126, BxlBitmap.leveledColor(100, 60));
        assertEquals(0, BxlBitmap.leveledColor(10, 40));
        assertEquals(255, BxlBitmap.leveledColor(250, 60));
    }
}
