/*
 * Shows the disclaimer HTML in the disclaimer_screen layout, with a fixed document name so no
 * content-resource extra is needed.
 */
package com.mirevex.melanoom.info;

import com.mirevex.melanoom.R;

public class DisclaimerActivity extends HtmlViewActivity {
    public DisclaimerActivity() {
        super(R.layout.disclaimer_screen);
    }

    @Override
    protected String getContent() {
        return loadHtml(R.raw.disclaimer);
    }
    
    @Override
    protected String getDocumentName() {
        return "Disclaimer";
    }
}
