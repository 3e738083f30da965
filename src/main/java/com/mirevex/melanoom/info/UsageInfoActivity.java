/*
 * Reuses the MoreActivity list screen for usage help topics. Each entry opens HelpViewActivity on
 * a raw HTML resource, and the subtitle shows the usage title beneath the heading.
 */
package com.mirevex.melanoom.info;

import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;

public class UsageInfoActivity extends MoreActivity {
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
    protected Runnable[] createItems() {
        // The entries appear on screen in this order.
        return new Runnable[] {
            help(R.string.checking_in_time, R.raw.checking_in_time),
            help(R.string.check_with_examples, R.raw.check_with_examples),
            help(R.string.taking_good_pictures, R.raw.taking_good_pictures),
            help(R.string.which_birthmarks_to_check, R.raw.which_to_check),
            help(R.string.how_often_to_check, R.raw.how_often_to_check),
            help(R.string.when_go_to_doctor, R.raw.usage_when_to_doctor)
        };
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.more_usage);
    }
}
