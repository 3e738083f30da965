/*
 * Shows a grid of sponsor logo previews and opens the full-size logo in a dialog when one is
 * tapped. The two arrays are parallel: index i of SPONSOR_PREVIEWS is the preview of the image at
 * index i of SPONSORS. That index is the only thing passed from the grid to the dialog. The title
 * buttons come from MoreActivity.initTitleButtons, so this screen gets the same hint and share
 * behaviour as the info screens.
 */
package com.mirevex.melanoom.info;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.flurry.android.FlurryAgent;
import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;
import com.mirevex.melanoom.StyleHelper;

public class SponsorsActivity extends FragmentActivity {
    /**
     * Order matters and must match SPONSORS entry for entry; onCreate reads exactly nine indices,
     * 0 through 8.
     */
    private static final int[] SPONSOR_PREVIEWS = {
        R.drawable.sponsor8,
        R.drawable.sponsor0,
        R.drawable.sponsor1,
        R.drawable.sponsor2,
        R.drawable.sponsor3,
        R.drawable.sponsor4,
        R.drawable.sponsor5,
        R.drawable.sponsor6,
        R.drawable.sponsor7
    };

    private static final int[] SPONSORS = {
        R.drawable.sponsor_full8,
        R.drawable.sponsor_full0,
        R.drawable.sponsor_full1,
        R.drawable.sponsor_full2,
        R.drawable.sponsor_full3,
        R.drawable.sponsor_full4,
        R.drawable.sponsor_full5,
        R.drawable.sponsor_full6,
        R.drawable.sponsor_full7
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.sponsors_screen);

        StyleHelper.run(this);

        MoreActivity.initTitleButtons(this);

        TableLayout table = (TableLayout)findViewById(R.id.table);

        // Index 0 goes straight into the table outside any row, so it spans the full width as a
        // banner above the pairs.
        table.addView(createItem(0));

        // i takes the values 1, 3, 5 and 7, giving rows (1,2), (3,4), (5,6) and (7,8); together
        // with index 0 this shows all nine logos, so a change in sponsor count means changing this
        // bound too.
        for (int i = 1; i < 8; i += 2) {
            TableRow row = new TableRow(this);
            row.addView(createItem(i));
            row.addView(createItem(i + 1));
            table.addView(row);
        }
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

    private View createItem(final int sponsorIndex) {
        ImageView item = new ImageView(this);
        item.setImageResource(SPONSOR_PREVIEWS[sponsorIndex]);
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Opaque white behind the logo.
        item.setBackgroundColor(Color.WHITE);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSponsor(sponsorIndex);
            }
        });
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // Weight 1 on both cells of a row splits its width equally between them.
        params.weight = 1;
        params.width = TableRow.LayoutParams.MATCH_PARENT;
        params.height = TableRow.LayoutParams.MATCH_PARENT;
        item.setLayoutParams(params);
        return item;
    }

    private void showSponsor(int sponsorIndex) {
        FlurryAgent.logEvent("Sponsors: sponsor clicked");
        // The tag lets the fragment manager find the dialog again; each tap adds a new dialog.
        getSupportFragmentManager().beginTransaction().add(
            SponsorLogoDialog.newInstance(sponsorIndex), "sponsor_dlg"
        ).commit();
    }

    public static class SponsorLogoDialog extends DialogFragment {
        /**
         * The index travels in the arguments bundle rather than a field, so a dialog recreated by
         * the fragment manager still knows which logo to show.
         */
        public static SponsorLogoDialog newInstance(int sponsorIndex) {
            Bundle args = new Bundle();
            args.putInt("sponsorIndex", sponsorIndex);
            SponsorLogoDialog dlg = new SponsorLogoDialog();
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SponsorDialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            ImageView item = new ImageView(getActivity());
            // Falls back to index 0, the first logo, if the argument is missing.
            item.setImageResource(SPONSORS[getArguments().getInt("sponsorIndex", 0)]);
            item.setBackgroundColor(Color.WHITE);
            return item;
        }
    }
}
