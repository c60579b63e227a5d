/*
 * Drives a TouchImageView with real touch events and checks which bitmap pixel a tap reaches after
 * fitting, zooming, swapping the bitmap and dragging, and how the draw listener's canvas is
 * mapped. setUp fits a 200x100 bitmap into a 400x400 view. assertTap sends a down/up pair, then
 * advances the main looper so the tap reaches the listener before mTap is compared.
 */
package com.calroren.paintbynumber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    private TouchImageView mView;
    /**
     * Last tap reported by the listener, in bitmap pixels; if no tap arrives, the previous value
     * or the initial zeros stay and are compared.
     */
    private final int[] mTap = new int[2];

    @Before
    public void setUp() {
        // A 400x400 view showing a 200x100 bitmap: fit scale 2, image at y 100..300.
        mView = new TouchImageView(RuntimeEnvironment.getApplication());
        int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        mView.measure(spec, spec);
        mView.layout(0, 0, 400, 400);
        mView.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        mView.setOnImageTapListener((x, y) -> { mTap[0] = x; mTap[1] = y; });
    }

    private void assertTap(float x, float y, int bx, int by) {
        long t = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // The tap is confirmed once the double-tap timeout has passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(new int[] {bx, by}, mTap);
    }

    @Test
    public void tapMapsToBitmapPixels() {
        // The view centre maps through the fit scale of 2: (200 - 0) / 2 = 100 and (200 - 100) / 2
        // = 50.
        assertTap(200, 200, 100, 50);
        // Above the image: passed on outside the bitmap.
        assertTap(200, 50, 100, -25);
    }

    @Test
    public void zoomToMaxKeepsCentreAndSameSizeKeepsZoom() {
        mView.animToZoom(6);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The centre still maps to (100, 50). Moving 60 view pixels right moves 5 bitmap pixels,
        // so the scale is 12 = 2 x 6.
        assertTap(200, 200, 100, 50);
        assertTap(260, 200, 105, 50);
        // Same size keeps the zoom; another size fits again (100x100 at scale 4).
        mView.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        assertTap(260, 200, 105, 50);
        mView.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // A 100x100 bitmap at scale 4 fills the view from (0, 0), so 260 / 4 = 65 and 200 / 4 =
        // 50.
        assertTap(260, 200, 65, 50);
    }

    @Test
    public void dragStopsAtImageEdges() {
        // Zoom 2: scale 4, the image is 800x400 at (-200, 0); a drag of 390 down-right is held.
        mView.animToZoom(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        long t = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 1; i <= 10; i++) {
            mView.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, i * 39, i * 39, 0));
        }
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 390, 390, 0));
        // The drag would move the image to (190, 390) but is held with its top-left corner at (0,
        // 0). So view (10, 10) is bitmap 10 / 4 = 2.5, which is reported as 2.
        assertTap(10, 10, 2, 2);
    }

    @Test
    public void drawListenerDrawsInBitmapPixels() {
        float[] p = new float[2];
        mView.setOnDrawImageViewListener((canvas, context) -> canvas.getMatrix().mapPoints(p));
        mView.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // With setUp's fit, the bitmap origin sits at view (0, 100). The canvas matrix handed to
        // the listener therefore maps bitmap point (0, 0) there.
        assertArrayEquals(new float[] {0, 100}, p, 0.01f);
    }
}
