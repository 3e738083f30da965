/*
 * Lists the spots of the person whose id comes in the intent, loaded by a CursorLoader and sorted
 * by name. Tapping a spot with no photos opens the camera through TakePictureFragment at once. A
 * spot that has photos first asks whether to take a new picture or view the existing ones. A
 * finished picture opens PhotoCompareActivity on that spot, and the edit button appears only while
 * the list has rows.
 */
package com.mirevex.melanoom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.photo.TakePictureFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SpotListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The rest of the class reads the literal "personId", which equals this key.
     */
    public static final String EXTRA_PERSON_ID = "personId";
    public static final String EXTRA_PERSON_NAME = "personName";

    /**
     * Other code reads these columns by index (1 name, 2 photos_count, 3 last_photo_timestamp), so
     * reordering them breaks binding and the click handler.
     */
    private static final String SPOT_PROJECTION[] = {
            "_id",
            "name",
            "photos_count",
            "last_photo_timestamp"
    };

    private CursorAdapter adapter;
    private TakePictureFragment takePictureFragment;
    private View editBtn;

    private final AdapterView.OnItemClickListener onSpotClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
            // The adapter returns its cursor already moved to the tapped row. Column 2 is the
            // photo count.
            Cursor cursor = (Cursor)list.getAdapter().getItem(pos);
            if (cursor.getInt(2) == 0) {
                FlurryAgent.logEvent("Spot list: take new photo");

                // Take new photo
                takePictureFragment.takePhoto(MolesProvider.spotImages(id), true);
            } else {
                // Ask what to do with spot
                String actions[] = new String[]{ getString(R.string.new_spot_picture), getString(R.string.view_spot_pictures) };
                // The order of the actions array must match SpotActionHandler: item 0 takes a new
                // picture, item 1 views the pictures.
                new AlertDialog.Builder(SpotListActivity.this)
                        .setTitle(R.string.spot_action)
                        .setItems(actions, new SpotActionHandler(id))
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.spot_list_screen);

        StyleHelper.run(this);
        HintDialogFragment.bind(this, "monitor");

        TextView nameView = (TextView)findViewById(R.id.name);
        nameView.setText(getIntent().getStringExtra(EXTRA_PERSON_NAME));

        // Init list
        adapter = new SpotAdapter(this, null);
        ListView list = (ListView)findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onSpotClicked);
        list.setEmptyView(findViewById(android.R.id.empty));

        // Turns off the over-scroll glow on the list.
        new AQuery(list).setOverScrollMode9(View.OVER_SCROLL_NEVER);

        // Init edit button
        editBtn = findViewById(R.id.edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Spot list: edit spots");

                Intent intent = new Intent(getApplicationContext(), EditSpotsActivity.class);
                intent.putExtra("personId", getIntent().getLongExtra("personId", 0));
                // EditSpotsActivity deletes the checked spots from its intent's data.
                intent.setData(MolesProvider.SPOTS_URI);
                startActivity(intent);
            }
        });

        // Init camera fragment; after recreation the restored one is kept, so the camera and edit
        // results reach the listener below.
        takePictureFragment = icicle == null
                ? TakePictureFragment.newInstance(getString(R.string.monitor_screen_title))
                : (TakePictureFragment) getSupportFragmentManager().findFragmentByTag("takePicture");
        takePictureFragment.setListener(new TakePictureFragment.Listener() {
            @Override
            public void onPictureTaken(TakePictureFragment fragment, Uri pictureUri, RectF cropRect) {
                // Open recently taken photo
                Intent intent = new Intent(getApplicationContext(), PhotoCompareActivity.class);
                intent.putExtra("showRecentPhoto", true);
                // The spot is read from the photo's destination, spots/<id>/images, which the
                // restored fragment keeps when the screen is recreated while the camera is open.
                intent.setData(MolesProvider.spot(Long.parseLong(pictureUri.getPathSegments().get(1))));
                startActivity(intent);
            }
        });
        // Added only on first creation. After recreation the fragment manager has restored it
        // under the same tag.
        if (icicle == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(takePictureFragment, "takePicture")
                    .commit();
        }

        // Init loader
        getSupportLoaderManager().initLoader(0, null, this);

        // Resize title
        ((TextView)findViewById(R.id.screen_title_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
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

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle data) {
        // A missing extra gives 0, so the query then matches spots with personid 0.
        long personId = getIntent().getLongExtra("personId", 0);
        return new CursorLoader(this,
                MolesProvider.SPOTS_URI, SPOT_PROJECTION,
                "personid=?",
                new String[] { Long.toString(personId) },
                "name ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        // Hides the edit button when the person has no spots.
        editBtn.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    private void viewSpotPictures(long spotId) {
        Intent intent = new Intent(getApplicationContext(), PhotoCompareActivity.class);
        intent.setData(MolesProvider.spot(spotId));
        startActivity(intent);
    }

    private static class SpotAdapter extends ResourceCursorAdapter {
        /**
         * Produces a two-digit day, an abbreviated month name and a four-digit year.
         * SimpleDateFormat is not thread-safe, and this instance is used only from bindView.
         */
        private final SimpleDateFormat SPOT_DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");

        public SpotAdapter(Context context, Cursor cursor) {
            super(context, android.R.layout.simple_list_item_2, cursor, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView nameView = (TextView)view.findViewById(android.R.id.text1);
            nameView.setText(cursor.getString(1));

            int photoCount = cursor.getInt(2);
            // The timestamp is treated as milliseconds since the epoch. It is formatted even when
            // the count is 0, in which case it goes unused.
            String date = SPOT_DATE_FORMAT.format(new Date(cursor.getLong(3)));
            TextView infoView = (TextView)view.findViewById(android.R.id.text2);
            // The plural form is chosen by photoCount, which is also the first format argument,
            // with the date as the second.
            if (photoCount > 0)
                infoView.setText(context.getResources()
                    .getQuantityString(R.plurals.spot_item_info, photoCount, photoCount, date));
            else
                infoView.setText(R.string.no_photos);
        }
    }

    private class SpotActionHandler implements DialogInterface.OnClickListener {
        /**
         * Each dialog gets its own handler, which holds the spot that was tapped.
         */
        private long spotId;

        public SpotActionHandler(long spotId) {
            this.spotId = spotId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Item 0 is the first action, the new picture. Any other item views the pictures.
            if (which == 0) {
                FlurryAgent.logEvent("Spot list: take new photo");

                takePictureFragment.takePhoto(MolesProvider.spotImages(spotId), true);
            } else {
                FlurryAgent.logEvent("Spot list: view spot images");
                viewSpotPictures(spotId);
            }
        }
    }
}
