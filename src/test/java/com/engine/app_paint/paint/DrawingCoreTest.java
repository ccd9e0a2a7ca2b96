/*
 * Exercises the painting core. Every brush from BrushesGenerator must leave its own pixel pattern
 * on a small bitmap. FloodFill.fillRaw must fill one open region of a wall mask without crossing
 * walls, leaving the grid, or wrapping from a row's end to the next row's start.
 */
package com.engine.app_paint.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingCoreTest {
    @Test
    public void brushesDrawDifferently() {
        BrushesGenerator generator = new BrushesGenerator(RuntimeEnvironment.getApplication());
        Path path = new Path();
        path.moveTo(10, 70);
        path.lineTo(45, 10);
        path.lineTo(80, 70);
        Set<Integer> looks = new HashSet<>();
        // Brushes 0 to 22 are 23 in all, so leaving out brush 10 gives the 22 distinct hashes
        // asserted below.
        for (int brush = 0; brush <= 22; brush++) {
            generator.init();
            generator.setBrush(brush);
            // Each brush draws the same V-shaped path on a fresh 90 x 90 bitmap, so only its
            // paints can change the pixels.
            Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
            for (Paint paint : generator.getMagicPaint())
                new Canvas(bitmap).drawPath(path, paint);
            int[] pixels = new int[90 * 90];
            bitmap.getPixels(pixels, 0, 90, 0, 0, 90, 90);
            // Brush 10 shares brush 0's paint; PaintView draws it as the multi-colour line.
            if (brush != 10)
                looks.add(Arrays.hashCode(pixels));
        }
        assertEquals(22, looks.size());
    }

    @Test
    public void floodFillTakesTheOpenRegionWithinBounds() {
        // 5 x 4 cells, 1 = wall; the open cell (4, 2) is walled in, and only the row's end
        // separates it from the region's (0, 3).
        String walls = "01000" + "01011" + "01010" + "00011";
        byte[] mask = new byte[20];
        int[] pixels = new int[20];
        for (int i = 0; i < 20; i++)
            mask[i] = (byte) (walls.charAt(i) - '0');
        // A start off the left edge, a start at y equal to the height, and a start on a wall must
        // each change nothing, as the next two asserts check.
        FloodFill.fillRaw(-1, 0, 5, 4, mask, pixels, 7);
        FloodFill.fillRaw(0, 4, 5, 4, mask, pixels, 7);
        FloodFill.fillRaw(1, 0, 5, 4, mask, pixels, 7);
        assertEquals(walls, cells(mask, pixels, true));
        assertEquals("00000000000000000000", cells(mask, pixels, false));
        // From (0, 0) the fill sets each reached cell to 1 in the mask and writes 7 into its
        // pixel. Walls stay 1 with pixel 0, and cell 14 stays 0 in both arrays.
        FloodFill.fillRaw(0, 0, 5, 4, mask, pixels, 7);
        assertEquals("11111" + "11111" + "11110" + "11111", cells(mask, pixels, true));
        assertEquals("70777" + "70700" + "70700" + "77700", cells(mask, pixels, false));
    }

    private static String cells(byte[] mask, int[] pixels, boolean ofMask) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < mask.length; i++)
            s.append(ofMask ? mask[i] : pixels[i]);
        return s.toString();
    }
}
