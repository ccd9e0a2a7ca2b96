package com.engine.app_paint.paint;

import java.util.ArrayDeque;

/**
 * Scan-line flood fill over a mask: cells that are 0 are open, others are filled or walls.
 */
public class FloodFill {
    /**
     * Fills the 4-connected open region around (x, y): each cell reached is marked 1 in the mask
     * and its pixel set to color. A start outside the bounds or on a closed cell fills nothing.
     */
    public static void fillRaw(int x, int y, int width, int height, byte[] mask, int[] pixels, int color) {
        if (x < 0 || y < 0 || x >= width || y >= height || mask[y * width + x] != 0)
            return;
        // An explicit stack instead of recursion keeps large regions from overflowing the call
        // stack.
        ArrayDeque<int[]> seeds = new ArrayDeque<int[]>();
        seeds.push(new int[]{x, y});
        while (!seeds.isEmpty()) {
            int[] seed = seeds.pop();
            int sy = seed[1];
            // mask and pixels must each hold at least width * height cells, laid out row by row.
            int row = sy * width;
            // Another run can fill a seed after it was pushed; it is skipped.
            if (mask[row + seed[0]] != 0)
                continue;
            int left = seed[0];
            // Widen to the whole open run on this row before filling it.
            while (left > 0 && mask[row + left - 1] == 0)
                left--;
            int right = seed[0];
            while (right < width - 1 && mask[row + right + 1] == 0)
                right++;
            for (int i = left; i <= right; i++) {
                // Marking a cell closes it, so it is never seeded again.
                mask[row + i] = 1;
                pixels[row + i] = color;
            }
            // Row above (sy - 1), then row below (sy + 1).
            for (int ny = sy - 1; ny <= sy + 1; ny += 2) {
                if (ny < 0 || ny >= height)
                    continue;
                int nrow = ny * width;
                boolean open = false;
                for (int i = left; i <= right; i++) {
                    boolean free = mask[nrow + i] == 0;
                    // One seed per open run of the neighbouring row.
                    if (free && !open)
                        seeds.push(new int[]{i, ny});
                    open = free;
                }
            }
        }
    }
}
