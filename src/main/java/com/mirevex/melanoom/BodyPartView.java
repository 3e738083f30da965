package com.mirevex.melanoom;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mirevex.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View that shows body part with spots picture, also it handles editing of spots.
 */
public class BodyPartView extends ImageView {
    /**
     * Listener that gets called when user taps on certain spot or background.
     */
    public static interface Listener {
        /**
         * Called when moving of the spot is finished.
         * @param spotId id of the spot that was moved.
         * @param x new x position of the spot.
         * @param y new y position of the spot.
         */
        public void onSpotMoveFinished(BodyPartView owner, long spotId, float x, float y);

        /**
         * Called when selection of the spot changes.
         * @param spotId either id of the spot that was selected or -1 if selection was cleared.
         * @param name is a name of the selected spot or null if selection was cleared.
         */
        public void onSpotSelected(BodyPartView owner, long spotId, String name);

        /**
         * Called when user taps on either spot or background inside the body part.
         * @param x is an x coordinate of the location in (0..1) relative the body part size.
         * @param y is an y coordinate of the location in (0..1) relative the body part size.
         */
        public void onContentClicked(BodyPartView owner, float x, float y);
    }

    /**
     * Describes single spot in the picture.
     */
    public static class Spot {
        /**
         * x and y use the same units as viewport; spotDrawMatrix maps them onto the view's content
         * area.
         */
        public long id;
        public String name;
        public float x;
        public float y;

        public Spot(long id, float x, float y, String name) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.name = name;
        }
    }

    /**
     * Default delay between animation frames in milliseconds.
     * @see #SELECTION_ANIMATION_STEP
     */
    private static final int SELECTION_ANIMATION_DELAY = 10;
    /**
     * Amount of change in animation alpha for each lime {@link #animateSelection} is run.
     * @see #SELECTION_ANIMATION_DELAY
     */
    private static final int SELECTION_ANIMATION_STEP = 16;
    /**
     * This is minimum alpha for the selection image, less than this value and it becomes too dim.
     */
    private static final int MIN_SELECTION_ALPHA = 64;
    // region inside the image occupied with the body part
    private RectF viewport = new RectF(0, 0, 1, 1);
    // this describes transformation from the body part image coordinates to screen coordinates. Body
    // part image can be resized and possibly cut.
    private Matrix spotDrawMatrix = new Matrix();
    // the matrix given to setImageMatrix; getImageMatrix() gives identity during the first layout.
    private Matrix imageMatrix = new Matrix();
    // drawables are not fixed size, we must know their size before drawing to properly position them.
    private Drawable readonlySpot;
    private Drawable editableSpot;
    private Drawable selection;
    private TextPaint captionPaint;
    private Listener listener;
    private GestureDetector gestureDetector;
    private List<Spot> spots = new ArrayList<Spot>();
    private long selectedSpotId = -1;
    /**
     * -1 means no move is in progress. While a spot is moving, movedSpotX/Y hold its dragged
     * position, and the spot's own x/y stay unchanged until stopMoving.
     */
    private long movedSpotId = -1;
    private float movedSpotX;
    private float movedSpotY;
    private boolean editable = false;


    /**
     * Starts at -1, so the pulsing first fades down from full alpha.
     */
    private int selectionAnimDirection = -1;
    private int selectionAlpha = 0xFF;

    /**
     * This is list of columns that we want to receive when loading body part information.
     */
    private final String[] BODY_PART_PROJECTION = {
            "left",
            "top",
            "right",
            "bottom"
    };

    public BodyPartView(Context context) {
        super(context);
        init();
    }

    public BodyPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BodyPartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Overrides {@link ImageView#setImageURI(android.net.Uri)} in order to handle out of memory
     * problems when loading big images.
     */
    @Override
    public void setImageURI(Uri uri) {
        // The factor grows by one after each failure. A factor of 2 loads about a quarter of the
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        Bitmap bitmap = null;

        // we'll use sub-sampling for making image smaller (and use less memory) in case of OOM
        while (bitmap == null) {
            try {
                // loading full sized bitmap
                bitmap = DataUtils.loadBitmap(getContext(), uri, options);
            } catch (OutOfMemoryError e) {
                // if can't load we increase sub-sampling and reload
                options.inSampleSize++;
            }
        }

        // here image is loading, hopefully successfully
        super.setImageBitmap(bitmap);

        // smoothing the bitmap when it gets scaled
        if (getDrawable() instanceof BitmapDrawable) {
            getDrawable().setFilterBitmap(true);
            ((BitmapDrawable) getDrawable()).setAntiAlias(true);
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    public RectF getBodyRect() {
        return viewport;
    }

    private void init() {
        readonlySpot = getResources().getDrawable(R.drawable.spot_read_only);
        editableSpot = getResources().getDrawable(R.drawable.spot_editable);
        selection = getResources().getDrawable(R.drawable.spot_selection);

        setDrawableBounds(readonlySpot);
        setDrawableBounds(editableSpot);
        setDrawableBounds(selection);

        captionPaint = new TextPaint();
        captionPaint.setColor(getResources().getColor(R.color.dark_text));
        captionPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.spot_caption_text_size));
        captionPaint.setTypeface(Typeface.DEFAULT_BOLD);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setAntiAlias(true);

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Centres the drawable on the origin so that drawing after canvas.translate puts it over the
     * spot point. The halves use integer division, so a 25x30 drawable gets bounds
     * (-12,-15,12,15), which is 24 pixels wide.
     */
    private static void setDrawableBounds(Drawable d) {
        // setting bounds so that 0,0 will be center of the drawable
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() / 2, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
    }

    /**
     * Searches for the spot with specified id.
     * @return found spot or null.
     */
    private Spot findSpot(long id) {
        for (Spot spot : spots) {
            if (spot.id == id) {
                return spot;
            }
        }
        return null;
    }

    public void swapSpots(List<Spot> spots) {
        // The list is kept by reference, and stopMoving writes the final position into the Spot
        // object inside it.
        this.spots = spots;
        // if we're moving something we should not show those old spots, need to hide it.
        if (movedSpotId != -1) {
            // Running moveSpot again reloads movedSpotX/Y from the matching spot in the new list,
            // so the dragged position taken from the old list is dropped.
            moveSpot(movedSpotId);
        }
        invalidate();
    }

    /**
     * Prepares spot for moving.
     * @param spotId of the spot to move.
     */
    public void moveSpot(long spotId) {
        // Switching to another spot commits the current move first, and that reports
        // onSpotMoveFinished.
        if (isMoving() && movedSpotId != spotId) {
            stopMoving();
        }
        // Selection happens before movedSpotId is set, because selecting may call clearSelection
        // and then stopMoving, which would reset the id.
        selectSpot(spotId);

        movedSpotId = spotId;

        Spot spot = findSpot(spotId);
        // An unknown id leaves movedSpotX/Y unchanged and starts no pulsing. A pulsing already
        // running is restarted rather than joined by a second one.
        if (spot != null) {
            movedSpotX = spot.x;
            movedSpotY = spot.y;
            removeCallbacks(animateSelection);
            postDelayed(animateSelection, SELECTION_ANIMATION_DELAY);
        }
    }

    public void setBodyPart(Uri bodyPartUri) {
        // The image is set first because refreshMatrix reads the drawable's intrinsic size.
        setImageURI(bodyPartUri);

        // We must determine region inside the image occupied with the body part.
        Cursor cur = getContext().getContentResolver().query(bodyPartUri, BODY_PART_PROJECTION, null, null, null);
        if (cur.moveToFirst()) {
            // Columns arrive in BODY_PART_PROJECTION order: left, top, right, bottom. With no row,
            // the previous viewport stays.
            viewport = new RectF(cur.getFloat(0), cur.getFloat(1), cur.getFloat(2), cur.getFloat(3));

            refreshMatrix();

            invalidate();
        }
        cur.close();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isMoving() {
        return movedSpotId != -1;
    }

    public void stopMoving() {
        // The id is cleared before the listener runs, so isMoving() is already false inside
        // onSpotMoveFinished. When nothing is moving, no spot is found unless one has id -1, and
        // only a redraw happens.
        Spot movedSpot = findSpot(movedSpotId);
        movedSpotId = -1;

        if (movedSpot != null) {
            movedSpot.x = movedSpotX;
            movedSpot.y = movedSpotY;

            if (listener != null) {
                listener.onSpotMoveFinished(this, movedSpot.id, movedSpot.x, movedSpot.y);
            }

        }

        invalidate();
    }

    private void changeSelection(long newSelection) {
        // The name is always null here, since this is only called to clear the selection.
        selectedSpotId = newSelection;
        if (listener != null) {
            listener.onSpotSelected(this, newSelection, null);
        }
    }

    public void clearSelection() {
        // Any pending move is committed before the selection goes away.
        stopMoving();

        changeSelection(-1);

        invalidate();
    }

    /**
     * Manual handling of events instead of using OnClickListener in order to obtain touched
     * coordinates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true for every event, including the down event, keeps the rest of the gesture
        // coming to this view so scrolls and taps are detected.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // An image must already be set, because getDrawable() is dereferenced here and in
        // refreshMatrix.
        RectF imageRect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // Padding is left out of the target rectangle. draw() and the hit tests add it back by
        // translation.
        RectF myRect = new RectF(0, 0, w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());

        Matrix matrix = imageMatrix;
        // this matrix now will fit image inside our rectangle, preserving aspect ratio.
        matrix.setRectToRect(imageRect, myRect, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        // spotDrawMatrix includes the image matrix, so it must be rebuilt after setImageMatrix.
        refreshMatrix();
    }

    /**
     * Leaves the canvas translated to the spot centre. Callers that draw more spots afterwards
     * wrap this call in save/restore.
     */
    private void drawSpot(Canvas canvas, Spot spot, Drawable spotDrawable) {
        float spotPoint[];

        // The moved spot is drawn at its dragged position, not its stored one.
        if (spot.id == movedSpotId) {
            spotPoint = new float[] {movedSpotX, movedSpotY};
        } else {
            spotPoint = new float[] {spot.x, spot.y};
        }

        spotDrawMatrix.mapPoints(spotPoint);

        // moving reference system to the place where spot is located
        canvas.translate(spotPoint[0], spotPoint[1]);

        // drawing spot in the new coordinates system
        spotDrawable.draw(canvas);

        if (spot.id == selectedSpotId) {
            selection.setAlpha(selectionAlpha);

            // drawing spot selection
            selection.draw(canvas);
        }
    }

    /**
     * Renders the picture and current spots.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Drawable spotDrawable;
        if (editable) {
            spotDrawable = editableSpot;
        } else {
            spotDrawable = readonlySpot;
        }

        // moving reference system to the start point of spotDrawMatrix
        canvas.translate(getPaddingLeft(), getPaddingTop());

        Spot selectedMole = null;

        // The selected spot is skipped here and painted last, so it and its caption sit above all
        // the others.
        for (Spot spot : spots) {
            if (spot.id != selectedSpotId) {
                // saving current orientation
                canvas.save();

                drawSpot(canvas, spot, spotDrawable);

                // restoring previously saved orientation, so that following spots will be rendered with no shift
                canvas.restore();
            } else {
                selectedMole = spot;
            }

        }

        if (selectedMole != null) {
            // The selected spot always uses the editable marker. There is no save/restore here, so
            // the caption below is placed relative to the spot centre.
            drawSpot(canvas, selectedMole, editableSpot);

            CharSequence caption = TextUtils.ellipsize(selectedMole.name, captionPaint, getWidth(), TextUtils.TruncateAt.END);

            // The text is centre-aligned at x=0, which puts it under the spot. The baseline sits
            // 2.5 text sizes below the spot centre, e.g. 50 px for a 20 px font.
            canvas.drawText(caption, 0, caption.length(), 0, captionPaint.getTextSize() * 2.5f, captionPaint);
        }
    }

    private void refreshMatrix() {
        RectF imageRect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());

        spotDrawMatrix = new Matrix();
        // FILL maps each axis independently. With viewport (0.1, 0, 0.9, 1) on an 800 px wide
        // image, x=0.1 goes to 0 and x=0.9 goes to 800. The image matrix then takes image pixels
        // to content-area pixels.
        spotDrawMatrix.setRectToRect(viewport, imageRect, Matrix.ScaleToFit.FILL);
        spotDrawMatrix.postConcat(imageMatrix);
    }

    public void selectSpot(long spotId) {
        // An unknown id clears the selection, which also stops any move.
        Spot spot = findSpot(spotId);
        if (spot != null) {
            selectSpot(spot);
        } else {
            clearSelection();
        }
    }

    private void selectSpot(Spot spot) {
        // Re-selecting the current spot does nothing and makes no listener call.
        if (spot.id != selectedSpotId) {
            // hiding selection of previous spot
            if (selectedSpotId != -1) {
                // This emits onSpotSelected(-1, null) and commits any move before the new
                // selection is reported.
                clearSelection();
            }

            selectedSpotId = spot.id;

            if (listener != null) {
                listener.onSpotSelected(this, selectedSpotId, spot.name);
            }

            invalidate();
        }
    }

    /**
     * Calculates whether point with provided location in current displaying coordinates hits one of
     * spots.
     * @return found spot or null.
     */
    private Spot findSpot(float x, float y) {
        // Hit testing always uses the editable marker's size, also in read-only mode. It also uses
        // the stored spot position, not a dragged one.
        RectF spotMarkBounds = new RectF(editableSpot.getBounds());
        // offsetting to the current rendering offset
        spotMarkBounds.offset(getPaddingLeft(), getPaddingTop());

        // The first match in list order wins, while draw() paints later spots on top of earlier
        // ones.
        for (Spot spot : spots) {
            float[] moleCoords = new float[] {spot.x, spot.y};
            spotDrawMatrix.mapPoints(moleCoords);
            // The rectangle is shifted onto each spot and shifted back after a miss, so one RectF
            // serves the whole loop.
            spotMarkBounds.offset(moleCoords[0], moleCoords[1]);

            if (spotMarkBounds.contains(x, y)) {
                return spot;
            }

            spotMarkBounds.offset(-moleCoords[0], -moleCoords[1]);
        }

        return null;
    }

    private boolean isInMovedSpot(float x, float y) {
        RectF spotMarkBounds = new RectF(editableSpot.getBounds());
        // offsetting to the current rendering offset
        spotMarkBounds.offset(getPaddingLeft(), getPaddingTop());

        // Uses the dragged position, so the marker can be grabbed where it is currently shown.
        float[] coords = new float[] {movedSpotX, movedSpotY};
        spotDrawMatrix.mapPoints(coords);
        spotMarkBounds.offset(coords[0], coords[1]);

        return spotMarkBounds.contains(x, y);
    }

    /**
     * Transforms coordinates of the click into relative position on the body scheme image. Returned
     * value is in relative coordinates, i.e. in [0..1].
     */
    private float[] screenToBody(float x, float y) {
        float[] coords = new float[] {x, y};
        Matrix clickCoordMatrix = new Matrix();

        // If the matrix cannot be inverted, e.g. with a zero-sized viewport, invert() returns
        // false and keeps the identity matrix, so the coordinates come back unchanged.
        spotDrawMatrix.invert(clickCoordMatrix);

        clickCoordMatrix.mapPoints(coords);

        return coords;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private float dragStartX = -1;
        private float dragStartY = -1;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Without a listener, taps are ignored entirely, including selection changes in edit
            // mode.
            if (listener != null) {
                // handling clicks only when listener is present; spotDrawMatrix starts inside the
                // padding
                float[] relativeCoords = screenToBody(e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
                // checking press inside of body scheme bounds.
                if (relativeCoords[0] >= 0 && relativeCoords[0] <= 1 &&
                        relativeCoords[1] >= 0 && relativeCoords[1] <= 1) {
                    // Taps outside 0..1 are not reported here but can still change the selection
                    // below.
                    listener.onContentClicked(BodyPartView.this, relativeCoords[0], relativeCoords[1]);
                }

                // in case of editable mode we should pass all touches into this code
                if (editable) {
                    // Tapping any spot selects it, even during a move. Switching away from the
                    // moved spot commits the move through clearSelection.
                    Spot spot = findSpot(e.getX(), e.getY());
                    if (spot != null) {
                        selectSpot(spot);
                    } else if (isMoving()) {
                        stopMoving();
                    } else {
                        clearSelection();
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isMoving()) {
                // starting drag from anywhere but inside editable spot is forbidden
                if (e1.getX() != dragStartX || e1.getY() != dragStartY) {
                    // checking is first event is inside spot, if not - discard event
                    if (!isInMovedSpot(e1.getX(), e1.getY())) {
                        return false;
                    }
                    // The down position of the current gesture is remembered so the hit test runs
                    // only once per drag, because every onScroll of one gesture carries the same
                    // e1.
                    dragStartX = e1.getX();
                    dragStartY = e1.getY();
                }

                // Clamping is to the padded content area, not to viewport. Where the image is
                // letterboxed, the spot can still land outside 0..1.
                float x = e2.getX();
                float y = e2.getY();

                // making sure that marker is inside the viewport
                x = constrain(x, getPaddingLeft(), getWidth() - getPaddingRight());
                y = constrain(y, getPaddingTop(), getHeight() - getPaddingBottom());

                // converting from screen coordinates to body coordinates
                float[] relativeCoords = screenToBody(x - getPaddingLeft(), y - getPaddingTop());

                // Only the temporary position changes. The Spot keeps its stored coordinates until
                // stopMoving.
                movedSpotX = relativeCoords[0];
                movedSpotY = relativeCoords[1];
                // calling onDraw()
                invalidate();
                return true;
            }
            return false;
        }
    };

    /**
     * Assumes min <= max. Otherwise every value comes back as either min or max.
     */
    private static float constrain(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * Animation that changes alpha of selection image back and forth while a spot is being moved.
     * This is done by regularly adding and checking {@link #selectionAnimDirection} and
     * {@link #selectionAlpha} on each loop in {@link #animateSelection}.
     */
    private final Runnable animateSelection = new Runnable() {
        @Override
        public void run() {
            if (isMoving()) {
                // Alpha bounces between 64 and 255 in steps of 16: 255, 239 down to 79, then one
                // run that only flips direction, back up to 255, and another flip. That is 24
                // runs, about 240 ms per cycle at the 10 ms delay.
                int alpha = selectionAlpha + selectionAnimDirection * SELECTION_ANIMATION_STEP;

                if (alpha > 0xFF || alpha < MIN_SELECTION_ALPHA) {
                    selectionAnimDirection *= -1;
                } else {
                    selectionAlpha = alpha;
                }

                // we continue animating only while we're moving spot
                postDelayed(this, SELECTION_ANIMATION_DELAY);
            } else {
                // Once moving stops, the loop is not posted again and the selection returns to
                // full opacity.
                selectionAlpha = 0xFF;
            }

            invalidate();
        }
    };
}
