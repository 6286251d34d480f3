/*
 * Shows a drawable through an image matrix that starts as a centred fit, and lets gestures change
 * that matrix. Pinches and double taps go to zoomBy, and drags add a translation. Every change
 * except a fit passes through applyMatrix, which pulls the image back into the view. The matrix
 * and zoom fields are shared by all of these paths. fitImage resets both whenever the drawable or
 * the view size changes, so zoom is always measured relative to the fitted image.
 */
package com.obtenex.media.imageviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image and lets it be zoomed (pinch, double tap) and panned. A single
 * tap is passed on as a click.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Upper bound on zoom, relative to the fitted image (1 = fit).
     */
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Current zoom relative to the fit; stays within 1 to MAX_ZOOM because zoomBy clamps it and
     * fitImage resets it to 1.
     */
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles the zoom. From a zoom of 1, the factor 2 gives a target of 2. From a
                // zoom of 3, the factor 1/3 gives a target of 1, which refits the image.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At the fitted size the scroll is not consumed, so a drag only pans a zoomed
                // image.
                if (zoom <= 1f) return false;
                matrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // a zoomed image keeps the swipe, so the pager doesn't turn the page
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // Claims every event so the gesture detectors keep receiving the rest of each gesture.
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        if (matrix == null) return; // called by the super constructor
        zoom = 1f;
        matrix.reset();
        // Before layout the width is 0, and some drawables report no intrinsic size. Either way
        // the matrix stays identity until onSizeChanged or a new drawable refits it.
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float x, float y) {
        // Clamps the result. For example, at zoom 3 a pinch factor of 2 gives 6, which is limited
        // to 4.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        if (target == 1f) {
            fitImage();
            return;
        }
        // The matrix already holds the current zoom, so it scales by the ratio. Going from 2 to 3
        // scales by 1.5 around the gesture's focus point.
        matrix.postScale(target / zoom, target / zoom, x, y);
        zoom = target;
        applyMatrix();
    }

    /** Keeps the zoomed image over the whole view where it is larger than the view. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            // A mapped image narrower than the view is centred. A wider one has only its gaps
            // closed: in a 1000 px view, an image spanning 100 to 2100 moves by -100 so its left
            // edge meets the view's edge.
            float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX()
                    : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
            float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY()
                    : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
