/*
 * Tests the printing and PDF menu entries. Before each test the printer output folder is emptied
 * and named in the system property pbn.printer.output. Each print is then awaited and its pages
 * counted by scanning the raw PDF text. One test prints four documents from the menu and checks
 * their page counts. The other saves the two-page paint key, then shares it as a content uri that
 * can be read.
 */
package com.calroren.paintbynumber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Relative to the working directory the tests run from.
     */
    private final File printer = new File("target/printer-output/PrintTest");

    @Before
    public void emptyPrinter() {
        printer.mkdirs();
        // Emptying the folder keeps the file count in the first test from including files left by
        // earlier runs.
        for (File file : printer.listFiles()) {
            file.delete();
        }
        System.setProperty("pbn.printer.output", printer.getPath());
    }

    /** Pages of a complete PDF, or -1 while it is missing or unfinished. */
    private static int pages(File file) throws Exception {
        if (!file.exists()) {
            return -1;
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF content survives as text
        // for the checks and the regex.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // A file still being written has no trailing %%EOF, so it counts as unfinished.
        if (!pdf.startsWith("%PDF-") || !pdf.trim().endsWith("%%EOF")) {
            return -1;
        }
        int n = 0;
        // Matches "/Type /Page" followed by any character except "s", which skips "/Pages" tree
        // nodes: "/Type /Page /Parent" counts, "/Type /Pages" does not.
        for (Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf); m.find(); n++) {
        }
        return n;
    }

    /** Waits (PrintHelper writes from an AsyncTask) for the printer's output file and counts its pages. */
    private int printed(String name) throws Exception {
        File file = new File(printer, name);
        // Polls until the file is complete, then counts again for the result.
        Projects.idleUntil(() -> pages(file) >= 0);
        return pages(file);
    }

    @Test
    public void printsPictureBoundsAndKeysFromTheMenu() throws Exception {
        PatternActivity activity = Projects.converted();
        shadowOf(activity).clickMenuItem(R.id.menu_print_converted);
        assertEquals(1, printed("Converted.pdf"));
        shadowOf(activity).clickMenuItem(R.id.menu_print_bounds);
        assertEquals(1, printed("Paint_by_Number_Paint_key.pdf"));
        shadowOf(activity).clickMenuItem(R.id.menu_print_key);
        assertEquals(1, printed("Paint_by_Number_Key.pdf"));
        shadowOf(activity).clickMenuItem(R.id.menu_print_bounds_key);
        // The bounds-and-key print has two pages, and because a file with this title already
        // exists its name is expected to end in "-2".
        assertEquals(2, printed("Paint_by_Number_Paint_key-2.pdf"));
        // One file per print and no extras.
        assertEquals(4, printer.listFiles().length);
    }

    @Test
    public void savesAndSharesTwoPagePaintKey() throws Exception {
        PatternActivity activity = Projects.converted();
        shadowOf(activity).clickMenuItem(R.id.menu_save_paint_key);
        // The toast reads as the savedas text, one separator character, then the path; the
        // substring skips both to keep the path.
        String path = ShadowToast.getTextOfLatestToast().substring(activity.getString(R.string.savedas).length() + 1);
        assertTrue(path, path.endsWith(".pdf"));
        assertEquals(2, pages(new File(path)));
        shadowOf(activity).clickMenuItem(R.id.menu_share_paint_key);
        // The started activity is a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(activity.getContentResolver().openInputStream(uri).read() >= 0);
    }
}
