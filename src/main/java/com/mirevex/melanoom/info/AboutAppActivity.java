/*
 * Shows the About page by rendering the about HTML resource through HtmlViewActivity in the
 * about_screen layout, and opens SponsorsActivity when the sponsors view is tapped.
 */
package com.mirevex.melanoom.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirevex.melanoom.R;

public class AboutAppActivity extends HtmlViewActivity {
    public AboutAppActivity() {
        super(R.layout.about_screen);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The sponsors view must exist in about_screen, because findViewById returns null
        // otherwise and registering the listener would throw.
        findViewById(R.id.sponsors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SponsorsActivity.class));
            }
        });
    }

    @Override
    protected String getContent() {
        // String.replace swaps every occurrence, so the version and build tokens may appear any
        // number of times in the page.
        return loadHtml(R.raw.about)
                .replace("%VERSION%", getString(R.string._version))
                .replace("%BUILD%", getString(R.string._build));
    }
    
    @Override
    protected String getDocumentName() {
        return "About";
    }
}
