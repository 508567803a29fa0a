/*
 * Zoomable ImageView. Each update recomputes a base matrix that fits the drawable centered in the
 * view, and a separate zoomMatrix carries the user's zoom and pan on top of it. Touches feed a
 * ScaleGestureDetector for pinch and a GestureDetector for taps and drags. Both end in zoomTo, or
 * in a translate followed by updateMatrix, which rebuilds the image matrix. scale mirrors the zoom
 * held in zoomMatrix so double taps can cycle through the zoom levels.
 */
package com.caltanix.sdk.utils.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片控件：图片居中完整显示；双击依次切换到 medium、maximum、原始大小；双指缩放限制在原始大小与
 * maximum 之间，放大后可拖动；单击作为控件的点击事件
 */
public class PhotoView extends ImageView {

    private float mediumScale = 1.75f;
    private float maximumScale = 3f;

    /**
     * Current zoom over the fitted picture, 1 = fitted.
     */
    private float scale = 1f;

    /**
     * Zoom and drag applied on top of the fit-center matrix.
     */
    private final Matrix zoomMatrix = new Matrix();

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        super(context);
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With the defaults 1.75 and 3: from 1 it goes to 1.75, from 1.75 to 3, and from 3
                // back to 1; a pinch to 2 goes to 3 next.
                zoomTo(scale < mediumScale ? mediumScale : scale < maximumScale ? maximumScale : 1f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging is ignored at the fitted size; distanceX and distanceY are old minus
                // new position, hence the negation so the picture follows the finger.
                if (scale > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    updateMatrix();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    /**
     * Zooms about (x, y), kept between 1 and the maximum; back at 1 the picture is centered again.
     */
    private void zoomTo(float target, float x, float y) {
        target = Math.max(1f, Math.min(target, maximumScale));
        // Scaling by the ratio turns the current zoom into the target around the focus point, e.g.
        // going from 1.75 to 3 multiplies by about 1.714.
        zoomMatrix.postScale(target / scale, target / scale, x, y);
        scale = target;
        // Resetting at 1 drops any offset left by zooming about an off-center point.
        if (scale == 1f) {
            zoomMatrix.reset();
        }
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Without a drawable or before layout there is nothing to fit; onLayout calls this again
        // once the size is known.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumes the event, so the later moves of a gesture keep arriving at both
        // detectors.
        return true;
    }
}
