/*
 * Wraps FlurryAgent sessions for activities and logs a "<class> started" event only on the first
 * start of each activity instance.
 */
package com.mirevex.melanoom;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.WeakHashMap;

public class FlurryHelper
{
    /**
     * Weak keys let finished activities be collected; a recreated activity is a new key and logs
     * again.
     */
    private static WeakHashMap<Activity, Boolean> startedActivities = new WeakHashMap<Activity, Boolean>();

    public static void startSession(Activity activity)
    {
        String evt = activity.getClass().getSimpleName() + " started";
        startSession(activity, evt);
    }

    public static void startSession(Activity activity, String event)
    {
        FlurryAgent.onStartSession(activity, activity.getString(R.string.flurry_id));
        if (!startedActivities.containsKey(activity)) {
            FlurryAgent.logEvent(event);
            startedActivities.put(activity, true);
        }
    }

    public static void stopSession(Activity activity)
    {
        FlurryAgent.onEndSession(activity);
    }
}
