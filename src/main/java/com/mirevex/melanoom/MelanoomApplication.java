/*
 * Application-wide state: it turns on crash reporting for debuggable builds, loads the title font
 * once and keeps a persistent counter used to number new persons. Callers cast getApplication() to
 * this class to reach the typeface and the counter.
 */
package com.mirevex.melanoom;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
        mailTo = "android-crashreports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class MelanoomApplication extends Application {
    private Typeface titleTypeface;
    private SharedPreferences prefs;

    @Override public void onCreate() {
        // Crash reporting starts only when the debuggable flag is set, and before super.onCreate.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            ACRA.init(this);
        }
        super.onCreate();
        titleTypeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTPro-Th.ttf");
        prefs = getSharedPreferences("globals", MODE_PRIVATE);
    }

    public Typeface getTitleTypeface() {
        return titleTypeface;
    }

    /**
     * Returns 1 until the counter has been stored for the first time.
     */
    public int getPersonCounter() {
        return prefs.getInt("personCounter", 1);
    }

    /**
     * Reads the current value and writes it back plus one, so from the default 1 the stored value
     * becomes 2; commit writes synchronously.
     */
    public void increasePersonCounter() {
        prefs.edit()
                .putInt("personCounter", getPersonCounter() + 1)
                .commit();
    }
}
