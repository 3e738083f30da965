/*
 * Lists all persons with a single-choice check that marks the active one, and offers adding,
 * editing and photo export. A loader feeds the list adapter; after each load the first row flagged
 * active is checked, and onPause writes the checked person back as active. New persons are added
 * through a reusable text dialog that is prefilled with a numbered default name taken from the
 * application's counter, which is increased only when a name is saved.
 */
package com.mirevex.melanoom;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.photo.ExportService;

public class PersonsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView list;
    private CursorAdapter adapter;
    private static final String[] PERSON_PROJECTION = { "_id", "name", "is_active" };
    private TextInputDialog addPersonDlg;

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.persons_screen);
        StyleHelper.run(this);
        HintDialogFragment.bind(this, "persons");
        // Starts without a cursor; rows appear once onLoadFinished swaps the loaded data in.
        adapter = new PersonAdapter(this, null);
        list = (ListView)findViewById(android.R.id.list);
        list.setAdapter(adapter);
        // Single choice means at most one checked row, which onPause reads back as the active
        // person.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Turn off overscroll
        new AQuery(list).setOverScrollMode9(View.OVER_SCROLL_NEVER);
        // One dialog instance is built here and reused for every add, with its initial text reset
        // before each show.
        addPersonDlg = TextInputDialog.newInstance(R.string.add_person_dlg_title, R.string.add, R.string.person_name_hint);
        addPersonDlg.setListener(onSavePerson);
        findViewById(R.id.add).setOnClickListener(onAddPersonClicked);
        findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), EditPersonsActivity.class));
            }
        });
        findViewById(R.id.export).setOnClickListener(onExportPhotos);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override protected void onStart() {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, MolesProvider.PERSONS_URI, PERSON_PROJECTION, null, null, null);
    }

    /**
     * Checks only the first row flagged active; if none is flagged, no row is checked.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // Select active item
        for (int i = 0; i < adapter.getCount(); ++i) {
            Cursor cursor = (Cursor)adapter.getItem(i);
            // Column 2 is is_active, following the order of PERSON_PROJECTION.
            boolean isActive = cursor.getLong(2) != 0L;
            if (isActive) {
                list.setItemChecked(i, true);
                break;
            }
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter keeps no reference to data the loader is releasing.
        adapter.swapCursor(null);
    }

    private final View.OnClickListener onAddPersonClicked = new View.OnClickListener() {
        @Override public void onClick(View v) {
            MelanoomApplication app = (MelanoomApplication)getApplication();
            // Prefills a default name formatted from the counter; with a counter of 3, the stub
            // string is filled with 3.
            addPersonDlg.setInitialValue(getString(R.string.person_name_stub, app.getPersonCounter()));
            addPersonDlg.show(getSupportFragmentManager(), "add_person_dlg");
        }
    };

    private TextInputDialog.Listener onSavePerson = new TextInputDialog.Listener() {
        // The name is trimmed before insert, and the counter advances only here, so cancelling the
        // dialog reuses the same number next time.
        @Override public void onSaveText(TextInputDialog dialog, String text) {
            ContentValues values = new ContentValues();
            values.put("name", text.trim());
            getContentResolver().insert(MolesProvider.PERSONS_URI, values);
            MelanoomApplication app = (MelanoomApplication)getApplication();
            app.increasePersonCounter();
        }
    };

    /**
     * Uses the platform single-choice row layout, restyled once per created row in newView.
     */
    private static class PersonAdapter extends ResourceCursorAdapter {
        public PersonAdapter(Context context, Cursor c) {
            super(context, android.R.layout.simple_list_item_single_choice, c, 0);
        }

        @Override public void bindView(View view, Context context, Cursor cursor) {
            CheckedTextView nameView = (CheckedTextView)view.findViewById(android.R.id.text1);
            // Column 1 is the name; bindView only sets text because styling was applied when the
            // row was created.
            nameView.setText(cursor.getString(1));
        }

        @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            CheckedTextView textView = (CheckedTextView)view.findViewById(android.R.id.text1);
            textView.setTextColor(context.getResources().getColorStateList(R.color.person_item_color_selector));
            textView.setCheckMarkDrawable(R.drawable.check);
            // Text size is given in pixels because getDimensionPixelSize has already converted the
            // dimension.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.list_item_text_size));
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setSingleLine(true);
            return view;
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // With single choice this holds at most one id, and the first one is stored as active.
        long[] selectedIds = list.getCheckedItemIds();
        if (selectedIds.length > 0) {
            ContentValues values = new ContentValues();
            values.put("is_active", 1);
            getContentResolver().update(MolesProvider.PERSONS_URI, values, "_id=?", new String[] { Long.toString(selectedIds[0]) });
        }
    }

    private final View.OnClickListener onExportPhotos = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The confirmation dialog is shown as soon as the service is started, without waiting
            // for the export to end.
            startService(new Intent(getApplicationContext(), ExportService.class));
            new AlertDialog.Builder(PersonsActivity.this)
                    .setMessage(R.string.photos_exported)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };
}
