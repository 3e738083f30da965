/*
 * Screen for one body part of one person: it hosts a BodyFragment for that part and a
 * TakePictureFragment with no view, and shows a spot menu while a spot is selected and none is
 * being moved. Selection and move events arrive through bodyListener, which records the current
 * spot and switches between the new-spot and done buttons. A new spot is named from the part name
 * plus a stored counter. When the name is confirmed, the spot is inserted at the centre of the
 * body rectangle, the counter is advanced and the new spot is put into move mode. Rename, delete
 * and photo actions go through dialogs, the picture fragment or PhotoCompareActivity. Listeners
 * are attached on every onCreate, because they are not restored with the fragments.
 */
package com.mirevex.melanoom;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.photo.TakePictureFragment;

/**
 * Shows a body part and allows spot adding, moving and deletion.
 */
public class BodyPartActivity extends FragmentActivity {
    /**
     * Intent keys; BodyFragment's whole-body tap handler fills all four when it opens this screen.
     */
    public static final String EXTRA_PERSON_ID = "personId";
    public static final String EXTRA_PERSON_NAME = "personName";
    public static final String EXTRA_BODY_PART = "bodyPart";
    public static final String EXTRA_REAR_SIDE = "rearSide";

    private BodyFragment bodyPart;
    private TakePictureFragment takePictureFragment;
    private ViewGroup menu;
    private Button newSpotBtn;
    private Button moveDoneBtn;

    /**
     * -1 means no spot is selected; the menu actions act on whichever id was last selected.
     */
    private long currentSpot = -1;
    private String currentSpotName;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.body_part_screen);
        StyleHelper.run(this);
        HintDialogFragment.bind(this, "monitor detail");

        moveDoneBtn = (Button) findViewById(R.id.done);
        moveDoneBtn.setOnClickListener(onMoveDone);

        newSpotBtn = (Button) findViewById(R.id.new_spot);
        newSpotBtn.setOnClickListener(onNewSpot);

        // On a fresh start, a missing person or body part extra defaults to 0.
        if (icicle == null) {
            bodyPart = BodyFragment.newInstance(
                    getIntent().getLongExtra(EXTRA_PERSON_ID, 0),
                    getIntent().getStringExtra(EXTRA_PERSON_NAME),
                    getIntent().getIntExtra(EXTRA_BODY_PART, 0),
                    getIntent().getBooleanExtra(EXTRA_REAR_SIDE, false));

            takePictureFragment = TakePictureFragment.newInstance(
                    getString(R.string.monitor_screen_title));
        } else {
            // After recreation the restored fragments are kept, and they get the listeners below.
            bodyPart = (BodyFragment) getSupportFragmentManager().findFragmentByTag("bodyPart");
            takePictureFragment = (TakePictureFragment) getSupportFragmentManager().findFragmentByTag("takePicture");
        }

        // After a photo of the selected spot is taken, the compare screen opens on that spot,
        // starting from the most recent photo. The spot is read from the photo's destination,
        // spots/<id>/images, since a recreation while the camera was open clears currentSpot.
        takePictureFragment.setListener(new TakePictureFragment.Listener() {
            @Override
            public void onPictureTaken(
                    TakePictureFragment source,
                    Uri uri,
                    RectF cropRect) {
                Intent i = new Intent(getApplicationContext(), PhotoCompareActivity.class);
                i.putExtra("showRecentPhoto", true);
                i.setData(MolesProvider.spot(Long.parseLong(uri.getPathSegments().get(1))));
                startActivity(i);
            }});

        // Fragments are added only on a fresh start, because after recreation the fragment manager
        // already holds the restored ones and adding them again would duplicate them.
        if (icicle == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.body, bodyPart, "bodyPart")
                    .add(takePictureFragment, "takePicture")
                    .commit();
        }

        menu = (ViewGroup) findViewById(R.id.spot_menu);

        // The second argument is the separator height in dp, so a thicker 7 dp gap follows the
        // delete item.
        addMenuItem(R.string.new_spot_picture, 1, onNewSpotPicture);
        addMenuItem(R.string.view_spot_pictures, 1, onViewSpotPictures);
        addMenuItem(R.string.move_spot, 1, onMoveSpot);
        addMenuItem(R.string.rename_spot, 1, onRenameSpot);
        addMenuItem(R.string.delete_spot, 7, onDeleteSpot);

        // Set after bodyPart is known in both branches, so it also reattaches to a restored
        // fragment.
        bodyPart.setListener(bodyListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
    }

    private void addMenuItem(int textId, int separatorHeight, OnClickListener listener) {
        TextView item = (TextView) LayoutInflater.from(this).inflate(R.layout.menu_item, null);
        item.setText(textId);
        item.setOnClickListener(listener);

        menu.addView(item);

        View separator = new View(this);
        // The height is dp times density, truncated: with a density of 1.5, 1 dp gives 1 px and 7
        // dp gives 10 px.
        LayoutParams p = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().density * separatorHeight));

        separator.setLayoutParams(p);
        separator.setBackgroundColor(getResources().getColor(R.color.title_separator));
        menu.addView(separator);
    }

    private void refreshMenuState() {
        // INVISIBLE rather than GONE, so the menu keeps its space in the layout.
        menu.setVisibility(currentSpot != -1 && !bodyPart.isMoving()
                ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * The counter is kept separately for each person, body part and side.
     */
    private Uri getSpotCounterUri() {
        return MolesProvider.counterUri(
                getIntent().getLongExtra(EXTRA_PERSON_ID, 0),
                bodyPart.getBodyPart(),
                bodyPart.isShowingRearSide());
    }

    private int getSpotCounter() {
        Cursor c = getContentResolver().query(
                getSpotCounterUri(),
                new String [] { "value" },
                null,
                null,
                null);

        // Falls back to 1 when no counter row exists, so the first spot on a part gets the suffix
        // 1.
        int value = 1;
        if (c.moveToFirst()) {
            value = c.getInt(0);
        }
        c.close();

        return value;
    }

    private String getBodyPartName() {
        String [] names = getResources().getStringArray(
                bodyPart.isShowingRearSide()
                ? R.array.rear_body_parts
                : R.array.front_body_parts);

        // The shown part's index is looked up in the name array for the shown side, so each array
        // must cover every part index.
        return names[bodyPart.getBodyPart()];
    }

    private int getPhotosCount(long spotId) {
        Cursor c = getContentResolver().query(
                MolesProvider.SPOTS_URI,
                new String [] { "photos_count" },
                "_id=?",
                new String [] { Long.toString(spotId) },
                null);

        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();

        return count;
    }

    private final BodyFragment.Listener bodyListener = new BodyFragment.Listener() {
        @Override
        public void onSpotSelected(long spotId, String name) {
            currentSpot = spotId;
            currentSpotName = name;
            refreshMenuState();
        }

        // During a move, the done button replaces the new-spot button, and the menu hides because
        // isMoving is already true.
        @Override
        public void onMoveStarted(long spotId) {
            newSpotBtn.setVisibility(View.GONE);
            moveDoneBtn.setVisibility(View.VISIBLE);
            refreshMenuState();
        }

        @Override
        public void onMoveFinished(long spotId) {
            newSpotBtn.setVisibility(View.VISIBLE);
            moveDoneBtn.setVisibility(View.GONE);
            refreshMenuState();
        }
    };

    private final OnClickListener onNewSpot = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The counter is read at click time and kept in the dialog's arguments, so the confirm
            // handler writes counter + 1. For example, counter 3 suggests the part name followed
            // by 3 and stores 4.
            int counter = getSpotCounter();
            TextInputDialog dlg = TextInputDialog.newInstance(
                    R.string.new_spot_dlg_title,
                    R.string.add,
                    R.string.spot_name_hint);

            dlg.setInitialValue(getBodyPartName() + counter);
            dlg.setListener(onNewSpotConfirmed);
            dlg.getArguments().putInt("spotCounter", counter);
            dlg.show(getSupportFragmentManager(), "new_spot_dlg");
        }
    };

    private final OnClickListener onMoveDone = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ending the move leads to onMoveFinished, which restores the buttons.
            bodyPart.stopMoving();
        }
    };

    private final OnClickListener onNewSpotPicture = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The photo goes to the spot's images path; the picture listener later reads the spot
            // id back from that path.
            takePictureFragment.takePhoto(MolesProvider.spotImages(currentSpot), true);
        }
    };

    private final OnClickListener onViewSpotPictures = new OnClickListener() {
        @Override
        public void onClick(View v) {
            FlurryAgent.logEvent("Body part: view spot pictures");
            // The compare screen opens only if the spot has photos; otherwise the click does
            // nothing.
            if (getPhotosCount(currentSpot) > 0) {
                Intent i = new Intent(
                        getApplicationContext(),
                        PhotoCompareActivity.class);
                i.setData(MolesProvider.spot(currentSpot));
                startActivity(i);
            }
        }
    };

    private final OnClickListener onMoveSpot = new OnClickListener() {
        @Override
        public void onClick(View v) {
            FlurryAgent.logEvent("Body part: move spot");
            bodyPart.moveSpot(currentSpot);
        }
    };

    private final OnClickListener onRenameSpot = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextInputDialog dlg = TextInputDialog.newInstance(
                    R.string.rename_spot_dlg_title,
                    R.string.rename,
                    R.string.spot_name_hint,
                    currentSpotName);

            dlg.setListener(onRenameSpotConfirmed);
            dlg.show(getSupportFragmentManager(), "rename_spot_dlg");
        }
    };

    private final OnClickListener onDeleteSpot = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = getString(R.string.spot_delete_prompt, currentSpotName);

            ConfirmationDialog dlg = ConfirmationDialog.newInstance(
                    R.string.delete_spot_dlg_title,
                    R.string.delete,
                    message);

            // The handler captures the spot id now, so a later change of selection cannot change
            // which spot gets deleted.
            dlg.setListener(new DeleteSpotHandler(currentSpot));
            dlg.show(getSupportFragmentManager(), "delete_spot_dlg");
        }
    };

    private final TextInputDialog.Listener onNewSpotConfirmed = new TextInputDialog.Listener() {
        @Override
        public void onSaveText(TextInputDialog source, String input) {
            FlurryAgent.logEvent("Body part: spot created");

            ContentValues values = new ContentValues();
            values.put("name", input);
            values.put("personid", getIntent().getLongExtra(EXTRA_PERSON_ID, 0));
            values.put("body_part", bodyPart.getBodyPart());
            values.put("rear_side", bodyPart.isShowingRearSide());

            RectF bodyRect = bodyPart.getBodyRect();
            // The new spot starts at the centre of the visible body rectangle, and the moveSpot
            // call below lets the user drag it into place.
            values.put("x", bodyRect.centerX());
            values.put("y", bodyRect.centerY());

            Uri newSpotUri = getContentResolver().insert(MolesProvider.SPOTS_URI, values);

            // Uses the counter saved when the dialog opened, not a fresh read.
            int counter = source.getArguments().getInt("spotCounter");
            ContentValues counterValues = new ContentValues();
            counterValues.put("value", counter + 1);
            getContentResolver().insert(getSpotCounterUri(), counterValues);

            // The new spot's id is the last segment of the URI returned by the insert.
            bodyPart.moveSpot(Long.valueOf(newSpotUri.getLastPathSegment()));
        }
    };

    private final TextInputDialog.Listener onRenameSpotConfirmed = new TextInputDialog.Listener() {
        @Override
        public void onSaveText(TextInputDialog source, String input) {
            FlurryAgent.logEvent("Body part: spot renamed");
            ContentValues values = new ContentValues();
            values.put("name", input);

            getContentResolver().update(
                    MolesProvider.spot(currentSpot),
                    values,
                    null,
                    null);

            // Keeps the cached name current for later rename and delete prompts.
            currentSpotName = input;
        }
    };

    private class DeleteSpotHandler implements ConfirmationDialog.Listener {
        private long spotId;

        public DeleteSpotHandler(long spotId) {
            this.spotId = spotId;
        }

        @Override
        public void onConfirmed(ConfirmationDialog source) {
            FlurryAgent.logEvent("Body part: spot deleted");
            getContentResolver().delete(
                    MolesProvider.SPOTS_URI,
                    "_id=?",
                    new String [] { Long.toString(spotId) });

            // The spot no longer exists, so its menu is hidden and the selection is cleared.
            menu.setVisibility(View.INVISIBLE);
            bodyPart.clearSelection();
        }
    }
}
