/*
 * Loads pictures from content URIs into bitmaps no larger than MAX_SIDE on their longest side, and
 * bakes any EXIF orientation into a temporary JPEG so later decodes come out upright. It also
 * gives short sound and vibration feedback, picks file paths that don't clash in the cache or in
 * public Pictures/Documents folders, copies files, and zips or unzips folder trees. removeExif
 * calls decodeUri and then uniqueTmpFileName. zip and walkZip share pump for their byte copying.
 * Most failures are swallowed: removeExif hands back its input, decodeUri returns null, and beep,
 * vibrate and copy simply do nothing.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.content.FileProvider;

import java.io.*;
import java.util.ArrayList;
import java.util.zip.*;

/**
 * Every member is static and nothing is shared between calls except the two constants.
 */
public class Utils {

    /** Longest side of a decoded picture. */
    private final static int MAX_SIDE = 1024;
    /** Clockwise turn per EXIF orientation; 2, 4, 5 and 7 are mirrored after it. */
    private final static int[] ROTATION = {0, 0, 0, 180, 180, 90, 90, 270, 270};

    /**********************************************************/
    public static Uri removeExif(Uri uri, Activity activity) {
        // Bakes the orientation into a temp JPEG; upright pictures and failures keep the uri.
        try {
            // EXIF orientation code; getAttributeInt falls back to 1 (upright) when the tag is
            // missing.
            int o;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            }
            // Rejects 1 (no change needed) and anything outside 2..8, which also keeps the
            // ROTATION lookup inside its nine slots.
            if (o < 2 || o > 8) {
                return uri;
            }
            Matrix m = new Matrix();
            // Example: orientation 6 turns 90 degrees, and orientation 5 turns 90 degrees and is
            // then mirrored by the next step.
            m.setRotate(ROTATION[o]);
            if (o == 2 || o == 4 || o == 5 || o == 7) {
                // Mirrors horizontally after the rotation. createBitmap with a matrix maps the
                // bitmap's bounds, so the negative coordinates this creates are shifted back into
                // the new bitmap.
                m.postScale(-1, 1);
            }
            // Already within MAX_SIDE, so the later decodeUri keeps the size.
            Bitmap bmp = decodeUri(uri, activity);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // The file goes in the cache folder as "picture.jpg", or the first free "picture
            // (n).jpg".
            File file = new File(uniqueTmpFileName(activity, "picture", ".jpg"));
            try (OutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            return Uri.fromFile(file);
        } catch (Throwable e) {
            // Throwable also catches OutOfMemoryError and the NullPointerException raised when
            // decodeUri returns null, so the caller always gets a usable uri.
            return uri;
        }
    }

    /**
     * Decodes in two passes, opening a fresh stream for each, and returns a mutable ARGB_8888
     * bitmap or null.
     */
    public static Bitmap decodeUri(Uri uri, Activity activity) {
        // Subsamples by powers of two, then scales the longest side down to MAX_SIDE.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass reads only outWidth and outHeight without allocating pixels. If this
            // fails they stay negative, the loop below does not run, and the null decode ends in
            // the catch.
            o.inJustDecodeBounds = true;
            decode(activity, uri, o);
            int max = Math.max(o.outWidth, o.outHeight);
            o = new BitmapFactory.Options();
            o.inSampleSize = 1;
            // Doubles the sample size while the subsampled side would still be at least MAX_SIDE.
            // Example: a 4000 px side gives 2000 at 2 and stops at 4 (1000), so the image decodes
            // at about 2000 px and s = 1024/2000 = 0.512 scales it to 1024.
            while (max / (o.inSampleSize * 2) >= MAX_SIDE) {
                o.inSampleSize *= 2;
            }
            Bitmap bmp = decode(activity, uri, o);
            float s = MAX_SIDE / (float) Math.max(bmp.getWidth(), bmp.getHeight());
            if (s < 1) {
                // Math.max(1, ...) keeps a very thin picture from rounding one side down to zero,
                // which createScaledBitmap rejects.
                bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * s)),
                        Math.max(1, Math.round(bmp.getHeight() * s)), true);
            }
            // The copy makes the result mutable, so callers can draw on it or set pixels.
            return bmp.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Opens a new stream on each call, because the bounds-only pass has already consumed the
     * previous one.
     */
    private static Bitmap decode(Activity activity, Uri uri, BitmapFactory.Options o) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    public static void beep() {
        try {
            // Tone at full volume (100) on the notification stream.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            // Releases the generator 300 ms later on the main looper, after the 150 ms tone has
            // finished. Any failure, such as a missing audio device, is ignored.
            new Handler(Looper.getMainLooper()).postDelayed(tg::release, 300);
        } catch (Throwable e) {
        }
    }

    /**
     * Uses the deprecated single-argument vibrate(long) for 100 ms. PatternActivityTest checks
     * that length. A null service or a refused call ends in the empty catch.
     */
    @SuppressWarnings("deprecation")
    public static void vibrate(Activity activity) {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        } catch (Throwable e) {
        }
    }

    public static String uniqueTmpFileName(Activity activity, String label, String ext) {
        return uniqueFileName(getCacheDir(activity), label, ext);
    }

    public static String uniqueImageFileName(Activity activity, String label, String ext) {
        return uniqueFileName(publicDir(activity, Environment.DIRECTORY_PICTURES), label, ext);
    }

    public static String uniqueDocFileName(Activity activity, String label, String ext) {
        return uniqueFileName(publicDir(activity, Environment.DIRECTORY_DOCUMENTS), label, ext);
    }

    /**
     * Builds <external storage>/<type>/<app name>, which lies under the root that a FileProvider
     * external-path entry serves.
     */
    private static File publicDir(Activity activity, String type) {
        // The public folder built on getExternalStorageDirectory, which FileProvider's
        // external-path also uses.
        return new File(new File(Environment.getExternalStorageDirectory(), type),
                activity.getString(R.string.app_name));
    }

    /**
     * Only checks whether files exist and does not create one, so two calls made before either
     * path is written return the same name.
     */
    private static String uniqueFileName(File dir, String label, String ext) {
        // "label.ext", else the first free "label (n).ext".
        dir.mkdirs();
        File file = new File(dir, label + ext);
        // Example: if "picture.jpg" and "picture (1).jpg" both exist, this returns ".../picture
        // (2).jpg".
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, label + " (" + n + ")" + ext);
        }
        return file.getAbsolutePath();
    }

    public static Uri getUriForFile(Context context, File file) {
        // The authority is "<package>.fileprovider", so a FileProvider with that exact authority
        // must be declared or the call throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static File getCacheDir(Activity activity) {
        return activity.getCacheDir();
    }

    /**
     * An IOException is dropped silently, which can leave dst missing or cut short.
     */
    public static void copy(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            pump(in, out);
        } catch (IOException e) {
        }
    }

    /**
     * Copies in 8 KB chunks until read stops returning bytes. It neither closes nor flushes either
     * stream, which leaves that to the caller or, inside zip, to closeEntry.
     */
    private static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Recurses with base unchanged, so nested files keep their full relative path. Folders get no
     * entries of their own, so empty folders are not stored. A null listFiles result, from an
     * unreadable path or one that is not a folder, counts as empty.
     */
    public static void zip(File base, File dir, ZipOutputStream zos) throws IOException {
        // Entries are named by their path relative to base: "a.dat", "sub/b.dat".
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                zip(base, files[i], zos);
                continue;
            }
            // File.toURI ends an existing directory's URI with "/", so relativize removes base's
            // prefix and leaves a forward-slash path.
            zos.putNextEntry(new ZipEntry(base.toURI().relativize(files[i].toURI()).getPath()));
            try (InputStream in = new FileInputStream(files[i])) {
                pump(in, zos);
            }
            zos.closeEntry();
        }
    }

    public static ArrayList<String> unzipTest(InputStream is) throws IOException {
        // A null dir means the entries are only listed and nothing is written.
        return walkZip(is, null);
    }

    public static void unzip(InputStream is, File dir) throws IOException {
        walkZip(is, dir);
    }

    /**
     * Leaves the ZipInputStream open; the caller owns is and closes it.
     */
    private static ArrayList<String> walkZip(InputStream is, File dir) throws IOException {
        // Lists the entry names and, with a dir, extracts them.
        ArrayList<String> names = new ArrayList<>();
        ZipInputStream zis = new ZipInputStream(is);
        for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
            names.add(e.getName());
            if (dir == null) {
                continue;
            }
            File file = new File(dir, e.getName());
            if (e.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Parent folders are created here because archives, including those written by zip,
            // may hold no directory entries.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // ZipInputStream.read returns end-of-stream at the end of the current entry, so
                // pump copies exactly that one entry.
                pump(zis, out);
            }
        }
        return names;
    }
}
