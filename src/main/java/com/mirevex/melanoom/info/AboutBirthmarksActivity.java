/*
 * Builds the birthmark information menu on top of MoreActivity: createItems supplies six entries,
 * each made by help() from a title string and a raw HTML resource, and a FlurryHelper session
 * stays open between onStart and onStop.
 */
package com.mirevex.melanoom.info;

import com.mirevex.melanoom.FlurryHelper;
import com.mirevex.melanoom.R;

public class AboutBirthmarksActivity extends MoreActivity {
    @Override
    protected void onStart() {
        // The session starts after super.onStart and stops after super.onStop, so the two calls
        // pair up once per visible period.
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
        return new Runnable[] {
            help(R.string.birthmark_or_melanoma, R.raw.birthmark_or_melanoma),
            help(R.string.characteristics_of_birthmark, R.raw.birthmark_characteristics),
            help(R.string.characteristics_of_melanoma, R.raw.melanoma_characteristics),
            help(R.string.other_spots, R.raw.other_spots),
            help(R.string.limit_risks, R.raw.limit_risks),
            help(R.string.when_go_to_doctor, R.raw.when_go_to_doctor),
        };
    }
    
    @Override
    protected String getSubtitle() {
        return getString(R.string.more_about_birthmarks);
    }
}
