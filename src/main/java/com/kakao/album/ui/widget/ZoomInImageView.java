/*
 * The drawable is drawn through one matrix made of two parts: baseMatrix fits the image inside the
 * view and centers it, and zoomMatrix holds the user's zoom and pan on top of that fit. Pinches
 * and double taps change zoomMatrix through zoomTo or resetZoom, and drags translate it directly.
 * Every change then goes through applyMatrix, which pulls the image back over the view and hands
 * the combined matrix to the ImageView. The scale field follows the zoom held in zoomMatrix and
 * stays between 1 and MAX_SCALE.
 */
package com.kakao.album.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted to the view and lets the user zoom in with a pinch or a
 * double tap (a second double tap zooms out again), and move the zoomed image with a drag.
 */
public class ZoomInImageView extends ImageView {

    public interface OnScaleListener {
        /** The zoom changed; 1 is the fitted image. */
        void onZoomChanged(float scale);

        /** The image is back to its fitted size. */
        void onZoomReset();
    }

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    /**
     * Limits of the zoom relative to the fitted image; zoomTo clamps every requested scale into 1
     * to MAX_SCALE.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * baseMatrix is applied first and zoomMatrix after it (postConcat), so zoom and pan work in
     * view coordinates; drawMatrix and bounds are reused on each update.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF bounds = new RectF();
    /**
     * zoomTo divides by this value to get the step it posts to zoomMatrix, so the two must change
     * together, as they do in zoomTo and resetZoom.
     */
    private float scale = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnScaleListener onScaleListener;
    private OnSingleTapListener onSingleTapListener;

    public ZoomInImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomInImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Only with the MATRIX scale type does the matrix passed to setImageMatrix decide how the
        // image is drawn.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the previous scale event, so it is multiplied
                // by the current scale to get the target; at scale 2 a factor of 1.1 asks for 2.2.
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onSingleTapListener != null) {
                    onSingleTapListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the zoom: any zoom above 1 returns to the fitted image, and
                // the fitted image zooms to DOUBLE_TAP_SCALE around the tapped point.
                if (scale > 1f) {
                    resetZoom();
                } else {
                    zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size applyMatrix would center the image again anyway, so the drag
                // is not handled. The distances are the old position minus the new one, so they
                // are negated to move the image with the finger.
                if (scale <= 1f) {
                    return false;
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.onScaleListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.onSingleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before the fields exist.
        if (zoomMatrix != null) {
            // A new image starts at its fitted size; resetting before the base is recomputed also
            // tells the listener through onZoomReset.
            if (scale > 1f) {
                resetZoom();
            }
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size; before the first layout the size is 0 and the base
        // stays the identity.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        // Example: at scale 3 a request for 5 is clamped to 4, so the step is 4/3. The step is
        // posted around the focus point, so the point under the fingers stays in place.
        newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
        float factor = newScale / scale;
        scale = newScale;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        if (onScaleListener != null) {
            onScaleListener.onZoomChanged(scale);
        }
    }

    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        applyMatrix();
        if (onScaleListener != null) {
            onScaleListener.onZoomReset();
        }
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // With no drawable, no intrinsic size or no view size, the base stays the identity.
        // Otherwise CENTER fits the image whole: a 2000x1000 image in a 1000x1000 view is scaled
        // by 0.5 to 1000x500 and moved down by 250.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the zoomed image over the view: centered on an axis where it is smaller than the view,
     * edge to edge where it is larger.
     */
    private void applyMatrix() {
        // In the first pass the image's current bounds are mapped and the correction is added to
        // zoomMatrix. The matrix is then built again, so the drawn matrix includes that
        // correction.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            zoomMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * The shift along one axis for a view of the given size. Take size 1000: an image from 100 to
     * 600 (shorter than the view) gets (1000-500)/2-100 = 150 and is centered. An image from 100
     * to 2100 gets -100 so its start meets the edge. An image from -300 to 1700 covers the view
     * and gets 0.
     */
    private static float correction(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
