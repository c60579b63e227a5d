/*
 * Tests the project menu jobs through PatternActivity and the Document singleton: saving and
 * sharing pictures, exporting a project zip and importing it from the menu and from a VIEW intent,
 * refusing a bad zip, the projects list, reset, border colour, sending a link, and the upsell
 * dialog for a 24-colour convert. click and press drive menu items and dialog buttons, then run
 * the main looper. shared unwraps the chooser and opens its content uri. export paints one area,
 * exports, and copies the zip to the cache so it can be fed back in through importZip.
 */
package com.calroren.paintbynumber;

import static android.content.DialogInterface.*;
import static com.calroren.paintbynumber.Document.WHAT_VIEW.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;


import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    private final Document doc = Document.getInstance();
    private PatternActivity a;

    private void click(int id) {
        shadowOf(a).clickMenuItem(id);
        // Running the main looper lets the job's dialog or posted work appear before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InputStream shared(String type) throws Exception {
        // The chooser's EXTRA_INTENT holds the send intent with its type and stream.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        return a.getContentResolver().openInputStream(uri);
    }

    private void paint() {
        // Fills the area at (25, 45) with the palette index of its own converted colour, so the
        // fill is accepted.
        doc.fillColor(a, 25, 45, Projects.colorIndex(doc.getBitmap(VIEW_CONVERTED).getPixel(25, 45)));
    }

    private Uri export() throws Exception {
        paint();
        click(R.id.menu_export);
        press(BUTTON_POSITIVE);
        File copy = new File(a.getCacheDir(), "copy.zip");
        try (InputStream in = shared("application/zip")) {
            // A copy in the cache gives a file uri that stays readable for later imports.
            Files.copy(in, copy.toPath());
        }
        return Uri.fromFile(copy);
    }

    private Uri badZip() throws Exception {
        File file = new File(a.getCacheDir(), "bad.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // A single empty entry named like a project file, which the import must refuse with
            // the wrong_zip message.
            out.putNextEntry(new ZipEntry("initial.dat"));
        }
        return Uri.fromFile(file);
    }

    private void importZip(Uri uri) {
        click(R.id.menu_import);
        // Answers the file picker that the import started, returning the zip uri as the result
        // data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, PatternActivity.RESULT_OK,
                new Intent().setData(uri));
    }

    /** Bounds view, this palette; unpainted: white, no percents, no progress.dat (canReset false). */
    private void assertShown(int[] palette, boolean unpainted) {
        assertEquals(VIEW_BOUNDS, doc.getWhatView());
        assertArrayEquals(palette, doc.getPalette());
        // canReset is false exactly when no painting has been saved.
        assertEquals(unpainted, !doc.canReset(a));
        assertEquals(unpainted, Color.WHITE == doc.getBitmap(VIEW_BOUNDS).getPixel(25, 45));
    }

    @Test
    public void savesPicture() throws Exception {
        a = Projects.converted();
        click(R.id.menu_save_bounds);
        String path = ShadowToast.getTextOfLatestToast().replace(a.getString(R.string.savedas) + " ", "");
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Comparing area (150 x 90 = 13500 pixels) accepts either orientation.
        assertEquals(150 * 90, saved.getWidth() * saved.getHeight());
    }

    @Test
    public void sharesPicture() throws Exception {
        a = Projects.converted();
        click(R.id.menu_share_converted);
        try (InputStream in = shared("image/jpeg")) {
            assertEquals(150, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void exportsProject() throws Exception {
        a = Projects.converted();
        shadowOf(a).clearNextStartedActivities();
        click(R.id.menu_export);
        // The negative button cancels, so no share is started.
        press(BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        try (ZipFile zip = new ZipFile(export().getPath())) {
            for (String name : new String[] {"initial", "converted", "bounds", "palette", "palette_per", "frags", "thumb"}) {
                assertNotNull(name, zip.getEntry(name + ".dat"));
            }
        }
    }

    /**
     * From the menu and as a sent file: an import starts unpainted, a bad zip is refused and the
     * open project keeps its folder.
     */
    @Test
    public void importsProject() throws Exception {
        a = Projects.converted();
        int[] palette = doc.getPalette().clone();
        Uri zip = export();
        // A fresh start, so the import is the only source of the project.
        a = Projects.start();
        importZip(zip);
        assertShown(palette, true);
        String folder = doc.mDocFolder;
        importZip(badZip());
        assertEquals(a.getString(R.string.wrong_zip), dialog().getMessage());
        assertShown(palette, true);
        // The refused zip leaves the open project, and its folder, in place.
        assertEquals(folder, doc.mDocFolder);
        Projects.start();
        Robolectric.buildActivity(PatternActivity.class, new Intent(Intent.ACTION_VIEW, zip)).setup();
        assertShown(palette, true);
        folder = doc.mDocFolder;
        // Clears the earlier wrong_zip dialog so the next check sees only the new one.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(PatternActivity.class, new Intent(Intent.ACTION_VIEW, badZip())).setup();
        assertEquals(a.getString(R.string.wrong_zip), dialog().getMessage());
        assertEquals(folder, doc.mDocFolder);
    }

    /** The list rebuilds a missing thumbnail without touching the open project. */
    @Test
    public void opensSavedProject() throws Exception {
        a = Projects.converted();
        paint();
        int[] palette = doc.getPalette().clone();
        File thumb = new File(Document.getProjectsPath(a), doc.mDocFolder + "/thumb.dat");
        assertTrue(thumb.delete());
        click(R.id.menu_view_initial);
        // A second convert with 4 colours adds a second project, so the list shows two.
        Projects.convert(a, 4);
        Bitmap open = doc.getBitmap(VIEW_CONVERTED);
        click(R.id.menu_projects);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, list.getCount());
        // Building the row's view is what rebuilds the missing thumbnail.
        list.getAdapter().getView(0, null, list);
        assertTrue(thumb.exists());
        // The same bitmap object is still open, so building the list loaded no project.
        assertSame(open, doc.getBitmap(VIEW_CONVERTED));
        dialog().clickOnItem(0);
        // Item 0 is the first project: its palette matches and its painting is kept.
        assertShown(palette, false);
    }

    @Test
    public void resetsPainting() throws Exception {
        a = Projects.converted();
        paint();
        // The PopupMenu only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.image)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_reset).isVisible());
        click(R.id.menu_reset);
        // The palette passed is the Document's own, so the checks that matter are the bounds view,
        // the white pixel and canReset being false.
        assertShown(doc.getPalette(), true);
    }

    @Test
    public void changesBorderColour() throws Exception {
        a = Projects.converted();
        paint();
        click(R.id.menu_border);
        dialog().clickOnItem(2);
        // The third option sets the border to grey 96; (49, 45) is a border pixel.
        assertEquals(Color.rgb(96, 96, 96), doc.getBitmap(VIEW_BOUNDS).getPixel(49, 45));
        // The painted area keeps its colour when the borders are redrawn.
        assertEquals(doc.getBitmap(VIEW_CONVERTED).getPixel(25, 45), doc.getBitmap(VIEW_BOUNDS).getPixel(25, 45));
    }

    @Test
    public void sendsLink() throws Exception {
        a = Projects.start();
        click(R.id.menu_send_link);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The message text, a newline, the link, then the closing text.
        assertTrue(text, text.startsWith(a.getString(R.string.d_link_message_pre) + "\nhttps://links.example/"));
        assertTrue(text, text.endsWith(a.getString(R.string.d_link_message_post)));
    }

    @Test
    public void moreColoursNeedUpsell() throws Exception {
        a = Projects.start();
        Projects.open(a);
        a.convert(24);
        // For 24 colours convert asks first, and the negative button leaves things unchanged.
        press(BUTTON_NEGATIVE);
        a.convert(24);
        press(BUTTON_NEUTRAL);
        // The neutral button opens the store details page for the pro package, and no conversion
        // happens.
        assertEquals("market://details?id=com.calroren.paintbynumberpro",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(doc.getBitmap(VIEW_CONVERTED));
        a.convert(24);
        press(BUTTON_POSITIVE);
        // The positive button shows the video_not_ready toast, but the conversion still runs to
        // completion.
        assertEquals(a.getString(R.string.video_not_ready), ShadowToast.getTextOfLatestToast());
        Projects.idleUntilConverted();
        assertNotNull(doc.getBitmap(VIEW_CONVERTED));
    }
}
