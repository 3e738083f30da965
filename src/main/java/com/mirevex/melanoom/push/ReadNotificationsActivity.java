/*
 * Shows the stored push messages as swipeable pages, newest id first. A cursor loader queries
 * NotificationProvider, and each load swaps the cursor into the pager adapter. The adapter builds
 * one page per row with the title, the description and an "n / total" indicator. The empty view is
 * visible only when there are no rows. A loader reset clears the adapter's cursor so it stops
 * reading it. The analytics session spans onStart to onStop.
 */
package com.mirevex.melanoom.push;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;
import com.mirevex.melanoom.StyleHelper;

public class ReadNotificationsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Order matters here: instantiateItem reads the title at index 1 and the description at index 2.
   */
  private static final String[] MSG_PROJECTION = new String[] {NotificationProvider.ID, NotificationProvider.TITLE,
                                                              NotificationProvider.DESCRIPTION, NotificationProvider.URL};
  private NotificationAdapter adapter;

  @Override
  protected void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    setContentView(R.layout.notifications_screen);
    StyleHelper.run(this);

    ViewPager pager = (ViewPager) findViewById(R.id.message_pager);
    adapter = new NotificationAdapter();
    pager.setAdapter(adapter);

    // Loader id 0 is the only loader. initLoader reuses an existing loader, and its data, across a
    // configuration change.
    getSupportLoaderManager().initLoader(0, null, this);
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
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
  {
    return new CursorLoader(this, NotificationProvider.CONTENT_URI, MSG_PROJECTION, null, null, NotificationProvider.ID + " DESC");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
  {
    adapter.swapCursor(cursor);
    // INVISIBLE, unlike GONE, keeps the empty view's layout space when rows exist.
    findViewById(android.R.id.empty).setVisibility(cursor.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> cursorLoader)
  {
    // Dropping the reference keeps the adapter from reading a cursor the loader is about to close.
    adapter.swapCursor(null);
  }

  private  static class NotificationAdapter extends PagerAdapter
  {
    private Cursor cursor;

    public void swapCursor(Cursor cursor)
    {
      this.cursor = cursor;
      notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
      // Each page's key object is the inflated view itself, as instantiateItem returns it.
      return view == o;
    }

    @Override
    public int getCount()
    {
      return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      // Titles are 1-based, so position 0 is shown as "1".
      return Integer.toString(position + 1);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      // The shared cursor is repositioned for each page, so the reads below come from this page's
      // row.
      cursor.moveToPosition(position);
      // The view is inflated without a parent, then attached to the pager with addView below.
      View item = LayoutInflater.from(container.getContext()).inflate(R.layout.notification_item, null);
      TextView title = (TextView) item.findViewById(R.id.title);
      TextView text = (TextView) item.findViewById(R.id.text);
      TextView indicator = (TextView)item.findViewById(R.id.indicator);

      title.setText(cursor.getString(1));
      text.setText(cursor.getString(2));
      // For example, the second of three pages shows "2 / 3". The indicator is hidden when there
      // is only one page.
      indicator.setText((position + 1) + " / " + getCount());
      indicator.setVisibility(getCount() > 1 ? View.VISIBLE : View.GONE);

      container.addView(item);
      return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      container.removeView((View)object);
    }
  }
}
