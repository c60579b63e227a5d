package com.calroren.pbnlib;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Convert {

    /**
     * Redraws every pixel of bounds (same size as converted): grey level where the colour differs
     * from the right or lower neighbour, white elsewhere. Alpha is ignored in the comparison.
     */
    public void correctBounds(Bitmap converted, Bitmap bounds, int level) {
        int w = converted.getWidth();
        int h = converted.getHeight();
        int grey = Color.rgb(level, level, level);
        int[] row = new int[w];
        int[] next = new int[w];
        int[] out = new int[w];
        converted.getPixels(next, 0, w, 0, 0, w, 1);
        for (int y = 0; y < h; y++) {
            int[] t = row;
            row = next;
            next = t;
            if (y + 1 < h) {
                converted.getPixels(next, 0, w, 0, y + 1, w, 1);
            }
            for (int x = 0; x < w; x++) {
                int c = row[x] & 0xFFFFFF;
                boolean edge = (x + 1 < w && c != (row[x + 1] & 0xFFFFFF))
                        || (y + 1 < h && c != (next[x] & 0xFFFFFF));
                out[x] = edge ? grey : Color.WHITE;
            }
            bounds.setPixels(out, 0, w, 0, y, w, 1);
        }
    }
}
