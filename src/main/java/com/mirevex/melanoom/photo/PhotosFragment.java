package com.mirevex.melanoom.photo;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirevex.melanoom.R;

/**
 * Pages one spot's photos, oldest to newest, and tells its listener about every change of the
 * shown photo.
 */
public class PhotosFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public interface Listener {
        void onPhotoSelected(PhotosFragment photos);
    }

    /**
     * Column order matters: the getters read timestamp at 6, spot_name at 7 and person_name at 8.
     */
    private static final String[] PHOTO_PROJECTION = {
            "_id",
            "data_ready",
            "crop_left",
            "crop_top",
            "crop_right",
            "crop_bottom",
            "timestamp",
            "spot_name",
            "person_name"
    };

    private SpotPhotosAdapter adapter;
    private ViewPager pager;
    private PagerScrollHints scrollHints;
    private View overlays;
    private View overlayHeader;
    private Listener listener;
    private String saveColumn;
    private String restoreColumn;
    /**
     * False until the first load of this view has moved the pager to its starting photo.
     */
    private boolean positioned;

    /**
     * spot is the spot's uri; its photos are read from spot + "/images". When saveViewports is
     * true, the views the user pans or zooms are kept under "photos_" plus the tag.
     */
    public static PhotosFragment newInstance(Uri spot, String tag, boolean saveViewports) {
        Bundle args = new Bundle();
        args.putString("spot", spot.toString());
        args.putString("tag", tag);
        args.putBoolean("saveViewports", saveViewports);
        PhotosFragment f = new PhotosFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * On pause, the shown photo's id is written into this column of the spot row.
     */
    public void savePositionTo(String column) {
        saveColumn = column;
    }

    /**
     * The pager opens on the photo whose id this column of the spot row holds, if it still
     * exists; otherwise on the most recent photo.
     */
    public void restorePositionFrom(String column) {
        restoreColumn = column;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOverlayHeader(View overlayHeader) {
        this.overlayHeader = overlayHeader;
    }

    private Uri getSpotUri() {
        return Uri.parse(getArguments().getString("spot"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photos_fragment, null);
        overlays = view.findViewById(R.id.overlays);

        String adapterTag = null;
        if (getArguments().getBoolean("saveViewports")) {
            adapterTag = "photos_" + getArguments().getString("tag");
        }
        adapter = new SpotPhotosAdapter(getActivity(), Uri.withAppendedPath(getSpotUri(), "images"), adapterTag);
        pager = (ViewPager)view.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        scrollHints = (PagerScrollHints)view.findViewById(R.id.scroll_hints);
        scrollHints.setViewPager(pager);
        pager.setOnPageChangeListener(onPageChange);
        positioned = false;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (overlayHeader != null) {
            // Posted so the header has been laid out; the padding pushes the overlays below it.
            overlayHeader.post(new Runnable() {
                @Override
                public void run() {
                    overlays.setPadding(0, overlayHeader.getMeasuredHeight(), 0, 0);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (saveColumn != null && getPhotoCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(saveColumn, getPhotoId());
            getActivity().getContentResolver().update(getSpotUri(), values, null, null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adapter.release();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), Uri.withAppendedPath(getSpotUri(), "images"),
                PHOTO_PROJECTION, null, null, "timestamp, photo._id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        if (!positioned) {
            positioned = true;
            pager.setCurrentItem(getStartPosition(), false);
        }
        scrollHints.refresh();
        notifyPhotoSelected();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    private int getStartPosition() {
        int position = adapter.getCount() - 1;
        if (restoreColumn != null) {
            Cursor c = getActivity().getContentResolver().query(getSpotUri(),
                    new String[] { restoreColumn }, null, null, null);
            if (c.moveToFirst() && !c.isNull(0)) {
                long photoId = c.getLong(0);
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getId(i) == photoId) {
                        position = i;
                    }
                }
            }
            c.close();
        }
        return position;
    }

    private void notifyPhotoSelected() {
        if (listener != null) {
            listener.onPhotoSelected(this);
        }
    }

    /**
     * Passes every page event on to the scroll hints, and tells the listener of a new page.
     */
    private final ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            scrollHints.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            scrollHints.onPageSelected(position);
            notifyPhotoSelected();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollHints.onPageScrollStateChanged(state);
        }
    };

    public int getPhotoCount() {
        return adapter.getCount();
    }

    /**
     * The shown photo's id, or -1 when there are no photos.
     */
    public long getPhotoId() {
        return getPhotoCount() > 0 ? adapter.getId(pager.getCurrentItem()) : -1;
    }

    public String getPersonName() {
        return adapter.getItemAt(pager.getCurrentItem()).getString(8);
    }

    public String getSpotName() {
        return adapter.getItemAt(pager.getCurrentItem()).getString(7);
    }

    public long getTimestamp() {
        return adapter.getItemAt(pager.getCurrentItem()).getLong(6);
    }
}
