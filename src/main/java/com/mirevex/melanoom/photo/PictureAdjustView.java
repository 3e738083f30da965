package com.mirevex.melanoom.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.mirevex.melanoom.R;
import com.mirevex.utils.AdjustableImageView;

/**
 * Draws a crop frame inset by picture_crop_region_margin. The picture starts covering the view
 * and can be zoomed out only until it just covers the frame; panning stops at the frame's edges.
 */
public class PictureAdjustView extends AdjustableImageView {
    /** Kept by the FitOutside driver as its constraints, so it follows size changes. */
    private final RectF frame = new RectF();
    private final Paint framePaint = new Paint();

    public PictureAdjustView(Context context) {
        super(context);
        init();
    }

    public PictureAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(getResources().getDimension(R.dimen.picure_crop_stroke_width));
        setViewportDriver(new FitOutside(null, frame));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float margin = getResources().getDimension(R.dimen.picture_crop_region_margin);
        frame.set(margin, margin, w - margin, h - margin);
        resetViewport();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * The frame in picture (bitmap) coordinates, before the EXIF rotation.
     */
    public RectF getCropRect() {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF cropRect = new RectF(frame);
        inverse.mapRect(cropRect);
        return cropRect;
    }
}
