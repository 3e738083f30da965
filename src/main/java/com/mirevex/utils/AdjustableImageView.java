/*
 * Shows an image that is panned and pinch-zoomed by editing its image matrix. Touch events feed a
 * scale detector and a scroll detector; each gesture builds a new matrix from the current one and
 * passes it through validatedSetMatrix, which lets the optional ViewportDriver clamp it before
 * applying it and calling onViewChanged. Loading an image or calling resetViewport instead sets a
 * flag, and the driver's initial fit runs in onDraw once a drawable and a measured size exist.
 * FitInside keeps the whole image visible, FitOutside keeps the view covered.
 */
package com.mirevex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    /**
     * Upper limit for the matrix scale as measured by mapRadius(1), where 1 means one image pixel
     * per view pixel.
     */
    protected float maxScale = 1;

    /**
     * Pending work for the next onDraw: initViewport asks the driver for a fresh fit,
     * validateViewport for a clamp of the current matrix.
     */
    private boolean initViewport = false;
    private boolean validateViewport = false;
    protected ViewportDriver viewportDriver;

    public AdjustableImageView(Context context) {
        super(context);
        init();
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdjustableImageView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        scaleGestureDetector = new ScaleGestureDetector(this.getContext(), scaleListener);
        gestureDetector = new GestureDetector(getContext(), panListener, getHandler(), true);
        setScaleType(ScaleType.MATRIX);
        // Starts from an identity matrix and queues an initial fit for the first draw.
        resetMatrix(0);
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        invalidate();
    }

    public void setViewportDriver(ViewportDriver viewportDriver) {
        this.viewportDriver = viewportDriver;
        resetViewport();
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener l) {
        gestureDetector.setOnDoubleTapListener(l);
    }

    /**
     * Rotates about the matrix origin, then queues a refit; resetViewport must follow
     * setImageMatrix, which clears initViewport.
     */
    public void setRotation(int rotationInDegrees) {
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postRotate(rotationInDegrees);
        setImageMatrix(matrix);
        resetViewport();
    }

    public void resetViewport() {
        initViewport = true;
        invalidate();
    }

    /**
     * Any matrix set from outside replaces a pending refit and is clamped by the driver on the
     * next draw.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        initViewport = false;
        validateViewport = true;
        invalidate();
    }

    /**
     * Rotation pivots on the drawable's centre in intrinsic pixels; the superclass setter is used
     * so only a refit is queued, not a clamp.
     */
    private void resetMatrix(int rotationDegrees) {
        Matrix matrix = new Matrix();
        if (getDrawable() != null) {
            matrix.setRotate(rotationDegrees, getDrawable().getIntrinsicWidth() / 2, getDrawable().getIntrinsicHeight() / 2);
        }
        super.setImageMatrix(matrix);

        resetViewport();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix(0);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix(0);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix(0);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        int rotationDegrees = 0;

        // EXIF rotation makes photos appear upright; 0 is used when no orientation can be read.
        if (uri != null) {
            rotationDegrees = DataUtils.getExifRotation(getContext(), uri);
        }
        resetMatrix(rotationDegrees);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a driver or drawable the flags stay set, so the work waits for a later draw. The
        // fit runs before the clamp, and the result goes through the superclass setter so no
        // further validation is queued.
        if ((initViewport || validateViewport)
                && viewportDriver != null && getDrawable() != null) {
            Matrix matrix = new Matrix(getImageMatrix());
            if (initViewport) {
                viewportDriver.initViewport(this, matrix);
                initViewport = false;
            }
            if (validateViewport) {
                viewportDriver.adjustViewport(this, matrix);
                validateViewport = false;
            }
            super.setImageMatrix(matrix);
        }
        super.onDraw(canvas);
    }

    /*
    Called when matrix changes. Do not use setImageMatrix inside this callback.
     */
    protected void onViewChanged() {}

    /**
     * Clamps at once rather than on the next draw, so each gesture step starts from a clamped
     * matrix.
     */
    private void validatedSetMatrix(Matrix matrix) {
        if (viewportDriver != null) {
            viewportDriver.adjustViewport(this, matrix);
        }
        super.setImageMatrix(matrix);
        onViewChanged();
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Matrix newMatrix = new Matrix(getImageMatrix());
            float scaleFactor = detector.getScaleFactor();

            // Current scale from the matrix. Example: scale 0.5, maxScale 1, gesture factor 3: 1.5
            // exceeds 1, so the factor becomes 2 and the scale lands exactly on 1.
            float scale = newMatrix.mapRadius(1);
            if (scale * scaleFactor > maxScale) {
                scaleFactor = maxScale / scale;
            }
            newMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            validatedSetMatrix(newMatrix);

            return true;
        }
    };

    private final GestureDetector.OnGestureListener panListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Matrix newMatrix = new Matrix(getImageMatrix());
            // The detector reports distance as previous minus current position, so negating it
            // moves the image with the finger.
            newMatrix.postTranslate(-distanceX, -distanceY);
            validatedSetMatrix(newMatrix);
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Shifts the matrix so an image edge lying inside the view moves out to the view edge; per
     * axis only the first matching side is corrected and realBounds is not updated. Example: image
     * left at 20, view left at 0, translate by -20.
     */
    public static void adjustBounds(RectF realBounds, RectF viewBounds, Matrix matrix, boolean xBound, boolean yBound) {
        if (xBound) {
            if (realBounds.left > viewBounds.left) {
                matrix.postTranslate(-(realBounds.left - viewBounds.left), 0);
            } else if (realBounds.right < viewBounds.right) {
                matrix.postTranslate(viewBounds.right - realBounds.right, 0);
            }
        }
        if (yBound) {
            if (realBounds.top > viewBounds.top) {
                matrix.postTranslate(0, -(realBounds.top - viewBounds.top));
            } else if (realBounds.bottom < viewBounds.bottom) {
                matrix.postTranslate(0, viewBounds.bottom - realBounds.bottom);
            }
        }
    }

    /**
     * Both methods edit the given matrix in place; initViewport produces a fresh fit,
     * adjustViewport clamps after a change.
     */
    public static interface ViewportDriver {
        public void initViewport(AdjustableImageView view, Matrix matrix);
        public void adjustViewport(AdjustableImageView view, Matrix matrix);
    }

    /**
     * Keeps the whole image visible, centred and letterboxed when smaller than the view.
     */
    public static class FitInside implements ViewportDriver {
        public void initViewport(AdjustableImageView view, Matrix matrix) {
            RectF view_bounds = new RectF(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            RectF real_bounds = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
            // Mapping through the current matrix makes the fit account for any rotation already
            // applied.
            matrix.mapRect(real_bounds);
            Matrix m = new Matrix();
            m.setRectToRect(real_bounds, view_bounds, Matrix.ScaleToFit.CENTER);
            matrix.postConcat(m);
        }

        public void adjustViewport(AdjustableImageView view, Matrix matrix) {
            RectF view_bounds = new RectF(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            RectF real_bounds = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
            matrix.mapRect(real_bounds);
            // With both sides smaller the image is refitted to the view, which stops zooming out
            // at the fit size; with one side smaller that axis is centred and the other clamped.
            if (real_bounds.width() < view_bounds.width() && real_bounds.height() < view_bounds.height()) {
                Matrix m = new Matrix();
                m.setRectToRect(real_bounds, view_bounds, Matrix.ScaleToFit.CENTER);
                matrix.postConcat(m);
            } else if (real_bounds.width() < view_bounds.width()) {
                matrix.postTranslate(view_bounds.centerX() - real_bounds.centerX(), 0);
                adjustBounds(real_bounds, view_bounds, matrix, false, true);
            } else if (real_bounds.height() < view_bounds.height()) {
                matrix.postTranslate(0, view_bounds.centerY() - real_bounds.centerY());
                adjustBounds(real_bounds, view_bounds, matrix, true, false);
            } else {
                adjustBounds(real_bounds, view_bounds, matrix, true, true);
            }
        }
    }

    /**
     * Keeps the view, or the constraints rectangle, fully covered by the image and crops the
     * overflow; initial optionally names a drawable-space rectangle to centre and fill on first
     * display.
     */
    public static class FitOutside implements ViewportDriver {
        private final RectF initial;
        private final RectF constraints;

        public FitOutside() {
            this(null, null);
        }

        public FitOutside(RectF initial, RectF constraints) {
            this.initial = initial;
            this.constraints = constraints;
        }

        public void initViewport(AdjustableImageView view, Matrix matrix) {
            RectF view_bounds = new RectF(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            RectF drawableBounds = initial != null ? new RectF(initial) :
                new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
            RectF real_bounds = new RectF(drawableBounds);
            matrix.mapRect(real_bounds);
            float originalRatio = real_bounds.width()/real_bounds.height();
            float viewRatio = view_bounds.width()/view_bounds.height();
            float scale;
            // A relatively taller source is scaled by width. Example: a 100x200 source (ratio 0.5)
            // in a 300x300 view scales by 3 to 300x600, cropping the height.
            if (originalRatio < viewRatio) {
                scale = view_bounds.width()/real_bounds.width();
            } else {
                scale = view_bounds.height()/real_bounds.height();
            }
            // Centring first and then scaling about the view centre keeps both centres aligned.
            matrix.postTranslate(view_bounds.centerX()-real_bounds.centerX(), view_bounds.centerY()-real_bounds.centerY());
            matrix.postScale(scale, scale, view_bounds.centerX(), view_bounds.centerY());
            // Bounds are remapped after the transform so their edges can be clamped against the
            // view.
            real_bounds.set(drawableBounds);
            matrix.mapRect(real_bounds);
            adjustBounds(real_bounds, view_bounds, matrix, true, true);
        }

        public void adjustViewport(AdjustableImageView view, Matrix matrix) {
            RectF drawableBounds = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
            RectF real_bounds = new RectF();
            // The two-rectangle mapRect leaves drawableBounds unchanged so it can be remapped
            // after each scale.
            matrix.mapRect(real_bounds, drawableBounds);
            RectF view_bounds = constraints != null ? constraints
                : new RectF(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // Scales up about the origin until each side covers the target; adjustBounds then
            // moves the image back over it. Example: 150 wide against 300 gives scale 2.
            if (real_bounds.width() < view_bounds.width()) {
                float scale = view_bounds.width()/real_bounds.width();
                matrix.postScale(scale, scale);
                matrix.mapRect(real_bounds, drawableBounds);
            }
            if (real_bounds.height() < view_bounds.height()) {
                float scale = view_bounds.height()/real_bounds.height();
                matrix.postScale(scale, scale);
                matrix.mapRect(real_bounds, drawableBounds);
            }
            adjustBounds(real_bounds, view_bounds, matrix, true, true);
        }
    }
}
