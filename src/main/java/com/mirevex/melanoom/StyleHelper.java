/*
 * Styles a screen's title view with the application's title typeface in bold and a black shadow.
 * Activities whose layout has no title view are left unchanged.
 */
package com.mirevex.melanoom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

public class StyleHelper {
    public static void run(Activity target) {
        TextView header = (TextView)target.findViewById(R.id.screen_title_text);
        if (header != null) {
            MelanoomApplication app = (MelanoomApplication)target.getApplication();
            header.setTypeface(app.getTitleTypeface(), Typeface.BOLD);
            header.setShadowLayer(1.5f, 0, 0.3f, Color.BLACK);
        }
    }
}
