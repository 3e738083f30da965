/*
 * Pages through spot examples in a pager whose adapter supplies each example's type, name and
 * description, and shows them in an info popup on request. The PagerScrollHints arrows move the
 * pager, and every arrow move resets the adapter's viewports. The current page is saved to a
 * preferences file named after the tag on pause and restored on resume, so the same tag reopens at
 * the last example viewed.
 */
package com.mirevex.melanoom.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirevex.melanoom.R;
import com.mirevex.utils.AdvancedViewPager;

public class ExamplesFragment extends Fragment {
    private static final String PREFS_NAME = "com.mirevex.melanoom.photo.ExamplesFragment";

    private SpotExamplesAdapter adapter;
    private AdvancedViewPager pager;
    private View overlayHeader;
    private View overlays;
    private TextView description;
    private TextView descriptionTitle;
    private ScrollView exampleInfo;

    /**
     * saveViewports decides whether the adapter gets a tag at all: true with tag "a" gives the
     * adapter tag "examples_a", while false gives null.
     */
    public static ExamplesFragment newInstance(String tag, boolean saveViewports) {
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putBoolean("saveViewports", saveViewports);
        ExamplesFragment f = new ExamplesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.examples_fragment, null);

        exampleInfo = (ScrollView)view.findViewById(R.id.info_popup);
        description = (TextView)view.findViewById(R.id.description);
        descriptionTitle = (TextView)view.findViewById(R.id.description_title);
        overlays = view.findViewById(R.id.overlays);

        String adapterTag = null;

        if (getArguments().getBoolean("saveViewports")) {
            adapterTag = "examples_" + getArguments().getString("tag");
        }

        adapter = new SpotExamplesAdapter(getActivity(), adapterTag);
        pager = (AdvancedViewPager)view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setScrollEnabled(false);

        PagerScrollHints scrollHints = (PagerScrollHints)view.findViewById(R.id.scroll_hints);
        // The adapter must be set first, because setViewPager immediately calls onPageSelected,
        // which reads the adapter's page count.
        scrollHints.setViewPager(pager);
        pager.setOnPageChangeListener(scrollHints);
        scrollHints.setListener(new PagerScrollHints.Listener() {
            @Override
            public void onPositionChanged(ViewPager pager) {
                adapter.resetViewports();
            }
        });

        return view;
    }

    /**
     * Takes effect only if set before onResume; without a header the overlays keep their layout
     * padding.
     */
    public void setOverlayHeader(View overlayHeader) {
        this.overlayHeader = overlayHeader;
    }

    private SharedPreferences getPreferences() {
        // One preferences file per tag: tag "x" uses PREFS_NAME + "-x".
        return getActivity().getSharedPreferences(PREFS_NAME + "-" + getArguments().getString("tag"), Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Defaults to the first example when nothing has been saved for this tag.
        pager.setCurrentItem(getPreferences().getInt("currentExample", 0));

        if (overlayHeader != null) {
            // Posted so it runs after layout, when the header's measured height is known; the
            // overlays are pushed down by that height so they start below the header.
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

        getPreferences().edit().putInt("currentExample", pager.getCurrentItem()).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the adapter created in onCreateView; a new adapter is made whenever the view
        // is created again.
        adapter.release();
    }

    /**
     * Maps the adapter's type code to a popup background: 1 gives green, 2 gives red, and any
     * other value gives orange.
     */
    private int getExampleBG(int type) {
        switch (type) {
            case 1: return R.drawable.example_green;
            case 2: return R.drawable.example_red;
            default: return R.drawable.example_orange;
        }
    }

    /**
     * Valid only after onCreateView, since it reads the pager and adapter at the current page.
     * Showing fills the popup for that page and scrolls it back to the top; hiding keeps the
     * popup's layout space.
     */
    public void setInfoPopupVisible(boolean visible) {
        if (visible) {
            int pos = pager.getCurrentItem();
            int type = adapter.getType(pos);
            exampleInfo.setBackgroundResource(getExampleBG(type));
            descriptionTitle.setText(adapter.getName(pos));
            description.setText(adapter.getDescription(pos));
            exampleInfo.setVisibility(View.VISIBLE);
            exampleInfo.scrollTo(0, 0);
        } else {
            exampleInfo.setVisibility(View.INVISIBLE);
        }
    }
}
