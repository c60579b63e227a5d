/*
 * Keeps one painting project in memory and on disk: the source photo, its color-reduced version,
 * the outline image the user fills in, a palette of RGB triples with a completion percentage per
 * color, and numbered fragments. Each project is a folder of fixed-name files under the app's
 * files directory, written by save and read back by load. A TouchImageView attached through
 * setView calls back into drawNumbers on every redraw, so region numbers appear over the outline
 * only while the puzzle is unsolved. Conversion runs off the UI thread and then saves the project.
 * Tap fills rewrite outline pixels and save progress. Export code renders the outline, numbers and
 * color key to JPEG, PDF, printer or a shareable zip.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Toast;

import androidx.print.PrintHelper;

import com.calroren.pbnlib.Convert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Used as a process-wide singleton through getInstance, so every screen sees whichever project was
 * last converted, loaded or unzipped; setView must run before setWhatView or
 * setBitmap(VIEW_BOUNDS), since both use mActivity.
 */
public class Document {

    /**
     * The outline as the user has filled it so far; when this file exists, load reads it instead
     * of the untouched outline in bounds.dat, so deleting it resets the picture.
     */
    private final static String PROGRESS_NAME = "progress.dat";

    /**
     * Fixed file names inside a project folder: initial and bounds hold JPEGs, converted holds a
     * PNG inside a zip entry, palette and palette_per hold big-endian ints from DataOutputStream,
     * and frags or the older centers hold fragment data.
     */
    private final static String INITIAL_NAME = "initial.dat";
    private final static String CONVERTED_NAME = "converted.dat";
    private final static String BOUNDS_NAME = "bounds.dat";
    private final static String PALETTE_NAME = "palette.dat";
    private final static String PALETTE_PERCENT_NAME = "palette_per.dat";
    private final static String CENTERS_NAME = "centers.dat";
    private final static String FRAGS_NAME = "frags.dat";
    private final static String THUMB_NAME = "thumb.dat";
    /**
     * Bundle key under which only the folder name, not the image data, survives an activity
     * restart.
     */
    private final static String DOC_FOLDER = "DOC_FOLDER";

    private final static Document ourInstance = new Document();

    /**
     * VIEW_KEY has no bitmap of its own: setWhatView leaves the current view unchanged for it, and
     * it is used only to choose the generated key image in saveBitmap.
     */
    public enum WHAT_VIEW {
        VIEW_INITIAL,
        VIEW_CONVERTED,
        VIEW_BOUNDS,
        VIEW_KEY
    }

    /**
     * The outline bitmap is kept mutable on every load path because fillColor and correctBorders
     * write pixels straight into it.
     */
    private Bitmap mInitialBitmap = null;
    private Bitmap mConvertedBitmap = null;
    private Bitmap mBoundsBitmap = null;

    private TouchImageView mView = null;
    /**
     * Starts null and changes only when the requested view has a bitmap, so it can lag behind a
     * request made before conversion.
     */
    private WHAT_VIEW mWhatView;
    private PatternActivity mActivity = null;
    /**
     * Flat r,g,b triples, so color i is at 3i..3i+2 and the color count is length / 3;
     * mPalettePercent holds one entry per color, which fillColor sets to 100 and restore-style
     * calls clear to 0.
     */
    int[] mPalette = null;
    int[] mPalettePercent = null;

    Fragments mFragments = new Fragments();
    /**
     * Indexed like the palette colors; drawKeys reads one name per color, so it must be filled
     * before a key is drawn.
     */
    String[] mColorNames = null;
    /**
     * Share of all outline pixels that equal the converted image, from 0 to 100, recomputed by
     * fillColor and reset to 0 after conversion or restore.
     */
    float mFillPercent = 0.0f;
    /**
     * Folder name only, resolved under getProjectsPath; null makes the next getDocFolder call
     * create a new numbered folder.
     */
    String mDocFolder = null;
    
    /**
     * Set when the percentage file is missing or does not match the palette size; while set,
     * drawNumbers draws nothing, on screen or in print.
     */
    private boolean mOldDocument = false;

    /**
     * Index at or past the end, or a palette not set yet, reads as 0 percent.
     */
    public int getPalettePercent(int index) {
        return (mPalettePercent != null && mPalettePercent.length > index) ? mPalettePercent[index] : 0;
    }

    /**
     * Clears progress in memory only; the palette_per.dat file keeps its values until something
     * saves it again.
     */
    public void resetPalettePercents() {
        if (mPalettePercent != null) {
            int n = mPalettePercent.length;
            for (int i = 0; i < n; i++) {
                mPalettePercent[i] = 0;
            }
        }
    }

    static public Document getInstance() {
        return ourInstance;
    }

    /**
     * Projects live in the app's private files directory, so each .ProjectN folder is a child of
     * it.
     */
    static public File getProjectsPath(Activity activity) {
        return activity.getFilesDir();
    }

    
    /**
     * The file is a zip archive whose single entry is a PNG, so callers must read it through
     * ZipInputStream as loadConverted does.
     */
    static File getConvertedFile(File path) {
        return new File(path, CONVERTED_NAME);
    }

    /**********************************************************/
    public void setPalette(int[] palette) {
        // A new palette always brings a fresh all-zero progress array; for example 12 ints give 4
        // colors and a 4-entry array, so setting a palette discards earlier fill progress.
        mPalette = palette;
        mPalettePercent = new int[mPalette.length / 3];
    }

    /**********************************************************/
    public void setCenters(Fragments fragments) {
        // The fragments given here are what drawNumbers paints and what saveCenters writes to
        // frags.dat.
        mFragments = fragments;
    }

    /**********************************************************/
    public int[] getPalette() {
        return mPalette;
    }

    /**********************************************************/
    public void setView(PatternActivity activity, TouchImageView v) {
        // The listener makes every redraw of the view call drawNumbers in screen mode; passing a
        // null view only records the activity.
        mActivity = activity;
        mView = v;
        if (mView != null) {
            mView.setOnDrawImageViewListener(new TouchImageView.OnDrawImageViewListener() {
                @Override
                public void onDraw(Canvas canvas, Context context) {
                    drawNumbers(canvas, false, context);
                }
            });
        }
    }

    /**********************************************************/
    private void drawNumbers(Canvas canvas, boolean print, Context context) {
        // Old-format projects never get numbers; otherwise the screen shows them only on the
        // outline view before every color is done, while print mode draws them even on a solved
        // picture.
        if (mOldDocument) {
            return;
        }
        if ((mWhatView == WHAT_VIEW.VIEW_BOUNDS && !solved()) || print) {
            mFragments.drawNumbers(canvas, context);
        }
    }
    
    /**
     * True only when every color has reached 100; an empty palette counts as solved, and
     * mPalettePercent must already exist.
     */
    public boolean solved() {
        boolean res = true;
        int n = mPalettePercent.length;
        for (int i = 0; i < n; i++) {
            if (mPalettePercent[i] < 100) {
                res = false;
                break;
            }
        }
        return res;
    }
    
    
    /**********************************************************/
    public void setBitmap(Bitmap bitmap, WHAT_VIEW what_view) {
        // Storing an outline also copies it to a mutable bitmap and writes bounds.dat at once;
        // with no folder name yet, getDocFolder creates a new project folder for it.
        switch (what_view) {
        case VIEW_INITIAL:
            mInitialBitmap = bitmap;
            break;
        case VIEW_CONVERTED:
            mConvertedBitmap = bitmap;
            break;
        case VIEW_BOUNDS:
            mBoundsBitmap = bitmap;
            if (!mBoundsBitmap.isMutable()) {
                mBoundsBitmap = mBoundsBitmap.copy(mBoundsBitmap.getConfig(), true);
            }
            saveBounds(getDocFolder(mActivity));
            break;
        }

    }

    /**********************************************************/
    public Bitmap getBitmap(WHAT_VIEW what_view) {
        // VIEW_KEY has no stored bitmap and falls through to the initial image.
        switch (what_view) {
        case VIEW_INITIAL:
            return mInitialBitmap;
        case VIEW_CONVERTED:
            return mConvertedBitmap;
        case VIEW_BOUNDS:
            return mBoundsBitmap;
        }
        return mInitialBitmap;
    }

    /**********************************************************/
    public WHAT_VIEW getWhatView() {
        return mWhatView;
    }

    /**********************************************************/
    public void setWhatView(WHAT_VIEW what_view) {
        // The palette strip is shown whenever a converted image exists, even if the requested view
        // had no bitmap and nothing switched.
        Bitmap bitmap = null;
        switch (what_view) {
        case VIEW_INITIAL:
            bitmap = mInitialBitmap;
            break;
        case VIEW_CONVERTED:
            bitmap = mConvertedBitmap;
            break;
        case VIEW_BOUNDS:
            bitmap = mBoundsBitmap;
            break;
        }
        if (bitmap != null) {
            mWhatView = what_view;
            if (mView != null) {
                mView.setImageBitmap(bitmap);
                mView.invalidate();
            }
        }
        mActivity.showPalette(mConvertedBitmap != null);
    }

    /**********************************************************/
    private void updateView() {
        // Redraws the view, and with it the number overlay, without changing its bitmap.
        if (mView != null) {
            mView.invalidate();
        }
    }

    /**********************************************************/
    public void loadImage(Uri imageUri, Activity activity) {
        // The picked image first goes through Utils.removeExif, then is decoded; the converted and
        // outline images are dropped so views that need them stay unavailable until convert runs
        // again, while palette and fragments are left as they were.
        Uri uri = Utils.removeExif(imageUri, activity);
        Bitmap bitmap = Utils.decodeUri(uri, activity);
        setBitmap(bitmap, WHAT_VIEW.VIEW_INITIAL);
        mConvertedBitmap = null;
        mBoundsBitmap = null;
    }

    /**********************************************************/
    public void convert(Activity activity, int num_colors, View.OnClickListener listener) {
        // Clearing the folder name before conversion makes save write the result to a new
        // .ProjectN folder instead of overwriting the project that was open.
        mDocFolder = null;
        (new AsyncConvert(activity, num_colors, listener)).execute();
    }

    /**********************************************************/
    public void fillColor(Activity activity, int xi, int yi, int index_col) {
        // Taps outside the outline bounds, before conversion, or with no selected color (-1) are
        // ignored.
        if (mConvertedBitmap == null || mBoundsBitmap == null)
            return;
        int w = mBoundsBitmap.getWidth();
        int h = mBoundsBitmap.getHeight();
        if (xi < 0 || xi >= w)
            return;
        if (yi < 0 || yi >= h)
            return;

        if (index_col == -1)
            return;

        // The tapped pixel's converted color is matched to the nearest palette entry by squared
        // RGB distance; for pixel (250,10,10) and entries red (255,0,0) and blue (0,0,255) the
        // distances are 225 and 122525, so red wins, and on a tie the earlier entry is kept
        // because of the strict comparison.
        int c_conv = mConvertedBitmap.getPixel(xi, yi);
        int r0 = Color.red(c_conv);
        int g0 = Color.green(c_conv);
        int b0 = Color.blue(c_conv);
        int nCol = mPalette.length / 3;
        int index_col0 = -1;
        int dist = Integer.MAX_VALUE;
        for (int i = 0; i < nCol; i++) {
            int r1 = mPalette[i * 3];
            int g1 = mPalette[i * 3 + 1];
            int b1 = mPalette[i * 3 + 2];
            int dd = (r1 - r0) * (r1 - r0) + (g1 - g0) * (g1 - g0) + (b1 - b0) * (b1 - b0);
            if (dd < dist) {
                dist = dd;
                index_col0 = i;
            }
        }

        // If the chosen color is not the one this region uses, the user gets a beep and vibration,
        // and neither the picture nor progress changes.
        if (index_col0 != index_col) {
            Utils.beep();
            Utils.vibrate(activity);
            return;
        }

        // The whole image is scanned one row at a time, reusing a row buffer for each bitmap,
        // rather than flood-filling from the tap.
        int npix = 0;
        int[] pixBitmap = new int[w];
        int[] pixBounds = new int[w];

        for (int y = 0; y < h; y++) {
            mConvertedBitmap.getPixels(pixBitmap, 0, w, 0, y, w, 1);
            mBoundsBitmap.getPixels(pixBounds, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = pixBitmap[x];
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                // Every pixel whose converted color is within 3 on each channel of the tapped
                // color gets that converted color copied into the outline, so all regions of this
                // color fill in one tap, borders included if they match.
                if (Math.abs(r0 - r) < 4 && Math.abs(g0 - g) < 4 && Math.abs(b0 - b) < 4) {
                    pixBounds[x] = c;
                }
                // Counts pixels where the outline now equals the converted image, including ones
                // filled by earlier taps or already matching before.
                if (pixBounds[x] == pixBitmap[x])
                    npix++;
            }
            mBoundsBitmap.setPixels(pixBounds, 0, w, 0, y, w, 1);
        }
        // For a 100x50 image with 1250 matching pixels the fill is 100 * 1250 / 5000 = 25.0; the
        // float multiply comes first, so the division is not integer.
        mPalettePercent[index_col] = 100;
        mFillPercent = 100.0f * npix / (w * h);
        // Progress is written only when some pixel matched; this writes progress.dat and
        // palette_per.dat but leaves bounds.dat untouched.
        if (npix > 0) {
            saveProgress(getDocFolder(activity));
        }
    }

    /**********************************************************/
    public void zoomToMax() {
        // Needs a view attached by setView.
        mView.animToZoom(TouchImageView.MAX_ZOOM);
    }

    /**********************************************************/
    private class AsyncConvert extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        View.OnClickListener mPosListener;
        int mNumColors;
        /**
         * A one-element array so Processor.convert can update the stage by reference while the
         * timer thread reads it; mPrevStage remembers the last stage shown.
         */
        int[] mStage = new int[1];
        int mPrevStage = 0;
        Timer mTimer = null;

        AsyncConvert(Activity activity, int num_colors, View.OnClickListener posListener) {
            super();
            mActivity = activity;
            mPosListener = posListener;
            mStage[0] = 0;
            mNumColors = num_colors;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown before any background work starts, so it is up for the whole
            // conversion.
            MyProgressDialog.show(mActivity, R.string.processing);
            super.onPreExecute();
            mTimer = new Timer();
            // The timer first fires after 3 seconds and then every second, changes the text only
            // when the stage number changed, maps stages 1 to 4 to their labels, and posts the
            // change to the UI thread because TimerTask runs on its own thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mStage[0] != mPrevStage) {
                        mPrevStage = mStage[0];
                        int strRes = 0;
                        switch (mPrevStage) {
                        case 1:
                            strRes = R.string.stage_opt_colors;
                            break;
                        case 2:
                            strRes = R.string.stage_templates;
                            break;
                        case 3:
                            strRes = R.string.stage_smooth;
                            break;
                        case 4:
                            strRes = R.string.stage_bounds;
                            break;
                        }
                        final String text = mActivity.getString(strRes);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.setText(text);
                            }
                        });
                    }
                }
            }, 3000, 1000);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Stopping the timer first means no further stage texts are posted to a hidden dialog;
            // the fill count is reset, all files are saved, and the tip's button switches to the
            // converted view and calls the caller's listener with a null view.
            mTimer.cancel();
            MyProgressDialog.hide();
            Document.getInstance().setWhatView(WHAT_VIEW.VIEW_BOUNDS);
            mFillPercent = 0.0f;
            super.onPostExecute(result);
            save(mActivity);
            new MyToastAlert(mActivity,R.string.tip, "switch_view_tip",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Document.getInstance().setWhatView(WHAT_VIEW.VIEW_CONVERTED);
                            if (mPosListener != null) {
                                mPosListener.onClick(null);
                            }
                        }
                    });
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Color names are looked up from mPalette with the RAL color set here, while
            // loadPalette uses the 48-color set for projects read from disk.
            Processor.convert(mActivity, mStage, mNumColors);
            mColorNames = (new ColorsNames(mActivity, ColorsNames.COLORS_SET.COLORS_RAL)).getColorsNames(mPalette);
            return null;
        }
    }

    /**********************************************************/
    private File getDocFolder(Activity activity) {
        // An existing remembered folder is reused; otherwise the first free .ProjectN is taken,
        // counting from 1, so with .Project1 and .Project2 present the new folder is .Project3. A
        // remembered name whose folder was deleted also leads to a new folder.
        if (mDocFolder != null) {
            File file = new File(getProjectsPath(activity), mDocFolder);
            if (file.exists()) {
                return file;
            }
        }
        File dir = null;
        int n = 1;
        while (true) {
            dir = new File(getProjectsPath(activity), ".Project" + Integer.toString(n));
            if (!dir.exists()) {
                break;
            }
            n++;
        }
        dir.mkdirs();
        mDocFolder = dir.getName();
        return dir;
    }

    /**********************************************************/
    void save(Activity activity) {
        // Writes every project file; saveProgress copies the current outline to progress.dat,
        // while bounds.dat is written only by setBitmap and the border methods. The thumbnail is
        // rewritten each time.
        mOldDocument = false;
        File path = getDocFolder(activity);
        saveInitial(path);
        saveConverted(path);
        saveProgress(path);
        savePalette(path);
        savePalettePercent(path);
        saveCenters(path);
        storeThumb(path, true);
    }

    /**********************************************************/
    void load(Activity activity, File path) {
        // Each loader swallows its own errors, so a missing or broken file leaves the previous
        // in-memory value in place rather than failing the load; the folder name is recorded only
        // after all parts are read.
        mOldDocument = false;
        loadInitial(activity, path);
        loadConverted(activity, path);
        File file = new File(path, PROGRESS_NAME);
        if (file.exists()) {
            loadProgress(path);
        } else {
            loadBounds(activity, path);
        }
        loadPalette(activity, path);
        loadCenters(activity, path);
        mDocFolder = path.getName();
        storeThumb(path, false);
    }

    /**********************************************************/
    void loadInitial(Activity activity, File path) {
        // On a decode or I/O error the earlier bitmap stays and nothing is reported.
        try {
            File file = new File(path, INITIAL_NAME);
            FileInputStream fileInputStream = new FileInputStream(file);
            mInitialBitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void loadConverted(Activity activity, File path) {
        // Only the first entry of the zip is read, and it is decoded as an image directly from the
        // zip stream.
        try {
            File file = new File(path, CONVERTED_NAME);
            FileInputStream fileInputStream = new FileInputStream(file);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            zipInputStream.getNextEntry();
            mConvertedBitmap = BitmapFactory.decodeStream(zipInputStream);
            zipInputStream.closeEntry();
            zipInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void loadBounds(Activity activity, File path) {
        // Decoded bitmaps may be immutable, so a mutable copy is made for later fills.
        try {
            File file = new File(path, BOUNDS_NAME);
            FileInputStream fileInputStream = new FileInputStream(file);
            mBoundsBitmap = BitmapFactory.decodeStream(fileInputStream);
            if (!mBoundsBitmap.isMutable()) {
                mBoundsBitmap = mBoundsBitmap.copy(mBoundsBitmap.getConfig(), true);
            }
            fileInputStream.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void loadPalette(Activity activity, File path) {
        // Palette layout is an int count followed by that many ints. A count that is negative or
        // needs more bytes than follow is refused before allocating: a 28-byte file has 24 bytes
        // after the count, so a count of 7 (28 bytes) is rejected and the old palette kept.
        try {
            File file = new File(path, PALETTE_NAME);
            FileInputStream fileInputStream = new FileInputStream(file);
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);
            int length = dataInputStream.readInt();
            if (length < 0 || (long) length * 4 > file.length() - 4) {
                dataInputStream.close();
                fileInputStream.close();
                return;
            }
            mPalette = new int[length];
            for (int i = 0; i < length; i++) {
                mPalette[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            fileInputStream.close();
            
            // The percentage file holds a color count and then one int per color; a missing file
            // or a count that differs from palette length / 3 marks the project as old and starts
            // every color at 0.
            File filePerc = new File(path, PALETTE_PERCENT_NAME);
            if (filePerc.exists()) {
                fileInputStream = new FileInputStream(filePerc);
                dataInputStream = new DataInputStream(fileInputStream);
                int nCol = length / 3;
                int nColFile = dataInputStream.readInt();
                if (nCol == nColFile) {
                    mPalettePercent = new int[nCol];
                    for (int i = 0; i < nCol; i++) {
                        mPalettePercent[i] = dataInputStream.readInt();
                    }
                    dataInputStream.close();
                    fileInputStream.close();
                } else {
                    dataInputStream.close();
                    fileInputStream.close();
                    mOldDocument = true;
                    mPalettePercent = new int[mPalette.length / 3];                    
                }
            } else {
                mOldDocument = true;
                mPalettePercent = new int[mPalette.length / 3];
            }
            // Names are looked up with the 48-color set after palette and percentages are in
            // place.
            mColorNames = (new ColorsNames(activity, ColorsNames.COLORS_SET.COLORS_48)).getColorsNames(mPalette);
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    int loadNumColors(Activity activity, File path) {
        // Reads only the leading count of palette.dat and returns colors, not ints; a missing or
        // unreadable file gives 0.
        int length = 0;
        try {
            File file = new File(path, PALETTE_NAME);
            FileInputStream fileInputStream = new FileInputStream(file);
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);
            length = dataInputStream.readInt();
            dataInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
        }
        return length / 3;
    }

    /**********************************************************/
    void loadCentersOld(Activity activity, File path) {
    }
    
    /**********************************************************/
    void loadCenters(Activity activity, File path) {
        // Fragments are cleared first, so a failed read leaves the project with no numbers rather
        // than the previous project's ones.
        mFragments.clear();
        try {
            File fileFrags = new File(path, FRAGS_NAME);
            // In centers.dat the leading count is the number of ints, three per fragment (x, y,
            // palette index), so a count of 9 means 3 fragments; each is added with 0 as its third
            // value.
            if (!fileFrags.exists()) {	//old document
                FileInputStream fileInputStream = new FileInputStream(new File(path, CENTERS_NAME));
                DataInputStream dataInputStream = new DataInputStream(fileInputStream);

                int nSize = dataInputStream.readInt();
                nSize /= 3;
                for (int i = 0; i < nSize; i++) {
                    int x = dataInputStream.readInt();
                    int y = dataInputStream.readInt();
                    int index = dataInputStream.readInt();
                    mFragments.addFragment(x, y, 0, index);
                }
                dataInputStream.close();
                fileInputStream.close();
            	return;
            }
            
            FileInputStream fileInputStream = new FileInputStream(fileFrags);
            DataInputStream dataInputStream = new DataInputStream(fileInputStream);

        	// The current format is entirely owned by Fragments, so read here must stay in step
        	// with save in saveCenters.
        	mFragments.read(dataInputStream);
        	
        	dataInputStream.close();
        	fileInputStream.close();
        	
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void saveInitial(File path) {
        // Stored as JPEG at quality 85, so reloading gives a lossy copy of the source photo.
        if (mInitialBitmap == null) {
            return;
        }
        try {
            File file = new File(path, INITIAL_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            mInitialBitmap.compress(Bitmap.CompressFormat.JPEG, 85, FOS);
            FOS.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void saveConverted(File path) {
        // Stored as PNG inside a zip entry, which keeps exact colors; Bitmap.compress ignores the
        // quality value for PNG. fillColor depends on these colors being close to the palette.
        if (mConvertedBitmap == null) {
            return;
        }
        try {
            File file = new File(path, CONVERTED_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(FOS));
            ZipEntry zipEntry = new ZipEntry(CONVERTED_NAME);
            zipOutputStream.putNextEntry(zipEntry);
            mConvertedBitmap.compress(Bitmap.CompressFormat.PNG, 85, zipOutputStream);
            zipOutputStream.close();
            FOS.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void saveBounds(File path) {
        // The untouched outline used by restore; it is JPEG, so reloaded colors can drift slightly
        // from the saved ones.
        if (mBoundsBitmap == null) {
            return;
        }
        try {
            File file = new File(path, BOUNDS_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            mBoundsBitmap.compress(Bitmap.CompressFormat.JPEG, 85, FOS);
            FOS.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    private Bitmap createBoundsBitmap(Context context) {
        // Draws the numbers in print mode onto a bitmap made from the outline, so exported images
        // carry numbers even when the puzzle is already solved.
        Bitmap bitmap = Bitmap.createBitmap(mBoundsBitmap);

        Canvas canvas = new Canvas(bitmap);
        drawNumbers(canvas, true, context);
        
        return bitmap;
    }
    
    /**********************************************************/
    void savePalettePercent(File path) {
        // Same layout as loadPalettePercent expects: color count, then one percent per color.
        if (mPalettePercent == null) {
            return;
        }
        try {
            File file = new File(path, PALETTE_PERCENT_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            DataOutputStream stream = new DataOutputStream(FOS);
            int length = mPalettePercent.length;
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeInt(mPalettePercent[i]);
            }
            stream.close();
            FOS.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void saveZeroPalettePercent(File path) {
        // Writes the percentage file with every color at 0 while keeping the current color count;
        // it needs mPalettePercent to exist for that count, and memory is not changed.
        try {
            File file = new File(path, PALETTE_PERCENT_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            DataOutputStream stream = new DataOutputStream(FOS);
            int length = mPalettePercent.length;
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeInt(0);
            }
            stream.close();
            FOS.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void savePalette(File path) {
        // Writes the int count followed by every palette int, the layout loadPalette checks.
        if (mPalette == null) {
            return;
        }
        try {
            File file = new File(path, PALETTE_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            DataOutputStream stream = new DataOutputStream(FOS);
            int length = mPalette.length;
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeInt(mPalette[i]);
            }
            stream.close();
            FOS.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void saveCenters(File path) {
        // Always writes frags.dat, even with no fragments, so a saved project uses the new format
        // from then on.
        try {
            File file = new File(path, FRAGS_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            DataOutputStream stream = new DataOutputStream(FOS);
            
            mFragments.save(stream);
            
            stream.close();
            FOS.close();
        } catch (Exception e) {
        }        
    	
    }
    /**********************************************************/
    void saveProgress(File path) {
        // Saving progress also saves percentages, keeping the filled outline and per-color state
        // in step on disk.
        if (mBoundsBitmap == null) {
            return;
        }
        try {
            File file = new File(path, PROGRESS_NAME);
            FileOutputStream FOS = new FileOutputStream(file);
            mBoundsBitmap.compress(Bitmap.CompressFormat.JPEG, 85, FOS);
            FOS.close();
        } catch (Exception e) {
        }
        savePalettePercent(path);
    }

    /**********************************************************/
    void loadProgress(File path) {
        // progress.dat is a JPEG like bounds.dat, decoded and made mutable the same way.
        try {
            File file = new File(path, PROGRESS_NAME);
            FileInputStream fileInputStream = new FileInputStream(file);
            mBoundsBitmap = BitmapFactory.decodeStream(fileInputStream);
            if (!mBoundsBitmap.isMutable()) {
                mBoundsBitmap = mBoundsBitmap.copy(mBoundsBitmap.getConfig(), true);
            }
            fileInputStream.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    void deleteProgress(Activity activity) {
        // Looks up the folder through getDocFolder, so with no remembered folder this creates a
        // new empty one and deletes nothing.
        File path = getDocFolder(activity);
        File file = new File(path, PROGRESS_NAME);
        file.delete();
    }

    /**********************************************************/
    void restore(Activity activity) {
        // Puts the outline back to bounds.dat, removes progress.dat and zeros the percentages on
        // disk; the in-memory percentages are left for resetPalettePercents to clear.
        File path = getDocFolder(activity);
        loadBounds(activity, path);
        deleteProgress(activity);
        saveZeroPalettePercent(getDocFolder(activity));
        mFillPercent = 0.0f;
    }

    /**********************************************************/
    void storeThumb(File path, boolean update) {
        // With update false an existing thumbnail is kept. Thumbnails are 320 pixels wide with
        // height scaled to match, so a 1200x900 image gives 320x240. Any Throwable, out-of-memory
        // included, just skips the thumbnail.
        File file = new File(path, THUMB_NAME);
        if (!update && file.exists()) {
            return;
        }
        if (mConvertedBitmap == null) {
            return;
        }
        try {
            FileOutputStream FOS = new FileOutputStream(file);
            int w_small = 320;
            int h = mConvertedBitmap.getHeight();
            int w = mConvertedBitmap.getWidth();
            int h_small = h * w_small / w;
            Bitmap bitmap = Bitmap.createScaledBitmap(mConvertedBitmap, w_small, h_small, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, FOS);
            FOS.close();
        } catch (Throwable e) {
        }
    }

    /**********************************************************/
    Bitmap getThumb(Activity activity, File path) {
        // A missing thumbnail is rebuilt from that folder's converted.dat, if it has one; the open
        // document's converted bitmap is put back afterwards.
        File file = new File(path, THUMB_NAME);
        if (!file.exists()) {
            Bitmap converted = mConvertedBitmap;
            mConvertedBitmap = null;
            loadConverted(activity, path);
            storeThumb(path, true);
            mConvertedBitmap = converted;
        }
        if (!file.exists()) {
            return null;
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
            fileInputStream.close();
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    /**********************************************************/
    void drawKeys(Canvas canvas) {
        // The key is a grid: margin is 1/48 of the width, two columns on a portrait canvas and
        // three otherwise, with 24 or 16 rows of space. On a 595x842 page margin is 12, column
        // width (595-24)/2 = 285 and row height (842-24)/24 = 34.
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int margin = width / 48;
        int nCol = width < height ? 2 : 3; 
        int dx = (width-2*margin)/nCol;

        int dy = (height-2*margin) / (nCol == 2 ? 24 : 16);
        
        int nColor = mPalette.length / 3;
        // Past 48 colors rows get shorter (32 or 22 rows of space) so more swatches fit on one
        // canvas.
        if (nColor > 48) { //more than 48 colors
        	dy = (height-2*margin) / (nCol == 2 ? 32 : 22);
        }
        int x0 = margin;
        int y0 = margin;

        // The first swatch sits at the margin; after that every nCol-th color starts a new row and
        // the others move one column right.
        for (int i = 0; i < nColor; i++) {
            if (i != 0) {
                if (i % nCol == 0 && i != 0) {
                	x0 = margin; 
            		y0 = y0 + dy; 
                } else {
                    x0 = x0 + dx;
                }
            }
            
            // Each swatch is a square as tall as a row, shrunk by a tenth of the row height on
            // every side.
            Rect rect = new Rect(x0, y0, x0 + dy, y0 + dy);
            rect.inset(dy/10, dy/10);
            
            Paint p = new Paint();
            int color = Color.rgb(mPalette[i * 3], mPalette[i * 3 + 1], mPalette[i * 3 + 2]);
            p.setColor(color);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, p);

            // The number inside the swatch is black when any channel exceeds 128 and white
            // otherwise, so it stays readable on dark colors.
            int maxRGB = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
            if (maxRGB > 128) {
                p.setColor(Color.BLACK);
            } else {
                p.setColor(Color.WHITE);
            }
            // Text grows with row height: dy = 34 gives 34/3 + 3 ≈ 14.3 for the number, and the
            // color name beside it is drawn 1.5 times larger, about 21.5.
            float txtsize = dy / 3.0f + 3.0f;
            p.setTextSize(txtsize);
            p.setHinting(Paint.HINTING_ON);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            float x = (rect.left + rect.right) / 2.0f;
            float y = (rect.top + rect.bottom + txtsize) / 2.0f;
            // Swatches are numbered from 1 while palette indexes start at 0.
            canvas.drawText(Integer.toString(i + 1), x, y, p);

            p.setColor(Color.BLACK);
            txtsize *= 1.5f;
            p.setTextSize(txtsize);
            p.setTextAlign(Paint.Align.LEFT);
            p.setTypeface(Typeface.DEFAULT);
            x = rect.right + margin;
            y = (rect.top + rect.bottom + txtsize) / 2.0f;
            canvas.drawText(mColorNames[i], x, y, p);

        }
    }

    /**********************************************************/
    public String saveBitmap(Activity activity, WHAT_VIEW what_view, boolean isShare) {
        // Builds the image for the requested view (the outline gets numbers drawn on, the key is
        // generated on white), writes it as JPEG 85, and returns the file path, or an empty string
        // if anything throws.
        int resId = 0;
        Bitmap bitmap = null;

        switch (what_view) {
        case VIEW_CONVERTED:
            resId = R.string.view_converted;
            bitmap = mConvertedBitmap;
            break;

        case VIEW_BOUNDS:
            resId = R.string.view_bounds;
            bitmap = createBoundsBitmap(activity);
            break;
            
        case VIEW_KEY:
            resId = R.string.key;
            bitmap = generateKey();
            break;
            
        default:
            break;
        }
        String label = activity.getString(resId);
        String file_name = "";

        // Images for sharing go to a temporary name and are not announced to the gallery; saved
        // images get a unique name in the image folder.
        if (isShare) {
            file_name = Utils.uniqueTmpFileName(activity, label, ".jpg");
        } else {
            file_name = Utils.uniqueImageFileName(activity, label, ".jpg");
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(file_name))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            fileOutputStream.close();
            if (!isShare) {
                // On KitKat and later the single file is scanned; older systems get a broadcast
                // for the whole external storage instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(file_name)));
                    activity.sendBroadcast(intent);
                } else {
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                Toast.makeText(activity, activity.getString(R.string.savedas) + " " + file_name, Toast.LENGTH_LONG).show();
            }
            return file_name;
        } catch (Throwable e) {
            return "";
        }
    }

    /**********************************************************/
    public void shareBitmap(Activity activity, WHAT_VIEW what_view) {
        // An empty path means the image could not be written, so nothing is shared.
        String file_name = saveBitmap(activity, what_view, true);
        if (file_name.length() == 0) {
            return;
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, Utils.getUriForFile(activity, new File(file_name)));
        share.setType("image/jpeg");
        String name = (new File(file_name)).getName();
        // The subject is the file name without its four-character ".jpg" ending.
        name = name.substring(0, name.length() - 4);
        share.putExtra(Intent.EXTRA_SUBJECT, name);
        activity.startActivity(Intent.createChooser(share, activity.getText(R.string.share)));
    }

    /**********************************************************/
    public void printBitmap(Activity activity, WHAT_VIEW whatView) {
        // The outline is printed through printBounds so numbers are drawn on it; other views are
        // handed to PrintHelper scaled to fit the page.
        if (whatView == WHAT_VIEW.VIEW_BOUNDS) {
            printBounds(activity);
            return;
        }
        int resId = 0;
        Bitmap bitmap = null;

        switch (whatView) {
        case VIEW_CONVERTED:
            resId = R.string.view_converted;
            bitmap = mConvertedBitmap;
            break;

        case VIEW_BOUNDS:
            //вызов функции выше
            resId = R.string.view_bounds;
            bitmap = mBoundsBitmap;
            break;
            
        default:
            break;
        }
        String label = activity.getString(resId);
        PrintHelper printHelper = new PrintHelper(activity);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.printBitmap(label, bitmap);
    }

    /**********************************************************/
    private void printBounds(final Activity activity) {
        // Prints one PDF page with the outline scaled to the printer's content area and the
        // numbers drawn over it.
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
    	String jobName = activity.getString(R.string.app_name) + " " + activity.getString(R.string.paint_key);
    	printManager.print(jobName, new PrintDocumentAdapter() {
            PrintedPdfDocument pdfDocument;
            SparseIntArray mWrittenPages = new SparseIntArray();

            // Turns the page numbers recorded in mWrittenPages into PageRange values for
            // onWriteFinished.
            private PageRange[] computeWrittenPages(SparseIntArray pages) {
                List<PageRange> pageRanges = new ArrayList<PageRange>();
                final int pageCount = pages.size();
                for (int i = 0; i < pageCount; i++) {
                    final int start = pages.valueAt(i);
                    int oldEnd = start;
                    int end = start;
                    while (i < pageCount && (end - oldEnd <= 1)) {
                        oldEnd = end;
                        end = pages.valueAt(i);
                        i++;
                    }
                    pageRanges.add(new PageRange(start, end));
                }
                PageRange[] result = new PageRange[pageRanges.size()];
                pageRanges.toArray(result);
                return result;
            }

            // True when any range includes the page; both ends of a range count.
            private boolean containsPage(PageRange[] pageRanges, int page) {
                final int pageRangeCount = pageRanges.length;
                for (int i = 0; i < pageRangeCount; i++) {
                    if (pageRanges[i].getStart() <= page && pageRanges[i].getEnd() >= page) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                // A fresh PDF is created for every layout with the newly chosen attributes, and
                // onWrite draws into it, so layout must run before each write.
                pdfDocument = new PrintedPdfDocument(activity, newAttributes);
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf") //
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT) //
                        .setPageCount(1).build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(final PageRange[] pageRanges, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // Records page 0 as written for the result reported at the end.
                mWrittenPages.append(mWrittenPages.size(), 0);
                PdfDocument.Page page = pdfDocument.startPage(0);

                // On cancel the started page is abandoned and the document closed, so the next
                // write needs a new layout.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }
                Canvas canvas = page.getCanvas();
                Bitmap bitmap = mBoundsBitmap;
                                        
                Rect resRect = page.getInfo().getContentRect();
                RectF rectF = new RectF(0, 0, resRect.width(), resRect.height());
                
                // Comparing cross-products avoids dividing to compare aspect ratios. A 500x800
                // content area and a 1000x1000 outline give 500000 against 800000, so the else
                // branch insets by (800 - 500) / 2 = 150 top and bottom, leaving a 500x500 box.
                int f1 = resRect.width() * bitmap.getHeight();
                int f2 = resRect.height() * bitmap.getWidth();
                if (f1 > f2) {
                    int dx = resRect.width() - (resRect.height() * bitmap.getWidth() / bitmap.getHeight());
                    dx = dx / 2;
                    rectF.inset(dx, 0);
                } else {
                    int dy = resRect.height() - (resRect.width() * bitmap.getHeight() / bitmap.getWidth());
                    dy = dy / 2;
                    rectF.inset(0, dy);
                }
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                
                Matrix matrix = new Matrix();
                // The matrix maps outline pixels onto the box, and numbers are drawn under the
                // same matrix so they land on their regions; restoring the count afterwards drops
                // the transform.
                matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rectF, Matrix.ScaleToFit.CENTER);
                int save = canvas.getSaveCount();
                canvas.save();
                canvas.setMatrix(matrix);
                canvas.drawBitmap(bitmap, 0, 0, paint);                    
                drawNumbers(canvas, true, activity);
                canvas.restoreToCount(save);

                // The page must be finished before writeTo; the finally block closes the document
                // on success and on failure.
                pdfDocument.finishPage(page);
                try {
                    pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    pdfDocument.close();
                    pdfDocument = null;
                }
                callback.onWriteFinished(computeWrittenPages(mWrittenPages));
            }
        }, null);    	
    }

    /**********************************************************/
    public void printKey(final Activity activity) {
        // Prints the color key alone as a single PDF page drawn straight on the page canvas
        // without scaling.
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
    	String jobName = activity.getString(R.string.app_name) + " " + activity.getString(R.string.key);

    	printManager.print(jobName, new PrintDocumentAdapter() {
            PrintedPdfDocument pdfDocument;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                pdfDocument = new PrintedPdfDocument(activity, newAttributes);
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf") //
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT) //
                        .setPageCount(1).build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(final PageRange[] pageRanges, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                PdfDocument.Page page = pdfDocument.startPage(0);
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    pdfDocument.close();
                    pdfDocument = null;
                    return;
                }
                Canvas canvas = page.getCanvas();                  
                drawKeys(canvas);
                pdfDocument.finishPage(page);
                
                try {
                    pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    pdfDocument.close();
                    pdfDocument = null;
                }
                // Only one page exists, so the result is always page 0.
                callback.onWriteFinished(new PageRange[]{new PageRange(0,0)});
            }
        }, null);    	
    }

    /**********************************************************/
    public void printBoundsKey(final Activity activity) {
        // Prints two PDF pages, the numbered outline first and the color key second.
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
    	String jobName = activity.getString(R.string.app_name) + " " + activity.getString(R.string.paint_key);
    	printManager.print(jobName, new PrintDocumentAdapter() {
            PrintedPdfDocument pdfDocument;
            SparseIntArray mWrittenPages = new SparseIntArray();

            private PageRange[] computeWrittenPages(SparseIntArray pages) {
                List<PageRange> pageRanges = new ArrayList<PageRange>();
                final int pageCount = pages.size();
                for (int i = 0; i < pageCount; i++) {
                    final int start = pages.valueAt(i);
                    int oldEnd = start;
                    int end = start;
                    while (i < pageCount && (end - oldEnd <= 1)) {
                        oldEnd = end;
                        end = pages.valueAt(i);
                        i++;
                    }
                    pageRanges.add(new PageRange(start, end));
                }
                PageRange[] result = new PageRange[pageRanges.size()];
                pageRanges.toArray(result);
                return result;
            }

            private boolean containsPage(PageRange[] pageRanges, int page) {
                final int pageRangeCount = pageRanges.length;
                for (int i = 0; i < pageRangeCount; i++) {
                    if (pageRanges[i].getStart() <= page && pageRanges[i].getEnd() >= page) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                // The layout reports two pages, matching the two that onWrite can produce.
                pdfDocument = new PrintedPdfDocument(activity, newAttributes);
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder("print_output.pdf") //
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT) //
                        .setPageCount(2).build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(final PageRange[] pageRanges, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // Only pages the framework asks for are drawn; page 0 is the outline and page 1
                // the key.
                for (int i = 0; i < 2; i++) {

                    if (containsPage(pageRanges, i)) {
                        mWrittenPages.append(mWrittenPages.size(), i);
                        PdfDocument.Page page = pdfDocument.startPage(i);

                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            pdfDocument.close();
                            pdfDocument = null;
                            return;
                        }
                        Canvas canvas = page.getCanvas();
                        
                        // The outline page uses the same fitting and matrix steps as printBounds.
                        if (i == 0) {
		                    Bitmap bitmap = mBoundsBitmap;
		                                            
		                    Rect resRect = page.getInfo().getContentRect();
		                    RectF rectF = new RectF(0, 0, resRect.width(), resRect.height());
		                    
		                    int f1 = resRect.width() * bitmap.getHeight();
		                    int f2 = resRect.height() * bitmap.getWidth();
		                    if (f1 > f2) {
		                        int dx = resRect.width() - (resRect.height() * bitmap.getWidth() / bitmap.getHeight());
		                        dx = dx / 2;
		                        rectF.inset(dx, 0);
		                    } else {
		                        int dy = resRect.height() - (resRect.width() * bitmap.getHeight() / bitmap.getWidth());
		                        dy = dy / 2;
		                        rectF.inset(0, dy);
		                    }
		                    Paint paint = new Paint();
		                    paint.setAntiAlias(true);
		                    paint.setDither(true);
		                    
		                    Matrix matrix = new Matrix();
		                    matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rectF, Matrix.ScaleToFit.CENTER);
		                    int save = canvas.getSaveCount();
		                    canvas.save();
		                    canvas.setMatrix(matrix);
		                    canvas.drawBitmap(bitmap, 0, 0, paint);                    
		                    drawNumbers(canvas, true, activity);
		                    canvas.restoreToCount(save);
                        } else {
                        	drawKeys(canvas);
                        }

                        pdfDocument.finishPage(page);
                    }
                }
                try {
                    pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                } catch (IOException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally {
                    pdfDocument.close();
                    pdfDocument = null;
                }
                callback.onWriteFinished(computeWrittenPages(mWrittenPages));
            }
        }, null);    	
    	

    }
    
    /**********************************************************/
    public String savePaintKey(Activity activity, boolean isShare) {

        // Writes a two-page PDF without the print framework: the numbered outline and then the
        // color key.
        Bitmap bitmap = mBoundsBitmap;
        
        String label = activity.getString(R.string.paint_key);
        String file_name = "";

        if (isShare) {
            file_name = Utils.uniqueTmpFileName(activity, label, ".pdf");
        } else {
            file_name = Utils.uniqueDocFileName(activity, label, ".pdf");
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(file_name));
            PdfDocument pdfDocument =new PdfDocument();
            
            // A4 in points is 595x842; a wider-than-tall outline turns the page to landscape
            // 842x595.
            int pageWidth = 0; //A4 page in points
            int pageHeight = 0;

            int f1 = bitmap.getWidth();
            int f2 = bitmap.getHeight();
            if (f1 > f2) {
            	pageWidth = 842;
            	pageHeight = 595;
            } else {
            	pageWidth = 595;
            	pageHeight = 842;
            }

            
            int pageNumber = 1; //paint page, key page 
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            PdfDocument.Page pdf_page = pdfDocument.startPage(pageInfo);
            
            // The page is built without its own content rectangle, so the rectangle used for
            // fitting covers the whole page.
            Rect resRect = pdf_page.getInfo().getContentRect();
            RectF rectF = new RectF(resRect);

            int dx = 0;
            int dy = 0;
            // For an 842x595 page and a 1600x1000 outline, f1 = 842000 and f2 = 952000, so dy =
            // (595 - 842 * 1000 / 1600) / 2 = (595 - 526) / 2 = 34 is trimmed from top and bottom.
            f1 = resRect.width() * bitmap.getHeight();
            f2 = resRect.height() * bitmap.getWidth();
            if (f1 > f2) {
                dx = resRect.width() - (resRect.height() * bitmap.getWidth() / bitmap.getHeight());
                dx = dx / 2;
                rectF.inset(dx, 0);
            } else {
                dy = resRect.height() - (resRect.width() * bitmap.getHeight() / bitmap.getWidth());
                dy = dy / 2;
                rectF.inset(0, dy);
            }
            
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);

            Canvas canvas = pdf_page.getCanvas();
            
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rectF, Matrix.ScaleToFit.CENTER);
            int save = canvas.getSaveCount();
            canvas.save();
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bitmap, 0, 0, paint);                    
            drawNumbers(canvas, true, activity);
            canvas.restoreToCount(save);
            
            pdfDocument.finishPage(pdf_page);
            
            // The second page reuses the first page's size and carries only the key.
            pageNumber++; //palette page
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            pdf_page = pdfDocument.startPage(pageInfo);

            drawKeys(pdf_page.getCanvas());
            
            pdfDocument.finishPage(pdf_page);
            
            // The PDF is written and both streams closed before the media scan, so the scanner
            // sees a complete file.
            pdfDocument.writeTo(fileOutputStream);
            pdfDocument.close();
            fileOutputStream.close();            
            if (!isShare) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(file_name)));
                    activity.sendBroadcast(intent);
                } else {
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                Toast.makeText(activity, activity.getString(R.string.savedas) + " " + file_name, Toast.LENGTH_LONG).show();
            }
            return file_name;
        } catch (Throwable e) {
            return "";
        }
    	
    }

    /**********************************************************/
    public void sharePaintKey(Activity activity) {
        // Shares the PDF under the file name without its four-character ".pdf" ending.
        String file_name = savePaintKey(activity, true);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, Utils.getUriForFile(activity, new File(file_name)));
        share.setType("application/pdf");
        String name = (new File(file_name)).getName();
        name = name.substring(0, name.length() - 4);
        share.putExtra(Intent.EXTRA_SUBJECT, name);
        activity.startActivity(Intent.createChooser(share, activity.getText(R.string.share)));
    }

    /**********************************************************/
    private Bitmap generateKey() {
    	// A white canvas the size of the converted image, with the key drawn on it, so the
    	// exported key matches the picture's pixel size.
    	Bitmap bitmap = Bitmap.createBitmap(mConvertedBitmap.getWidth(), mConvertedBitmap.getHeight(), mConvertedBitmap.getConfig());
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.WHITE);
        drawKeys(c);
        return bitmap;
    }    
    /**********************************************************/
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        // Only the folder name goes into the bundle; current fill progress is written to disk so
        // the project can be reloaded from that folder.
        outState.putString(DOC_FOLDER, mDocFolder);
        if (mDocFolder != null) {
            saveProgress(getDocFolder(activity));
        }
    }

    /**********************************************************/
    public void onLoadInstanceState(Activity activity, Bundle savedInstanceState) {
        // The project is rebuilt from disk on restart; if the named folder has gone, getDocFolder
        // makes a new empty one and the loaders find nothing to read.
        mDocFolder = savedInstanceState.getString(DOC_FOLDER);
        if (mDocFolder != null) {
            load(activity, getDocFolder(activity));
        }
    }

    /**********************************************************/
    public boolean progressExist(Activity activity) {
        // Going through getDocFolder can create a new empty folder when none is remembered, and
        // then the answer is false.
        File file = new File(getDocFolder(activity), PROGRESS_NAME);
        return file.exists();
    }

    /**********************************************************/
    public boolean canReset(Activity activity) {
        // True when any color has been started in memory or a progress file exists on disk.
        boolean bChanged = false;
        if (mPalettePercent != null) {
            int n = mPalettePercent.length;
            for (int i = 0; i < n; i++) {
                if (mPalettePercent[i] != 0) {
                    bChanged = true;
                    break;
                }
            }
        }
        File file = new File(getDocFolder(activity), PROGRESS_NAME);
        if (file.exists() || bChanged) {
            return true;
        }
        return false;
    }

    /**********************************************************/
    public static String getZipDirName(Activity activity) {
        // Fixed name used both for the staging folder in the cache and for the zip file name.
        return "Painting Project";
    }

    
    String saveToTempZip(Activity activity) {
        // Saves the open project, then copies its files into a staging folder in the cache.
        // progress.dat is not copied and percentages are written as zeros, so whoever opens the
        // zip starts unfilled. The staging folder is not emptied first, so files left from an
        // earlier export are packed too.
        save(activity);
        
        File path = new File(Utils.getCacheDir(activity), getZipDirName(activity));
        path.mkdirs();
        File doc = getDocFolder(activity);
        Utils.copy(new File(doc, INITIAL_NAME), new File(path, INITIAL_NAME));
        Utils.copy(new File(doc, CONVERTED_NAME), new File(path, CONVERTED_NAME));
        Utils.copy(new File(doc, BOUNDS_NAME), new File(path, BOUNDS_NAME));
        Utils.copy(new File(doc, PALETTE_NAME), new File(path, PALETTE_NAME));
        
        saveZeroPalettePercent(path);
        
        // Newer projects carry frags.dat; older ones only have centers.dat, which is copied
        // instead.
        File file_centers = new File(doc, FRAGS_NAME);
        if (file_centers.exists()) {
	        Utils.copy(file_centers, new File(path, FRAGS_NAME));
        } else {
            Utils.copy(new File(doc, CENTERS_NAME), new File(path, CENTERS_NAME));
        }
        Utils.copy(new File(doc, THUMB_NAME), new File(path, THUMB_NAME));
        
        // The zip sits next to the staging folder in the cache, and its path is returned for
        // sharing.
        File file_zip = new File(Utils.getCacheDir(activity), getZipDirName(activity) + ".zip");
        try {
            FileOutputStream FOS = new FileOutputStream(file_zip);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(FOS));
            Utils.zip(path, path, zipOutputStream);
            zipOutputStream.close();
            FOS.close();
        } catch (Throwable e) {
            // A zip that could not be written is not shared.
            return null;
        }
        return file_zip.getPath();
    }

    /**********************************************************/
    public boolean loadZip(Uri uri, Activity activity) {
        // The folder is created before validation, so a rejected file leaves an empty project
        // folder; the open project keeps its own folder.
        String oldFolder = mDocFolder;
        try {
            // Clearing the name makes getDocFolder create a new numbered folder, so the import
            // never overwrites the open project.
            mDocFolder = null;
            File doc = getDocFolder(activity);
    
            InputStream is = activity.getContentResolver().openInputStream(uri);
            // The first pass only lists entry names; the stream is reopened for the real
            // extraction, since a content stream cannot be rewound.
            ArrayList<String> zipDir = Utils.unzipTest(is);
            is.close();
            // All seven current-format files must be present, so a zip with centers.dat instead of
            // frags.dat is refused.
            if (zipDir.indexOf(INITIAL_NAME) == -1 ||
                    zipDir.indexOf(CONVERTED_NAME) == -1 ||
                    zipDir.indexOf(BOUNDS_NAME) == -1 ||
                    zipDir.indexOf(PALETTE_NAME) == -1 ||
                    zipDir.indexOf(PALETTE_PERCENT_NAME) == -1 ||
                    zipDir.indexOf(FRAGS_NAME) == -1 ||
                    zipDir.indexOf(THUMB_NAME) == -1) {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setMessage(R.string.wrong_zip);
                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int sumthin) {
                    }
                });
                adb.show();
                mDocFolder = oldFolder;
                return false;
            } else {
                is = activity.getContentResolver().openInputStream(uri);
                // Extraction goes into the new folder and the project is loaded from there, making
                // it the open one.
                Utils.unzip(is, doc);
                load(activity, doc);
                is.close();
                return true;
            }
        } catch (Throwable e) {
            mDocFolder = oldFolder;
            return false;
        }
    }

    /**
     * загрузка
     * @param activity контекст
     * @param is поток данных
     * @return строка, содержащая ошибку или null при успешной обработке
     * @throws IOException
     */
    public String unzip(Activity activity, InputStream is) throws IOException {
        // Checks only that at least 7 entries were extracted, not their names. Returns an error
        // text, or null on success; on an error the open project keeps its own folder.
        String oldFolder = mDocFolder;
        mDocFolder = null;
        File doc = getDocFolder(activity);
        try {
            Utils.unzip(is, doc);
        } catch (IOException e) {
            mDocFolder = oldFolder;
            throw e;
        }
        // A null listing or fewer than 7 files counts as a bad archive.
        String[] list = doc.list();
        if (list == null || list.length < 7) {
            mDocFolder = oldFolder;
            return activity.getString(R.string.wrong_zip);
        } else {
        	load(activity, doc);
        }
        return null;
    }
    /**********************************************************/
    public void correctBorders(Activity activity, Bitmap bitmap) {
        // Turns every dark pixel of the source outline (given bitmap, or bounds.dat when null)
        // into the border color, copies those border pixels into the live outline too, saves
        // progress, and rewrites bounds.dat with the result. Any failure is swallowed.
        try {
            File path = getDocFolder(activity);
            Bitmap bmp = null;
            if (bitmap == null) {
                File file = new File(path, BOUNDS_NAME);
                FileInputStream fileInputStream = new FileInputStream(file);
                bmp = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
            } else {
                bmp = bitmap;
            }
            // Decoded or passed-in bitmaps may be immutable, and this one is written row by row.
            if (!bmp.isMutable()) {
                bmp = bmp.copy(bmp.getConfig(), true);
            }
            
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int[] pix = new int[w];
            int[] pixb = new int[w];
            // Rows are read from both bitmaps with the source width, so the live outline must be
            // at least as wide and tall as the source.
            for (int y = 0; y < h; y++) {
                bmp.getPixels(pix, 0, w, 0, y, w, 1);
                if (mBoundsBitmap != null) {
                    mBoundsBitmap.getPixels(pixb, 0, w, 0, y, w, 1);
                }
                for (int x = 0; x < w; x++) {
                    int r = Color.red(pix[x]);
                    int g = Color.green(pix[x]);
                    int b = Color.blue(pix[x]);
                    // A pixel is a border pixel when all three channels are below 240:
                    // (200,230,239) becomes the border color, while (240,0,0) and white stay as
                    // they are.
                    if (r < 240 && g < 240 && b < 240) {
                        int color = Prefs.getBorderColor(activity);
                        // OR-ing in 0xFF000000 makes the border opaque whatever alpha the stored
                        // preference has.
                        pix[x] = 0xFF000000 | color;
                        if (mBoundsBitmap != null) {
                            // Only border pixels are copied into the live outline, so colors the
                            // user already filled elsewhere stay.
                            pixb[x] = pix[x];
                        }
                    }
                }
                if (mBoundsBitmap != null) {
                    mBoundsBitmap.setPixels(pixb, 0, w, 0, y, w, 1);
                }
                bmp.setPixels(pix, 0, w, 0, y, w, 1);
            }
            if (mBoundsBitmap != null) {
                saveProgress(path);
            }
            FileOutputStream FOS = new FileOutputStream(new File(path, BOUNDS_NAME));
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, FOS);
            FOS.close();
        } catch (Exception e) {
        }
    }

    /**********************************************************/
    public void rebuildBorders(Activity activity) {
        if (mBoundsBitmap == null) {
            return;
        }

        // A blank bitmap of the outline's size receives the rebuilt borders; Bitmap.createBitmap
        // with a width, height and config gives a mutable bitmap.
        Bitmap bounds = Bitmap.createBitmap(mBoundsBitmap.getWidth(), mBoundsBitmap.getHeight(),
                mBoundsBitmap.getConfig());
        if (!bounds.isMutable()) {
            bounds = bounds.copy(bounds.getConfig(), true);
        }
        
        (new Convert()).correctBounds(mConvertedBitmap, bounds, Color.red(Prefs.getBorderColor(activity)));
        // With no progress the new outline simply replaces the old one and is saved as bounds.dat;
        // otherwise correctBorders merges the new borders into the filled outline so the user's
        // progress is kept.
        if (!canReset(activity)) {
            mBoundsBitmap = bounds;
            saveBounds(getDocFolder(mActivity));
        } else {
            correctBorders(activity, bounds);
        }
    }
    
    
}
