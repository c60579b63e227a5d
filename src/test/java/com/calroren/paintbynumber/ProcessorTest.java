/*
 * Tests Processor.convert on a 60x40 picture of three vertical 20-pixel bands, with a 2x2 red
 * speck inside the green band. It checks the stage counter, the palette, that the speck is merged
 * into the converted bitmap, the placement of one fragment per band, the border pixels and the
 * frags.dat round trip. A second test runs Convert.correctBounds on a 3x3 bitmap and checks
 * exactly which pixels it marks.
 */
package com.calroren.paintbynumber;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calroren.pbnlib.Convert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProcessorTest {

    /**
     * One colour per band, indexed by x / 20; red is also used for the speck.
     */
    private static final int[] COLORS = {Color.rgb(200, 30, 30), Color.rgb(30, 160, 60), Color.rgb(40, 60, 200)};

    /**
     * Saves the fragments and reads the stream back as one leading count followed by four ints per
     * fragment, so 3 fragments give 12 ints. As the test reads them: x, y, a value that must be at
     * least 5, and a palette index.
     */
    private static int[] ints(Fragments f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        f.save(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        int[] v = new int[in.readInt() * 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    @Test
    public void convertsThreeAreasAndMergesSpeck() throws IOException {
        PatternActivity activity = Robolectric.buildActivity(PatternActivity.class).setup().get();
        Document doc = Document.getInstance();
        // Three 20-pixel bands, with a 2x2 red speck inside the green one.
        Bitmap src = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                // The speck covers x 30..31 and y 20..21, inside the green band because 30 / 20 =
                // 1.
                src.setPixel(x, y, (x == 30 || x == 31) && (y == 20 || y == 21) ? COLORS[0] : COLORS[x / 20]);
            }
        }
        doc.setBitmap(src, Document.WHAT_VIEW.VIEW_INITIAL);
        int[] stage = new int[1];
        // stage is an output parameter; after a 3-colour convert it holds 4.
        Processor.convert(activity, stage, 3);
        assertEquals(4, stage[0]);

        int[] pal = doc.getPalette();
        // Three colours times three channels.
        assertEquals(9, pal.length);
        int[] found = new int[3];
        for (int i = 0; i < 3; i++) {
            found[i] = Color.rgb(pal[i * 3], pal[i * 3 + 1], pal[i * 3 + 2]);
        }
        Bitmap conv = doc.getBitmap(Document.WHAT_VIEW.VIEW_CONVERTED);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                // Every pixel, speck included, takes its band colour, so the speck has been
                // merged.
                assertEquals(COLORS[x / 20], conv.getPixel(x, y));
            }
        }
        // Both arrays are sorted, because the palette order is not fixed.
        Arrays.sort(found);
        int[] want = COLORS.clone();
        Arrays.sort(want);
        assertArrayEquals(want, found);

        // One fragment per band, inside it, numbered with its colour.
        int[] f = ints(doc.mFragments);
        assertEquals(12, f.length);
        for (int i = 0; i < 12; i += 4) {
            int p = f[i + 3] * 3;
            assertEquals(conv.getPixel(f[i], f[i + 1]), Color.rgb(pal[p], pal[p + 1], pal[p + 2]));
            // The fragment point must lie well inside its band: 6..14 across within the band and
            // 6..34 down.
            assertTrue(f[i] % 20 > 5 && f[i] % 20 < 15 && f[i + 1] > 5 && f[i + 1] < 35 && f[i + 2] >= 5);
        }

        Bitmap bounds = doc.getBitmap(Document.WHAT_VIEW.VIEW_BOUNDS);
        int grey = Prefs.getBorderColor(activity);
        // (19, 10) and (39, 30) are the last columns of the red and green bands, whose right
        // neighbours differ, so they are borders.
        assertEquals(grey, bounds.getPixel(19, 10));
        assertEquals(grey, bounds.getPixel(39, 30));
        assertEquals(Color.WHITE, bounds.getPixel(20, 10));
        // (29, 20) sits just left of where the speck was, and staying white shows the speck left
        // no border.
        assertEquals(Color.WHITE, bounds.getPixel(29, 20));

        // frags.dat layout round-trips.
        Fragments copy = new Fragments();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        doc.mFragments.save(new DataOutputStream(bytes));
        copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(f, ints(copy));
    }

    @Test
    public void correctBoundsMarksColourChangesOnly() {
        Bitmap conv = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        conv.eraseColor(Color.YELLOW);
        conv.setPixel(1, 1, Color.BLACK);
        Bitmap bounds = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // Filled red first, so every pixel must be overwritten for the test to pass.
        bounds.eraseColor(Color.RED);
        new Convert().correctBounds(conv, bounds, 100);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // Marked: left of and above the black pixel, and the pixel itself.
                boolean edge = (x == 0 && y == 1) || (x == 1 && y == 0) || (x == 1 && y == 1);
                // Level 100 gives rgb(100, 100, 100). (2, 1), right of the black pixel, stays
                // white because only right and lower neighbours are compared.
                assertEquals(edge ? Color.rgb(100, 100, 100) : Color.WHITE, bounds.getPixel(x, y));
            }
        }
    }
}
