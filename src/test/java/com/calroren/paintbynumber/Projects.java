package com.calroren.paintbynumber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test helper: a fresh Document, a started PatternActivity and a picture of three flat areas. */
class Projects {

    static final int RED = Color.rgb(220, 30, 30);
    static final int GREEN = Color.rgb(30, 160, 60);
    static final int BLUE = Color.rgb(40, 60, 200);

    /** The Document singleton outlives a test: each test starts from an empty one. */
    static PatternActivity start() {
        Document doc = Document.getInstance();
        for (String field : new String[] {"mInitialBitmap", "mConvertedBitmap", "mBoundsBitmap", "mWhatView",
                "mPalette", "mPalettePercent", "mColorNames", "mDocFolder"}) {
            ReflectionHelpers.setField(doc, field, null);
        }
        doc.mFragments = new Fragments();
        // FileProvider caches its roots, but each test has a data folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.buildActivity(PatternActivity.class).setup().get();
    }

    /** Left third red, middle third green, right third blue, as a PNG file. */
    static Uri picture(File dir) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(150, 90, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {RED, GREEN, BLUE};
        for (int i = 0; i < 3; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * 50, 0, i * 50 + 50, 90, paint);
        }
        File file = new File(dir, "picture.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Opens the picture through the menu and the picker's answer. */
    static void open(PatternActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_open);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(picture(activity.getCacheDir())));
    }

    /** Converts the open picture with numColors colours from the menu and waits for the bounds view. */
    static void convert(PatternActivity activity, int numColors) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_convert);
        String[] counts = activity.getResources().getStringArray(R.array.num_colors);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(counts).indexOf("" + numColors));
        idleUntilConverted();
    }

    static void idleUntilConverted() throws Exception {
        idleUntil(() -> Document.getInstance().getWhatView() == Document.WHAT_VIEW.VIEW_BOUNDS);
    }

    /** Background threads post to the paused main looper: idles it until done, 10 s at most. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The palette index of a colour, -1 when the palette lacks it. */
    static int colorIndex(int color) {
        int[] colors = Document.getInstance().getPalette();
        for (int i = 0; i < colors.length / 3; i++) {
            if (Color.rgb(colors[i * 3], colors[i * 3 + 1], colors[i * 3 + 2]) == color) {
                return i;
            }
        }
        return -1;
    }

    /** A started activity with the three-area picture converted with three colours. */
    static PatternActivity converted() throws Exception {
        PatternActivity activity = start();
        open(activity);
        convert(activity, 3);
        return activity;
    }
}
