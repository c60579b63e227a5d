/*
 * Robolectric tests that drive PatternActivity and check the shared Document singleton: launch,
 * converting a test picture into converted and bounds views with a palette, the project files on
 * disk, menu view switching, tap-to-fill with palette selection, zoom, rebuilding from saved
 * state, and colour naming. Projects.start, converted and open set up the activity, and the
 * assertions show what state each one gives. shown finds the displayed view by bitmap identity,
 * tapCentre sends a tap and runs the main looper on, and swatch looks up a palette entry by
 * colour. Selection lives in MyColorView's static state and painting in the Document, so each
 * test's assertions read those shared objects directly.
 */
package com.calroren.paintbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest {

    @Test
    public void launcherStartsPatternActivity() {
        // Before any project is open the palette strip stays hidden.
        PatternActivity activity = Projects.start();
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(PatternActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.palette_strip).getVisibility());
    }

    @Test
    public void convertShowsBoundsPaletteAndSavesProject() throws Exception {
        PatternActivity activity = Projects.converted();
        Document doc = Document.getInstance();
        assertEquals(Document.WHAT_VIEW.VIEW_BOUNDS, doc.getWhatView());
        LinearLayout palette = (LinearLayout) activity.findViewById(R.id.palette);
        assertEquals(3, palette.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.palette_strip).getVisibility());
        Bitmap bounds = doc.getBitmap(Document.WHAT_VIEW.VIEW_BOUNDS);
        // Inside an area the bounds bitmap is white; only colour changes are drawn.
        assertEquals(0xFFFFFFFF, bounds.getPixel(25, 45));
        File folder = new File(activity.getFilesDir(), doc.mDocFolder);
        // The eight files the conversion must leave in the project folder under the app's files
        // dir.
        for (String name : new String[] {"initial.dat", "converted.dat", "bounds.dat", "progress.dat",
                "palette.dat", "palette_per.dat", "frags.dat", "thumb.dat"}) {
            assertTrue(name, new File(folder, name).exists());
        }
        assertNotNull(doc.mColorNames[0]);
        // The progress dialog showed; the tip's title switches to the converted view.
        View tip = null;
        boolean progress = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress |= dialog.findViewById(R.id.progress_msg) != null;
            // Keeps the first title view found, so later dialogs do not replace it.
            tip = tip != null ? tip : dialog.findViewById(R.id.title);
        }
        assertTrue(progress);
        tip.performClick();
        assertEquals(Document.WHAT_VIEW.VIEW_CONVERTED, shown(activity));
    }

    /**
     * Compares the image view's bitmap with each Document bitmap by reference, so this relies on
     * the Document handing its own Bitmap objects to the view. Returns null when none of them
     * match.
     */
    static Document.WHAT_VIEW shown(PatternActivity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((TouchImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        for (Document.WHAT_VIEW what : Document.WHAT_VIEW.values()) {
            if (Document.getInstance().getBitmap(what) == bitmap) {
                return what;
            }
        }
        return null;
    }

    @Test
    public void openShowsTheInitialPictureWithoutPalette() throws Exception {
        PatternActivity activity = Projects.start();
        Projects.open(activity);
        assertEquals(Document.WHAT_VIEW.VIEW_INITIAL, shown(activity));
        assertEquals(Projects.GREEN, Document.getInstance().getBitmap(Document.WHAT_VIEW.VIEW_INITIAL).getPixel(75, 45));
        assertEquals(View.GONE, activity.findViewById(R.id.palette_strip).getVisibility());
    }

    @Test
    public void menuSwitchesViews() throws Exception {
        PatternActivity activity = Projects.converted();
        shadowOf(activity).clickMenuItem(R.id.menu_view_converted);
        assertEquals(Document.WHAT_VIEW.VIEW_CONVERTED, shown(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_view_initial);
        assertEquals(Document.WHAT_VIEW.VIEW_INITIAL, shown(activity));
        // After a conversion the palette strip stays visible even on the initial view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.palette_strip).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_view_bounds);
        assertEquals(Document.WHAT_VIEW.VIEW_BOUNDS, shown(activity));
    }

    /** Taps the middle of the picture, in the green band. */
    static void tapCentre(PatternActivity activity) {
        View view = activity.findViewById(R.id.image);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // A down and an up at the same point 50 ms apart, which is read as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the main looper clock on 1 s so that posted or delayed work from the tap runs
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static MyColorView swatch(PatternActivity activity, int color) {
        LinearLayout palette = (LinearLayout) activity.findViewById(R.id.palette);
        // The palette's child order follows Projects.colorIndex, so the child index and the colour
        // index are the same.
        return (MyColorView) palette.getChildAt(Projects.colorIndex(color));
    }

    @Test
    public void paletteSwatchesAreNamedAndSelectable() throws Exception {
        PatternActivity activity = Projects.converted();
        MyColorView green = swatch(activity, Projects.GREEN);
        assertEquals(Document.getInstance().mColorNames[green.mIndex], green.getTooltipText());
        // -1 means no swatch is selected.
        assertEquals(-1, MyColorView.getSelected());
        green.performClick();
        assertEquals(green.mIndex, MyColorView.getSelected());
    }

    @Test
    public void tapPaintsOnlyWithTheRightColour() throws Exception {
        PatternActivity activity = Projects.converted();
        Document doc = Document.getInstance();
        Bitmap bounds = doc.getBitmap(Document.WHAT_VIEW.VIEW_BOUNDS);
        tapCentre(activity);
        // With no colour selected, a tap paints nothing.
        assertEquals(Color.WHITE, bounds.getPixel(75, 45));
        MyColorView red = swatch(activity, Projects.RED);
        red.performClick();
        tapCentre(activity);
        assertEquals(Color.WHITE, bounds.getPixel(75, 45));
        assertEquals(0, doc.getPalettePercent(red.mIndex));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A tap with the wrong colour vibrates for 100 ms and leaves the area and its percentage
        // unchanged.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        MyColorView green = swatch(activity, Projects.GREEN);
        green.performClick();
        tapCentre(activity);
        assertEquals(Projects.GREEN, bounds.getPixel(75, 45));
        // (60, 5) is far from the tapped centre but in the same band, which shows the fill covers
        // the whole region.
        assertEquals(Projects.GREEN, bounds.getPixel(60, 5));
        // The neighbouring area at (25, 45) stays unpainted.
        assertEquals(Color.WHITE, bounds.getPixel(25, 45));
        assertEquals(100, doc.getPalettePercent(green.mIndex));
        assertTrue(new File(new File(activity.getFilesDir(), doc.mDocFolder), "progress.dat").exists());
    }

    @Test
    public void zoomToMaxScalesSixTimesTheFit() throws Exception {
        PatternActivity activity = Projects.converted();
        TouchImageView view = (TouchImageView) activity.findViewById(R.id.image);
        float[] fit = new float[9];
        view.getImageMatrix().getValues(fit);
        shadowOf(activity).clickMenuItem(R.id.menu_zoom_max);
        // Lets any animated or posted zoom finish before the matrix is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        // Only the ratio of the x scales is checked, to within 0.01.
        assertEquals(6f, zoomed[Matrix.MSCALE_X] / fit[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void recreatedActivityReloadsProjectAndPainting() throws Exception {
        PatternActivity activity = Projects.converted();
        swatch(activity, Projects.GREEN).performClick();
        tapCentre(activity);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        String folder = Document.getInstance().mDocFolder;
        // A snapshot taken before the reload, for comparing lengths afterwards.
        int[] palette = Document.getInstance().getPalette().clone();
        // A new process: the Document starts empty and reads the project back from its files.
        Projects.start();
        ActivityController<PatternActivity> controller = Robolectric.buildActivity(PatternActivity.class);
        // setup(state) runs the lifecycle with the saved bundle, as a restored activity would.
        PatternActivity recreated = controller.setup(state).get();
        Document doc = Document.getInstance();
        assertEquals(folder, doc.mDocFolder);
        assertEquals(Document.WHAT_VIEW.VIEW_BOUNDS, shown(recreated));
        assertEquals(palette.length, doc.getPalette().length);
        assertEquals(3, ((LinearLayout) recreated.findViewById(R.id.palette)).getChildCount());
        int painted = doc.getBitmap(Document.WHAT_VIEW.VIEW_BOUNDS).getPixel(75, 45);
        assertNotEquals(Color.WHITE, painted);
        // The reloaded colour need not match exactly; the green channel may differ by up to 8.
        assertEquals(Color.green(Projects.GREEN), Color.green(painted), 8);
    }

    @Test
    public void colourNamesComeFromEachSetWithTints() {
        PatternActivity activity = Projects.start();
        // Three colours packed as r, g, b triples, so each set must return 3 names. The mid grey
        // is named in COLORS_1 as a 50% tint of black.
        int[] rgb = {253, 253, 253, 0, 0, 0, 127, 127, 127};
        String[] one = new ColorsNames(activity, ColorsNames.COLORS_SET.COLORS_1).getColorsNames(rgb);
        assertEquals("White", one[0]);
        assertEquals("Black", one[1]);
        assertEquals("Black (50%)", one[2]);
        for (ColorsNames.COLORS_SET set : ColorsNames.COLORS_SET.values()) {
            String[] names = new ColorsNames(activity, set).getColorsNames(rgb);
            assertEquals(3, names.length);
            assertNotNull(names[1]);
        }
        String ral = new ColorsNames(activity, ColorsNames.COLORS_SET.COLORS_RAL).getColorsNames(new int[] {10, 10, 10})[0];
        // In the RAL set a near-black grey gets a name starting "RAL 9".
        assertTrue(ral, ral.startsWith("RAL 9"));
        assertEquals("Light Blue", activity.getString(R.string.Light_Blue));
    }
}
