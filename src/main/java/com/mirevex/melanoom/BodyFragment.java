/*
 * Shows a person's spots on a front and a rear BodyPartView held in a ViewFlipper, with a button
 * that flips between the two sides. When bodyPart is -1 it works in whole-body mode: it loads two
 * mask bitmaps, and a tap on a non-transparent mask pixel opens BodyPartActivity for the body part
 * stored in that pixel's red channel. Otherwise both views show that single part and are editable.
 * A CursorLoader feeds the person's spots, split by side, into the two views, and finished moves
 * are written back through the content resolver before the host Listener hears of them. The
 * arguments are read in onCreate before onCreateView uses bodyPart, and the loaders start in
 * onActivityCreated, after the views they fill exist.
 */
package com.mirevex.melanoom;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mirevex.melanoom.BodyPartView.Spot;
import com.mirevex.melanoom.data.BodyProvider;
import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class BodyFragment extends Fragment
        implements LoaderCallbacks<Cursor> {
    /**
     * Callbacks to the host: onSpotSelected is forwarded from either view, onMoveStarted is fired
     * by moveSpot, and onMoveFinished fires only after the new position has been stored.
     */
    public interface Listener {
        void onSpotSelected(long spotId, String name);
        void onMoveStarted(long spotId);
        void onMoveFinished(long spotId);
    }

    /**
     * The column order matters, because onLoadFinished reads these columns by index 0 to 4, so
     * reordering them means changing those indices too.
     */
    private static String[] SPOT_PROJECTION = {
            "_id",
            "rear_side",
            "x",
            "y",
            "name"
    };

    /**
     * Loader ids: the spots loader uses this fragment's callbacks, and the two mask ids go to
     * bitmapLoaderCallbacks, which switches on them.
     */
    private static final int LOADER_SPOTS = 0;
    private static final int LOADER_FRONT_MASK = 1;
    private static final int LOADER_REAR_MASK = 2;

    /**
     * Both come from the arguments; a bodyPart of -1 selects whole-body mode throughout the class.
     */
    private long personId = -1;
    private int bodyPart = -1;
    /**
     * Chooses the flipper child (0 front, 1 rear) and the view returned by getCurrentBodyView, so
     * it must stay in step with the flipper's displayed child.
     */
    private boolean rearSide = false;

    private ViewFlipper flipper;
    private BodyPartView frontView;
    private BodyPartView rearView;
    private Listener listener;

    /**
     * These stay null until the bitmap loaders deliver them, and while they are null, taps on the
     * content are ignored.
     */
    private Bitmap frontBodyMask;
    private Bitmap rearBodyMask;

    public static BodyFragment newInstance(long personId, String name) {
        // Whole-body mode: no body part, starting on the front side.
        return newInstance(personId, name,-1, false);
    }

    public static BodyFragment newInstance(
            long personId,
            String name,
            int bodyPart,
            boolean rearSide) {
        Bundle args = new Bundle();
        args.putLong("personId", personId);
        args.putString("personName", name);
        args.putInt("bodyPart", bodyPart);
        args.putBoolean("rearSide", rearSide);

        BodyFragment f = new BodyFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bodyPart = getArguments().getInt("bodyPart");
        personId = getArguments().getLong("personId");
        // Saved state wins over the arguments, so the side the user flipped to survives
        // recreation.
        rearSide = savedInstanceState != null
                ? savedInstanceState.getBoolean("rearSide")
                : getArguments().getBoolean("rearSide");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("rearSide", rearSide);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(LOADER_SPOTS, null, this);

        // Masks are only needed for hit-testing taps in whole-body mode.
        if (bodyPart == -1) {
            getLoaderManager().initLoader(LOADER_FRONT_MASK, null, bitmapLoaderCallbacks);
            getLoaderManager().initLoader(LOADER_REAR_MASK, null, bitmapLoaderCallbacks);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.body_fragment, null);
        flipper = (ViewFlipper) view.findViewById(R.id.flipper);
        frontView = (BodyPartView) view.findViewById(R.id.front);
        rearView = (BodyPartView) view.findViewById(R.id.rear);

        frontView.setListener(bodyPartListener);
        rearView.setListener(bodyPartListener);

        // Whole-body mode shows fixed images; a single part gets its own image, padding and
        // editing.
        if (bodyPart == -1) {
            frontView.setImageURI(BodyProvider.BODY_FRONT);
            rearView.setImageURI(BodyProvider.BODY_REAR);
        } else {
            setupBodyPart(frontView, false);
            setupBodyPart(rearView, true);
        }

        // The side is restored before the animations are set, so the first switch is not animated.
        flipper.setDisplayedChild(rearSide ? 1 : 0);
        flipper.setInAnimation(getActivity(), R.anim.flip_grow);
        flipper.setOutAnimation(getActivity(), R.anim.flip_shrink);

        final TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(getPersonName());

        final View rotateBtn = view.findViewById(R.id.rotate);
        rotateBtn.setOnClickListener(onRotateClicked);

        // Pad the name by the rotate button width on both sides to keep it centered
        view.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when the button's width is known; before that it would be 0.
                nameView.setPadding(rotateBtn.getWidth(), 0, rotateBtn.getWidth(), 0);
            }
        });

        return view;
    }

    private void setupBodyPart(BodyPartView bodyPartView, boolean isRear) {
        bodyPartView.setBodyPart(BodyProvider.bodyPart(bodyPart, isRear));
        bodyPartView.setEditable(true);

        int padding = getResources().getDimensionPixelSize(R.dimen.body_part_padding);
        bodyPartView.setPadding(padding, padding, padding, padding);
    }

    public int getBodyPart() {
        return bodyPart;
    }

    public String getPersonName() {
        return getArguments().getString("personName");
    }

    public void clearSelection() {
        frontView.clearSelection();
        rearView.clearSelection();
    }

    public boolean isShowingRearSide() {
        return rearSide;
    }

    /**
     * rearSide is updated first, so the selection is cleared on the view about to be shown.
     */
    public void showRearSide(boolean value) {
        rearSide = value;
        getCurrentBodyView().clearSelection();
        flipper.setDisplayedChild(value ? 1 : 0);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Works only on the side currently shown, so spotId must belong to that side.
     */
    public void moveSpot(long spotId) {
        getCurrentBodyView().moveSpot(spotId);
        if (listener != null) {
            listener.onMoveStarted(spotId);
        }
    }

    public void stopMoving() {
        getCurrentBodyView().stopMoving();
    }

    public boolean isMoving() {
        return getCurrentBodyView().isMoving();
    }

    public RectF getBodyRect() {
        return getCurrentBodyView().getBodyRect();
    }

    /**
     * While a spot is being moved, the button ends the move instead of flipping the side.
     */
    private final OnClickListener onRotateClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getCurrentBodyView().isMoving()) {
                getCurrentBodyView().stopMoving();
            } else {
                rearSide = !rearSide;
                getCurrentBodyView().clearSelection();
                flipper.showNext();
            }
        }
    };

    private final BodyPartView.Listener bodyPartListener = new BodyPartView.Listener() {
        @Override
        public void onSpotSelected(BodyPartView source, long spotId, String name) {
            if (listener != null) {
                listener.onSpotSelected(spotId, name);
            }
        }

        @Override
        public void onContentClicked(BodyPartView source, float x, float y) {
            // Picks the mask that matches the view that was tapped.
            Bitmap bitmap = source == frontView ? frontBodyMask : rearBodyMask;

            if (bodyPart == -1 && bitmap != null) {
                // x and y are used as fractions of the image; for example, x 0.5 on a
                // 400-pixel-wide mask reads column 200.
                int pixel = bitmap.getPixel(
                        (int) (bitmap.getWidth() * x),
                        (int) (bitmap.getHeight() * y));

                // Transparent pixels lie outside the body. Otherwise the red value is the part
                // index, so a red of 3 opens the activity for body part 3 on the current side.
                if (Color.alpha(pixel) != 0) {
                    int bodyPart = Color.red(pixel);

                    Intent i = new Intent(getActivity().getApplicationContext(), BodyPartActivity.class);
                    i.putExtra(BodyPartActivity.EXTRA_PERSON_ID, personId);
                    i.putExtra(BodyPartActivity.EXTRA_PERSON_NAME, getPersonName());
                    i.putExtra(BodyPartActivity.EXTRA_BODY_PART, bodyPart);
                    i.putExtra(BodyPartActivity.EXTRA_REAR_SIDE, rearSide);
                    startActivity(i);
                }
            }
        }

        @Override
        public void onSpotMoveFinished(BodyPartView source, long spotId, float x, float y) {
            // Stores the spot's new coordinates before the host is told that the move has
            // finished.
            ContentValues values = new ContentValues();
            values.put("x", x);
            values.put("y", y);

            getActivity().getContentResolver().update(
                    MolesProvider.SPOTS_URI,
                    values,
                    "_id=?",
                    new String[] { Long.toString(spotId) });

            if (listener != null) {
                listener.onMoveFinished(spotId);
            }
        }
    };

    // Loaders
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the spots loader uses these callbacks; it filters by person, and also by body part
        // when a single part is shown.
        String sel;
        String [] selArgs;

        if (bodyPart != -1) {
            sel = "personid=? AND body_part=?";
            selArgs = new String [] { Long.toString(personId), Integer.toString(bodyPart) };
        } else {
            sel = "personid=?";
            selArgs = new String [] { Long.toString(personId) };
        }

        return new CursorLoader(
                getActivity(),
                MolesProvider.SPOTS_URI,
                SPOT_PROJECTION,
                sel,
                selArgs,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<Spot> frontSpots = new ArrayList<Spot>();
        List<Spot> rearSpots = new ArrayList<Spot>();

        if (data.moveToFirst()) {
            do {
                // Column 1 is rear_side, and any non-zero value sends the spot to the rear list;
                // fresh lists are built on each load and swapped into both views.
                List<Spot> spots = data.getInt(1) != 0 ? rearSpots : frontSpots;
                spots.add(new Spot(
                        data.getLong(0),
                        data.getFloat(2),
                        data.getFloat(3),
                        data.getString(4)
                ));
            } while (data.moveToNext());
        }

        frontView.swapSpots(frontSpots);
        rearView.swapSpots(rearSpots);
    }

    /**
     * Nothing is released here, so the views keep the last spot lists.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private LoaderCallbacks<Bitmap> bitmapLoaderCallbacks = new LoaderCallbacks<Bitmap>() {
        @Override
        public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
            // Any id other than the front mask id loads the rear mask.
            Uri uri = (id == LOADER_FRONT_MASK)
                ? BodyProvider.BODY_FRONT_MASK
                : BodyProvider.BODY_REAR_MASK;

            return new BitmapLoader(getActivity(), uri);
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
            switch (loader.getId()) {
            case LOADER_FRONT_MASK:
                frontBodyMask = data;
                break;
            case LOADER_REAR_MASK:
                rearBodyMask = data;
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> loader) {
            // The bitmap is recycled and nulled, so later taps skip hit-testing instead of reading
            // a recycled bitmap.
            switch (loader.getId()) {
            case LOADER_FRONT_MASK:
                if (frontBodyMask != null) {
                    frontBodyMask.recycle();
                    frontBodyMask = null;
                }
                break;
            case LOADER_REAR_MASK:
                if (rearBodyMask != null) {
                    rearBodyMask.recycle();
                    rearBodyMask = null;
                }
                break;
            }
        }
    };

    private BodyPartView getCurrentBodyView() {
        return rearSide ? rearView : frontView;
    }
}
