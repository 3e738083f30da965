/*
 * Shows a list of tappable entries, each a Runnable whose toString gives its localized title and
 * whose run opens a screen, a web page or an HTML view. onCreate builds the entries through the
 * overridable createItems, hands them to an ArrayAdapter, and runs whichever entry is clicked.
 * Subclasses can replace the entries and add a subtitle through getSubtitle. The static
 * initTitleButtons wires up the title bar and is reused by other screens, so it takes the activity
 * as a parameter instead of using this.
 */
package com.mirevex.melanoom.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;
import com.mirevex.melanoom.StyleHelper;

public class MoreActivity extends FragmentActivity {
    /**
     * Assigned in onCreate and read by onItemClicked; clicks can only arrive after
     * setOnItemClickListener, which runs after the assignment.
     */
    private ArrayAdapter<Runnable> adapter;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.more_screen);

        StyleHelper.run(this);

        // createItems is called here, so a subclass override replaces the whole list rather than
        // adding to it.
        adapter = new ItemAdapter(createItems());

        ListView list = (ListView)findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(onItemClicked);

        // The base version returns null, so the subtitle view is only changed and made visible
        // when a subclass supplies text.
        String subtitle = getSubtitle();

        if (subtitle != null) {
            TextView subtitleView = (TextView)findViewById(R.id.subtitle);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }

        initTitleButtons(this);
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

    /**
     * Binds the hint dialog under the key "more". If the layout has a share view, tapping it opens
     * the system chooser with a plain-text subject and message; layouts without that view are
     * skipped.
     */
    public static void initTitleButtons(final FragmentActivity activity) {
        HintDialogFragment.bind(activity, "more");

        View shareBtn = activity.findViewById(R.id.share);

        if (shareBtn != null) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareCompat.IntentBuilder.from(activity)
                        .setSubject(activity.getString(R.string.share_msg_title))
                        .setText(activity.getString(R.string.share_msg))
                        .setType("text/plain")
                        .startChooser();
                }
            });
        }
    }

    protected String getSubtitle() {
        return null;
    }

    protected Runnable[] createItems() {
        return new Runnable[] {
            activity(R.string.more_about_birthmarks, AboutBirthmarksActivity.class),
            activity(R.string.more_usage, UsageInfoActivity.class),
            activity(R.string.more_about_app, AboutAppActivity.class),
            activity(R.string.more_enquiry, EnquiryActivity.class),
            activity(R.string.more_feedback, FeedbackActivity.class),
            activity(R.string.more_disclaimer, DisclaimerActivity.class),
            url(R.string.more_homepage, R.string.homepage_url)
        };
    }

    /**
     * Each factory wraps a string resource id in an Item, so the title is only resolved when the
     * list renders it; this one starts the given activity class inside the app.
     */
    protected Runnable activity(int title, final Class<? extends Activity> activity) {
        return new Item(title) {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(), activity));
            }
        };
    }

    /**
     * Opens the URL held in the string resource with whichever app handles ACTION_VIEW.
     */
    protected Runnable url(int title, final int urlRes) {
        return new Item(title) {
            @Override
            public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlRes))));
            }
        };
    }

    /**
     * html and help differ only in the target activity; both pass the raw resource id under
     * "contentResource" for that screen to load.
     */
    protected Runnable html(int title, final int htmlRes) {
        return new Item(title) {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), HtmlViewActivity.class);
                intent.putExtra("contentResource", htmlRes);
                startActivity(intent);
            }
        };
    }

    protected Runnable help(int title, final int helpHtmlRes) {
        return new Item(title) {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), HelpViewActivity.class);
                intent.putExtra("contentResource", helpHtmlRes);
                startActivity(intent);
            }
        };
    }

    /**
     * ArrayAdapter displays each item's toString, so the title resource is looked up at display
     * time rather than stored as text.
     */
    protected abstract class Item implements Runnable {
        private int title;

        public Item(int title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return getString(title);
        }
    }

    private class ItemAdapter extends ArrayAdapter<Runnable> {
        public ItemAdapter(Runnable[] items) {
            super(MoreActivity.this, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            // getDimensionPixelSize already returns pixels, so the size is applied in PX units to
            // avoid scaling it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.list_item_text_size));
            return view;
        }
    }

    private final AdapterView.OnItemClickListener onItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View item, int pos, long id) {
            // The clicked position indexes straight into the adapter's array, so each row runs the
            // Runnable that createItems put at that position.
            adapter.getItem(pos).run();
        }
    };
}
