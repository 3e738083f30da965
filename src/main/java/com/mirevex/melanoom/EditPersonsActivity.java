/*
 * Lets the user manage stored persons in a multiple-choice list fed by a CursorLoader over the
 * provider's persons URI. The ListView's checked state is the shared state: every item click and
 * the select-all box call refreshControlsState. That method enables delete, keeps select-all in
 * step and shows rename only for a single checked row. Delete asks for confirmation, removes all
 * checked rows in one provider call and closes the screen. Rename opens a text dialog prefilled
 * with the current name, from either the rename button or a long press, and updates that one row.
 */
package com.mirevex.melanoom;

import android.content.ContentValues;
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
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.mirevex.melanoom.data.MolesProvider;

import java.util.Arrays;

public class EditPersonsActivity extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Column order is relied on: index 0 is _id, which CursorAdapter requires and the rename code
     * reads as the person id, and index 1 is the name read by bindView and the rename dialog.
     */
    private static final String[] PERSON_PROJECTION = new String[] { "_id", "name" };

    private CursorAdapter adapter;
    private ListView list;
    private CheckBox selectAll;
    private Button deleteBtn;
    private Button renameBtn;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.edit_list_screen);

        StyleHelper.run(this);

        TextView title = (TextView) findViewById(R.id.screen_title_text);
        title.setText(R.string.edit_persons_screen_title);

        // Starts with no cursor; rows appear when onLoadFinished swaps the loaded cursor in.
        adapter = new PersonAdapter(this, null);
        list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
        // Multiple choice makes the ListView track checked rows itself; getCheckedItemIds below
        // depends on this mode and on the cursor adapter's stable ids.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(onItemClicked);
        list.setOnItemLongClickListener(onItemLongClicked);
        new AQuery(list).setOverScrollMode9(View.OVER_SCROLL_NEVER);

        selectAll = (CheckBox) findViewById(R.id.select_all);
        selectAll.setOnClickListener(onSelectAll);

        deleteBtn = (Button) findViewById(R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDeletePrompt();
            }
        });

        // The layout's generic extra button is reused here as the rename button.
        renameBtn = (Button) findViewById(R.id.extra);
        renameBtn.setText(R.string.rename);
        renameBtn.setOnClickListener(onRenameClicked);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditPersonsActivity.this.finish();
            }
        });

        // Called after the adapter exists, since the loader callbacks may hand a cursor to it
        // right away.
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
        // No selection or sort order is given, so every person row comes back in the provider's
        // default order.
        return new CursorLoader(this, MolesProvider.PERSONS_URI, PERSON_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the old cursor when the loader resets.
        adapter.swapCursor(null);
    }

    private void refreshControlsState()
    {
        // Example: with 4 rows and 1 checked, delete is enabled, select-all is unchecked and
        // rename is shown. With 0 rows and 0 checked the counts match, so select-all is checked.
        final int checkedCount = list.getCheckedItemIds().length;
        deleteBtn.setEnabled(checkedCount > 0);
        selectAll.setChecked(checkedCount == list.getCount());
        renameBtn.setVisibility(checkedCount == 1 ? View.VISIBLE : View.GONE);
    }

    private void deleteSelected()
    {
        // One "?" is built per id so the ids travel as bound arguments: ids 5, 9 and 12 give the
        // clause "_id in (?,?,?)" with arguments "5", "9" and "12".
        final long[] itemIds = list.getCheckedItemIds();

        final String[] qplaceholders = new String[itemIds.length];
        Arrays.fill(qplaceholders, "?");
        if (itemIds.length == 1) {
            FlurryAgent.logEvent("Edit persons: delete 1 person");
        } else if (itemIds.length > 1) {
            FlurryAgent.logEvent("Edit persons: delete multiple persons");
        }

        final String[] qargs = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; ++i)
            qargs[i] = Long.toString(itemIds[i]);

        final String where = "_id in (" + TextUtils.join(",", qplaceholders) + ")";
        getContentResolver().delete(MolesProvider.PERSONS_URI, where, qargs);
    }

    private void showDeletePrompt()
    {
        int selectedCount = list.getCheckedItemIds().length;
        // The count both selects the plural form and fills in the number shown in the message.
        String msg = getResources().getQuantityString(R.plurals.delete_person_prompt, selectedCount, selectedCount);
        ConfirmationDialog dlg = ConfirmationDialog.newInstance(R.string.delete_person_dlg_title, R.string.delete, msg);
        dlg.setListener(new ConfirmationDialog.Listener()
        {
            @Override
            public void onConfirmed(ConfirmationDialog dialog)
            {
                // Runs only after the user confirms, and the screen closes right after the delete.
                deleteSelected();
                finish();
            }
        });
        dlg.show(getSupportFragmentManager(), "delete_person_dlg");
    }

    private void showRenamePrompt(int personPos)
    {
        // CursorAdapter.getItem returns the shared cursor moved to that position, so the id and
        // name are read at once.
        Cursor person = (Cursor) list.getAdapter().getItem(personPos);
        TextInputDialog dlg = TextInputDialog.newInstance(R.string.rename_person_dlg_title,
                R.string.rename, R.string.person_name_hint, person.getString(1));
        // The id is copied into the handler now because the shared cursor may move off this row
        // while the dialog is open.
        dlg.setListener(new RenameHandler(person.getLong(0)));
        dlg.show(getSupportFragmentManager(), "rename_person_dlg");
    }

    /**
     * Dialog listener bound to one person id; saving writes the entered text as that person's
     * name.
     */
    private class RenameHandler implements TextInputDialog.Listener
    {
        private long personId;

        public RenameHandler(long personId)
        {
            this.personId = personId;
        }

        @Override
        public void onSaveText(TextInputDialog dialog, String text)
        {
            FlurryAgent.logEvent("Edit spots: person renamed");
            ContentValues values = new ContentValues();
            values.put("name", text);
            // The update touches only the row whose _id matches the captured id.
            EditPersonsActivity.this.getContentResolver().update(MolesProvider.PERSONS_URI,
                    values, "_id=?", new String[] { Long.toString(personId) });
        }
    }

    private final AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            refreshControlsState();
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClicked = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            showRenamePrompt(position);
            FlurryAgent.logEvent("Edit spots: person long tapped");
            // Consumed, so the release does not also toggle the row's check.
            return true;
        }
    };

    private View.OnClickListener onRenameClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The array also keeps unchecked positions, so pick the first checked one
            SparseBooleanArray items = list.getCheckedItemPositions();
            // The rename button is visible only when exactly one row is checked, so this finds
            // that row, and the loop stops at the first hit.
            for (int i = 0; i < items.size(); ++i) {
                if (items.valueAt(i)) {
                    showRenamePrompt(items.keyAt(i));
                    break;
                }
            }
            FlurryAgent.logEvent("Edit spots: rename button clicked");
        }
    };


    private final View.OnClickListener onSelectAll = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            FlurryAgent.logEvent("Edit persons: toggle select all");
            // By the time onClick runs, the checkbox has already toggled, so its new state is
            // applied to every row and the controls are then refreshed to match.
            for (int i = 0; i < list.getCount(); ++i)
                list.setItemChecked(i, selectAll.isChecked());
            refreshControlsState();
        }
    };

    /**
     * Binds each person into the platform's multiple-choice row layout, whose checkmark the
     * ListView drives from its checked state.
     */
    private static class PersonAdapter extends ResourceCursorAdapter
    {
        public PersonAdapter(Context context, Cursor c)
        {
            // Flag 0 means the adapter registers no content observer of its own; fresh data
            // arrives only through swapCursor from the loader.
            super(context, android.R.layout.simple_list_item_multiple_choice, c, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(cursor.getString(1));

            // The size is read as a pixel dimension and applied in pixel units, so it is not
            // scaled twice; long names are cut to one line that ends in an ellipsis.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.list_item_text_size));
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setSingleLine(true);
        }
    }
}
