/*
 * Lists the spots of one person, chosen by the personId extra, in a multiple-choice list sorted by
 * name and loaded with a CursorLoader. Checking rows or toggling select-all runs
 * refreshControlsState, which enables delete whenever any row is checked and keeps select-all in
 * step. Delete asks for confirmation, removes all checked spots with one provider call on the
 * intent's data URI and then closes the screen. The caller must therefore pass that URI along with
 * the person id.
 */
package com.mirevex.melanoom;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.mirevex.melanoom.data.MolesProvider;

import java.util.Arrays;

public class EditSpotsActivity extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Intent extra holding the id of the person whose spots are listed; it is read as a long.
     */
    public static final String EXTRA_PERSON_ID = "personId";

    /**
     * Index 0 is the _id column that CursorAdapter needs, and index 1 is the name shown by
     * SpotAdapter.
     */
    private static final String[] SPOT_PROJECTION = new String[] { "_id", "name" };

    private CursorAdapter adapter;
    private ListView list;
    private CheckBox selectAll;
    private View deleteBtn;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.edit_list_screen);

        StyleHelper.run(this);

        TextView title = (TextView) findViewById(R.id.screen_title_text);
        title.setText(R.string.edit_spots_screen_title);

        // Empty until the loader delivers a cursor through onLoadFinished.
        adapter = new SpotAdapter(this, null);
        list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
        // The ListView tracks checked rows itself; getCheckedItemIds relies on this mode and on
        // the cursor adapter's stable ids.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(onItemClicked);
        new AQuery(list).setOverScrollMode9(View.OVER_SCROLL_NEVER);

        selectAll = (CheckBox) findViewById(R.id.select_all);
        selectAll.setOnClickListener(onSelectAll);

        deleteBtn = findViewById(R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDeletePrompt();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditSpotsActivity.this.finish();
            }
        });

        // Called after the adapter is set, since the loader may deliver a cursor to it right away.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryHelper.stopSession(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Without the extra, the id defaults to 0.
        long personId = getIntent().getLongExtra(EXTRA_PERSON_ID, 0);
        // Example: personId 7 queries spots with selection "personid=?" and argument "7", ordered
        // by name.
        return new CursorLoader(this, MolesProvider.SPOTS_URI, SPOT_PROJECTION,
                "personid=?", new String[] { Long.toString(personId) }, "name ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        adapter.swapCursor(null);
    }

    private void refreshControlsState()
    {
        deleteBtn.setEnabled(list.getCheckedItemIds().length > 0);
        // Select-all shows as checked only when every row is checked; an empty list counts as all
        // checked, since 0 equals 0.
        selectAll.setChecked(list.getCheckedItemIds().length == list.getCount());
    }

    private void deleteSelected()
    {
        final long[] itemIds = list.getCheckedItemIds();

        final String[] qplaceholders = new String[itemIds.length];
        Arrays.fill(qplaceholders, "?");
        if (itemIds.length == 1) {
            FlurryAgent.logEvent("Edit spots: delete 1 spot");
        } else if (itemIds.length > 1) {
            FlurryAgent.logEvent("Edit spots: delete multiple spots");
        }

        final String[] qargs = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; ++i)
            qargs[i] = Long.toString(itemIds[i]);

        // Ids 3 and 8 give "_id in (?,?)" with the arguments "3" and "8".
        final String where = "_id in (" + TextUtils.join(",", qplaceholders) + ")";
        // Deletes through the intent's data URI, not the SPOTS_URI used for loading.
        getContentResolver().delete(getIntent().getData(), where, qargs);
    }

    private void showDeletePrompt()
    {
        int selectedCount = list.getCheckedItemIds().length;
        // The count selects the plural form and fills in the number shown.
        String msg = getResources().getQuantityString(R.plurals.delete_spot_prompt, selectedCount, selectedCount);
        ConfirmationDialog dlg = ConfirmationDialog.newInstance(R.string.delete_spot_dlg_title, R.string.delete, msg);
        dlg.setListener(new ConfirmationDialog.Listener()
        {
            @Override
            public void onConfirmed(ConfirmationDialog dialog)
            {
                // Runs only after confirmation, and the screen closes right after the delete.
                deleteSelected();
                finish();
            }
        });
        dlg.show(getSupportFragmentManager(), "delete_spot_dlg");
    }

    private final AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            refreshControlsState();
        }
    };

    private final View.OnClickListener onSelectAll = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            FlurryAgent.logEvent("Edit spots: toggle select all");
            // The checkbox has already toggled when onClick runs, so its new state is copied to
            // every row before the controls refresh.
            for (int i = 0; i < list.getCount(); ++i)
                list.setItemChecked(i, selectAll.isChecked());
            refreshControlsState();
        }
    };

    /**
     * Shows each spot's name in the platform multiple-choice row; flag 0 leaves all updates to
     * swapCursor from the loader.
     */
    private static class SpotAdapter extends ResourceCursorAdapter
    {
        public SpotAdapter(Context context, Cursor c)
        {
            super(context, android.R.layout.simple_list_item_multiple_choice, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(cursor.getString(1));
        }
    }
}
