/*
 * Robolectric tests that start the app through its splash screen and check what the dashboard
 * shows and launches on each start. startApp runs the splash, advances the main looper's clock,
 * and builds the dashboard from the intent the splash started. tileLabels reads the tile texts
 * from that dashboard. The last test collects what FlurryAgent writes to the log under its tag and
 * counts the session and event lines. Robolectric resets app state between tests, so each test
 * counts dashboard starts from the first one.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirevex.melanoom.info.DisclaimerActivity;
import com.mirevex.melanoom.info.EnquiryActivity;
import com.mirevex.melanoom.push.SyncMessagesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J1 (the start) and J19 (analytics reach the FlurryAgent stand-in). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Launches the splash, lets its 2 s pass and returns the dashboard it starts. */
    static DashboardActivity startApp() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Moves the main looper's clock 2000 ms ahead, which runs the work the splash queued for
        // that time. If the splash waits longer, the finishing check below fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent passes any extras it carries to the dashboard. setup()
        // takes the activity through create, start and resume.
        return Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
    }

    /**
     * Returns labels in on-screen order: row1 first, then row2 and row3, and within each row the
     * children by index. So index 0 is the first tile in row1.
     */
    static List<String> tileLabels(DashboardActivity dashboard) {
        List<String> labels = new ArrayList<String>();
        for (int row : new int[] {R.id.row1, R.id.row2, R.id.row3}) {
            ViewGroup rowView = (ViewGroup) dashboard.findViewById(row);
            for (int i = 0; i < rowView.getChildCount(); i++) {
                TextView label = (TextView) rowView.getChildAt(i).findViewById(R.id.item_label);
                // Index 1 of getCompoundDrawables is the top drawable, so each tile must have an
                // icon above its text.
                assertNotNull(label.getCompoundDrawables()[1]);
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    @Test
    public void splashOpensDashboardWithFiveTilesDisclaimerAndHint() {
        DashboardActivity dashboard = startApp();
        List<String> labels = tileLabels(dashboard);
        assertEquals(5, labels.size());
        assertEquals(dashboard.getString(R.string.dash_check), labels.get(0));
        assertEquals(dashboard.getString(R.string.dash_more), labels.get(4));

        // On the first start, the dashboard itself opens the disclaimer. getNextStartedActivity
        // also removes that intent from the queue.
        Intent disclaimer = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), disclaimer.getComponent().getClassName());
        // Runs the work posted to the main looper, such as a pending fragment commit, before
        // looking for the hint fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag("main_hint"));

        // The service start is recorded on the application's shadow, not on the activity's.
        Intent sync = shadowOf(dashboard.getApplication()).getNextStartedService();
        assertEquals(SyncMessagesService.class.getName(), sync.getComponent().getClassName());
        assertNotNull(((MelanoomApplication) dashboard.getApplication()).getTitleTypeface());
    }

    @Test
    public void thirdStartOpensEnquiryAndOthersOpenNothing() {
        // Entry n is what the nth start of the dashboard should open: the disclaimer first, the
        // enquiry third, and nothing on the second or fourth.
        String[] expected = {DisclaimerActivity.class.getName(), null, EnquiryActivity.class.getName(), null};
        for (String activity : expected) {
            ActivityController<DashboardActivity> controller =
                    Robolectric.buildActivity(DashboardActivity.class).setup();
            // Returns null when this instance started no activity, which is the case the null
            // entries expect.
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (activity == null) {
                assertNull(next);
            } else {
                assertEquals(activity, next.getComponent().getClassName());
            }
            // Takes the instance through to destroy before the next iteration builds a fresh
            // dashboard.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void analyticsSessionsAndEventsReachTheStandIn() {
        // Clears the log so the counts below include only lines written during this test.
        ShadowLog.clear();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        controller.pause().stop();
        // restart brings the same instance back through onStart without a new onCreate, which is
        // how two sessions can share one started event.
        controller.restart();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            messages.add(item.msg);
        }
        // Two sessions, but the "started" event only once per activity instance.
        assertEquals(2, java.util.Collections.frequency(messages, "session started: DashboardActivity (" 
                + controller.get().getString(R.string.flurry_id) + ")"));
        assertEquals(1, java.util.Collections.frequency(messages, "event: DashboardActivity started"));
        // The end-of-session line comes from the stop() call above.
        assertTrue(messages.contains("session ended: DashboardActivity"));
    }
}
