package com.calroren.paintbynumber;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView with pinch zoom (1x to 6x of the fit), drag and tap in bitmap pixels. Zoom 1 fits
 * the whole bitmap centred in the view.
 */
public class TouchImageView extends ImageView {

    public interface OnDrawImageViewListener {
        void onDraw(Canvas canvas, Context context);
    }

    public interface OnImageTapListener {
        void onImageTap(int x, int y);
    }

    static final float MAX_ZOOM = 6.0f;

    // Maps bitmap pixels to the view's content area (inside the padding).
    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1.0f;
    private int mBmpW = 0;
    private int mBmpH = 0;
    private OnDrawImageViewListener mDrawListener;
    private OnImageTapListener mTapListener;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        zoomBy(d.getScaleFactor(), d.getFocusX() - getPaddingLeft(),
                                d.getFocusY() - getPaddingTop());
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapListener == null) {
                    return false;
                }
                // View point -> content area -> bitmap pixel. Points outside the bitmap are passed
                // on unchanged; the listener rejects them.
                float[] p = {e.getX() - getPaddingLeft(), e.getY() - getPaddingTop()};
                Matrix inverse = new Matrix();
                mMatrix.invert(inverse);
                inverse.mapPoints(p);
                mTapListener.onImageTap((int) Math.floor(p[0]), (int) Math.floor(p[1]));
                return true;
            }
        });
    }

    public void setOnDrawImageViewListener(OnDrawImageViewListener listener) {
        mDrawListener = listener;
    }

    public void setOnImageTapListener(OnImageTapListener listener) {
        mTapListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The drawable is sized in bitmap pixels whatever the densities, so the matrix maps pixels.
        BitmapDrawable d = new BitmapDrawable(getResources(), bm);
        d.setTargetDensity(bm.getDensity());
        setImageDrawable(d);
        // A bitmap of the same size keeps the zoom (switching views); another size is fitted.
        if (bm.getWidth() != mBmpW || bm.getHeight() != mBmpH) {
            mBmpW = bm.getWidth();
            mBmpH = bm.getHeight();
            fit();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private int contentW() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }
    private int contentH() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void fit() {
        if (mBmpW == 0 || contentW() <= 0 || contentH() <= 0) {
            return;
        }
        float s = Math.min((float) contentW() / mBmpW, (float) contentH() / mBmpH);
        mZoom = 1.0f;
        mMatrix.setScale(s, s);
        applyMatrix();
    }

    /** Scales by factor around (fx, fy) in content coordinates, keeping the zoom in 1..6. */
    private void zoomBy(float factor, float fx, float fy) {
        if (mBmpW == 0) {
            return;
        }
        float zoom = Math.max(1.0f, Math.min(MAX_ZOOM, mZoom * factor));
        float f = zoom / mZoom;
        mZoom = zoom;
        mMatrix.postScale(f, f, fx, fy);
        applyMatrix();
    }

    public void animToZoom(float zoom) {
        float target = Math.max(1.0f, Math.min(MAX_ZOOM, zoom));
        ValueAnimator anim = ValueAnimator.ofFloat(mZoom, target);
        anim.setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                zoomBy((Float) a.getAnimatedValue() / mZoom, contentW() / 2f, contentH() / 2f);
            }
        });
        anim.start();
    }

    /** Keeps the image inside bounds (a smaller side is centred) and hands the matrix on. */
    private void applyMatrix() {
        RectF r = new RectF(0, 0, mBmpW, mBmpH);
        mMatrix.mapRect(r);
        mMatrix.postTranslate(shift(r.left, r.right, contentW()), shift(r.top, r.bottom, contentH()));
        setImageMatrix(mMatrix);
    }

    /** The shift that keeps [lo, hi] centred in [0, size] if smaller, or covering it if larger. */
    private static float shift(float lo, float hi, int size) {
        if (hi - lo <= size) {
            return (size - (hi - lo)) / 2 - lo;
        }
        if (lo > 0) {
            return -lo;
        }
        return hi < size ? size - hi : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The listener draws in bitmap pixels: the same transform ImageView uses for the image.
        if (mDrawListener != null) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.concat(mMatrix);
            mDrawListener.onDraw(canvas, getContext());
            canvas.restoreToCount(saved);
        }
    }
}
