package com.calroren.paintbynumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest {

    @Test
    public void launcherStartsPatternActivity() {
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
        assertEquals(0xFFFFFFFF, bounds.getPixel(25, 45));
        File folder = new File(activity.getFilesDir(), doc.mDocFolder);
        for (String name : new String[] {"initial.dat", "converted.dat", "bounds.dat", "progress.dat",
                "palette.dat", "palette_per.dat", "frags.dat", "thumb.dat"}) {
            assertTrue(name, new File(folder, name).exists());
        }
        assertNotNull(doc.mColorNames[0]);
    }
}
