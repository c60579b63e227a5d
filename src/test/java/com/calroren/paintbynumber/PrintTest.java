package com.calroren.paintbynumber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    private final File printer = new File("target/printer-output/PrintTest");

    @Before
    public void emptyPrinter() {
        printer.mkdirs();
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
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-") || !pdf.trim().endsWith("%%EOF")) {
            return -1;
        }
        int n = 0;
        for (Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf); m.find(); n++) {
        }
        return n;
    }

    /** Waits (PrintHelper writes from an AsyncTask) for the printer's output file and counts its pages. */
    private int printed(String name) throws Exception {
        File file = new File(printer, name);
        for (int i = 0; i < 400 && pages(file) < 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pages(file);
    }

    @Test
    public void printsPictureBoundsAndKeys() throws Exception {
        PatternActivity activity = Projects.converted();
        Document doc = Document.getInstance();
        doc.printBitmap(activity, Document.WHAT_VIEW.VIEW_CONVERTED);
        assertEquals(1, printed("Converted.pdf"));
        doc.printBitmap(activity, Document.WHAT_VIEW.VIEW_BOUNDS);
        assertEquals(1, printed("Paint_by_Number_Paint_key.pdf"));
        doc.printKey(activity);
        assertEquals(1, printed("Paint_by_Number_Key.pdf"));
        doc.printBoundsKey(activity);
        assertEquals(2, printed("Paint_by_Number_Paint_key-2.pdf"));
        assertEquals(4, printer.listFiles().length);
    }

    @Test
    public void savesTwoPagePaintKey() throws Exception {
        PatternActivity activity = Projects.converted();
        String path = Document.getInstance().savePaintKey(activity, false);
        assertTrue(path, path.endsWith(".pdf"));
        assertEquals(2, pages(new File(path)));
        Files.copy(new File(path).toPath(), new File(printer, "saved-paint-key.pdf").toPath());
    }
}
