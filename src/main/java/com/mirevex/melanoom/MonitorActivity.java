/*
 * Shows one body page per stored person in a swipeable pager, built from a cursor over the persons
 * table. The loader fills a PersonPagerAdapter, preselects the person marked active and attaches
 * the scroll hints. The list button and onStop both read the current pager position through that
 * adapter, the first to open that person's spot list and the second to mark them active so the
 * next load starts on them. Until the first load the adapter is null, so both check for it.
 */
package com.mirevex.melanoom;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mirevex.melanoom.data.MolesProvider;
import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.photo.PagerScrollHints;

import java.util.ArrayList;
import java.util.List;

public class MonitorActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private ViewPager bodyPager;
    private PagerScrollHints scrollHints;


    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.monitor_screen);
        StyleHelper.run(this);
        HintDialogFragment.bind(this, "monitor");
        bodyPager = (ViewPager)findViewById(R.id.body_pager);
        scrollHints = (PagerScrollHints)findViewById(R.id.pager_scroll_hints);
        // The list button opens the spot list of the person shown.
        findViewById(R.id.extra).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The adapter is set only after the first non-empty load, so a tap before then
                // does nothing.
                PersonPagerAdapter adapter = (PersonPagerAdapter)bodyPager.getAdapter();
                if (adapter == null)
                    return;
                Intent intent = new Intent(getApplicationContext(), SpotListActivity.class);
                intent.putExtra(SpotListActivity.EXTRA_PERSON_ID, adapter.getId(bodyPager.getCurrentItem()));
                intent.putExtra(SpotListActivity.EXTRA_PERSON_NAME, adapter.getPageTitle(bodyPager.getCurrentItem()));
                startActivity(intent);
            }
        });
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override protected void onStart() {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
        // Store id of active person to preselect this one next time
        PersonPagerAdapter adapter = (PersonPagerAdapter)bodyPager.getAdapter();
        // Skipped when no persons have loaded, since there is no current item to record.
        if (adapter != null) {
            long activePersonId = adapter.getId(bodyPager.getCurrentItem());
            ContentValues values = new ContentValues();
            values.put("is_active", 1);
            getContentResolver().update(MolesProvider.PERSONS_URI, values, "_id=?", new String[]{Long.toString(activePersonId)});
        }
    }

    private static final String[] PERSON_PROJECTION = { "_id", "name", "is_active" };

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, MolesProvider.PERSONS_URI, PERSON_PROJECTION, null, null, null);
    }

    /**
     * An empty cursor leaves the pager as it was; a non-empty one replaces the adapter completely,
     * so every reload rebuilds all pages.
     */
    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Populate adapter with cursor data
        if (cursor.moveToFirst()) {
            PersonPagerAdapter adapter = new PersonPagerAdapter(getSupportFragmentManager(), cursor.getCount());
            // Stays -1 when no row is flagged active, and the pager then keeps its default first
            // page.
            int activePos = -1;
            int i = 0;
            do {
                adapter.addPerson(cursor.getLong(0), cursor.getString(1));
                boolean isActive = cursor.getInt(2) != 0;
                // If several rows are flagged, the last one wins; for flags on rows 1 and 3,
                // activePos ends at 3.
                if (isActive)
                    activePos = i;
                ++i;
            } while (cursor.moveToNext());
            bodyPager.setAdapter(adapter);
            if (activePos != -1) {
                // Jumps without animation so the screen opens straight on the saved person.
                bodyPager.setCurrentItem(activePos, false);
            }
            scrollHints.setViewPager(bodyPager);
            bodyPager.setOnPageChangeListener(scrollHints);
            // Hints appear only when there is another page to swipe to; INVISIBLE keeps their
            // space in the layout.
            scrollHints.setVisibility(cursor.getCount() > 1 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Holds ids and names in two parallel lists filled in cursor order, so index i of each refers
     * to the same person and the pager position.
     */
    private class PersonPagerAdapter extends FragmentStatePagerAdapter {
        private List<Long> ids;
        private List<String> names;

        /**
         * expectedSize only presizes the lists; addPerson still grows them past it.
         */
        public PersonPagerAdapter(FragmentManager fm, int expectedSize) {
            super(fm);
            ids = new ArrayList<Long>(expectedSize);
            names = new ArrayList<String>(expectedSize);
        }

        public void addPerson(long id, String name) {
            ids.add(id);
            names.add(name);
        }

        public long getId(int position) {
            return ids.get(position);
        }

        @Override public Fragment getItem(int position) {
            // A new BodyFragment is built from the stored id and name each time the pager asks for
            // a page.
            return BodyFragment.newInstance(ids.get(position), names.get(position));
        }

        @Override public int getCount() {
            return ids.size();
        }

        @Override public CharSequence getPageTitle(int position) {
            return names.get(position);
        }
    }
}
