/*
 * Checks Utils file helpers against a Robolectric Activity: a zip and unzip round trip of a folder
 * tree, unique temp names, decoding a picture downscaled so its longest side is 1024, and turning
 * an EXIF-rotated JPEG upright. The jpeg helper writes a blank JPEG of a given size under a fresh
 * temp name for the decode and EXIF tests.
 */
package com.calroren.paintbynumber;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Built but not taken through create. The tests use it only as the Context handed to Utils and
     * for its cache and files folders.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private File jpeg(int w, int h) throws IOException {
        File file = new File(Utils.uniqueTmpFileName(activity, "test", ".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void zipThenUnzipRestoresRelativeEntries() throws IOException {
        File dir = new File(activity.getCacheDir(), "src");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a.dat").toPath(), "one".getBytes());
        Files.write(new File(dir, "sub/b.dat").toPath(), "two".getBytes());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // With dir given both as the base and as the folder to add, entry names come out
            // relative to it, such as sub/b.dat, which the unzipTest check relies on.
            Utils.zip(dir, dir, zos);
        }
        assertTrue(Utils.unzipTest(new ByteArrayInputStream(bytes.toByteArray())).containsAll(
                java.util.Arrays.asList("a.dat", "sub/b.dat")));
        File out = new File(activity.getFilesDir(), "out");
        Utils.unzip(new ByteArrayInputStream(bytes.toByteArray()), out);
        assertEquals("two", new String(Files.readAllBytes(new File(out, "sub/b.dat").toPath())));
    }

    @Test
    public void uniqueNameSkipsExistingFile() throws IOException {
        String first = Utils.uniqueTmpFileName(activity, "key", ".pdf");
        assertTrue(first.endsWith("key.pdf"));
        new File(first).createNewFile();
        assertTrue(Utils.uniqueTmpFileName(activity, "key", ".pdf").endsWith("key (1).pdf"));
    }

    @Test
    public void decodeUriScalesLongestSideTo1024() throws IOException {
        Bitmap bmp = Utils.decodeUri(Uri.fromFile(jpeg(3000, 1500)), activity);
        assertEquals(1024, bmp.getWidth());
        // The longer side of 3000x1500 becomes 1024, and keeping the 2:1 ratio gives 1500 x 1024 /
        // 3000 = 512.
        assertEquals(512, bmp.getHeight());
        assertTrue(bmp.isMutable());
    }

    @Test
    public void removeExifTurnsRotatedPicture() throws IOException {
        File file = jpeg(200, 100);
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF orientation 6 means the picture is shown turned 90 degrees clockwise, so after
        // removeExif the 200x100 pixels must read as 100x200.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Uri fixed = Utils.removeExif(Uri.fromFile(file), activity);
        Bitmap bmp = Utils.decodeUri(fixed, activity);
        assertEquals(100, bmp.getWidth());
        assertEquals(200, bmp.getHeight());
        Uri upright = Uri.fromFile(jpeg(20, 10));
        // A picture without an orientation tag comes back as the very same Uri.
        assertEquals(upright, Utils.removeExif(upright, activity));
    }
}
