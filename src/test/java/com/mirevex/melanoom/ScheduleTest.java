/*
 * Robolectric tests for the schedule screen with its day and month wheels, enabled toggle and
 * recurrence spinner. They also cover the Schedule settings kept in "schedulePreferences", the
 * daily alarm that starts ScheduleNotificationService, the reminder notification, and the
 * re-arming of the alarm after the app's package is replaced. The fields take the shadow alarm and
 * notification managers of a fresh application for each test. fires() resets the settings and runs
 * the service once, telling whether a reminder was posted.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirevex.melanoom.schedule.Schedule;
import com.mirevex.melanoom.schedule.ScheduleNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

/** J13: the schedule screen, its alarm, the reminder and the re-arming after an update. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /** The screen's day count per month: February always has 29. */
    private static final int[] DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private final Application app = RuntimeEnvironment.getApplication();
    private final Calendar today = Calendar.getInstance();
    /**
     * The shadow records alarms as they are set, so tests read them without any time passing.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** A finger drags the wheel by whole items: negative moves up, to the next items. */
    private static void drag(ScheduleActivity screen, WheelView wheel, int items) {
        // The touch starts at the wheel's center in window coordinates. Each item moves it by the
        // whole wheel height, e.g. -1 drags up by one height. The move and the lift follow 50 and
        // 60 ms after the touch.
        int[] at = new int[2];
        wheel.getLocationInWindow(at);
        float x = at[0] + wheel.getWidth() / 2f, y = at[1] + wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        y += items * wheel.getHeight();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The first child's text is what the tests treat as the wheel's current value.
     */
    private static String shown(WheelView wheel) {
        return ((TextView) wheel.getChildAt(0)).getText().toString();
    }

    /** The device hands the broadcast to the receivers that the manifest registers for it. */
    private void packageReplaced(String name) throws Exception {
        // The receivers come from the package manager's query, as the manifest declares them; each
        // is created by class name and given the broadcast directly, with the package Uri.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + name));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(replaced, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, replaced);
        }
    }

    private boolean fires(boolean enabled, int day, int month, int recurrence) {
        // Clearing the preferences stops settings from an earlier call from leaking into this one;
        // a recurrence of -1 leaves the default in place.
        app.getSharedPreferences("schedulePreferences", 0).edit().clear().commit();
        Schedule schedule = new Schedule(app);
        schedule.setIsAlarmEnabled(enabled);
        schedule.setDay(day);
        schedule.setMonth(month);
        if (recurrence >= 0) {
            schedule.setCurrentRecurrence(recurrence);
        }
        // cancelAll runs before the service, so the count sees only what this run posts; the
        // result is true only when exactly one notification is posted.
        manager.cancelAll();
        Robolectric.buildIntentService(ScheduleNotificationService.class, new Intent()).create().handleIntent();
        return notifications.size() == 1;
    }

    @Test
    public void reminderChosenOnTheScreenIsPostedWhenTheAlarmFires() throws Exception {
        DashboardActivity dashboard = StartTest.startApp();
        // Drains the activities started during app start, so the next intent taken is the one from
        // the tile click.
        while (shadowOf(dashboard).getNextStartedActivity() != null) { }
        ((ViewGroup) dashboard.findViewById(R.id.row2)).getChildAt(1).performClick();
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class, open).setup();
        ScheduleActivity screen = controller.get();
        WheelView day = (WheelView) screen.findViewById(R.id.day);
        WheelView month = (WheelView) screen.findViewById(R.id.month);
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        assertEquals(String.valueOf(todayDay), shown(day));
        assertEquals(screen.getResources().getStringArray(R.array.months)[today.get(Calendar.MONTH)], shown(month));

        screen.findViewById(R.id.enabled).performClick();
        drag(screen, day, -1);
        // Dragging up by one item moves to the next day and wraps within the month's count, e.g.
        // the 15th becomes 16 and the 29th of February becomes 1.
        assertEquals(String.valueOf(todayDay % DAYS[today.get(Calendar.MONTH)] + 1), shown(day));
        // Dragging back restores today, so the saved day equals todayDay.
        drag(screen, day, 1);
        controller.pause().stop().destroy();

        Schedule schedule = new Schedule(app);
        assertTrue(schedule.isAlarmEnabled());
        assertEquals(todayDay, schedule.getDay());
        assertEquals(1, schedule.getPeriod());

        // The device's alarm clock fires: the alarm's intent starts the service.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm that was set repeats daily, and its saved intent is what starts the service.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(ScheduleNotificationService.class, fired).create().handleIntent();
        Notification reminder = notifications.getNotification(1);
        assertEquals(R.drawable.ic_notification_schedule, reminder.icon);
        assertEquals(app.getString(R.string.schedule_notification_title), reminder.tickerText.toString());
        assertEquals(app.getString(R.string.schedule_notification),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The alarm stays set after the reminder is posted.
        assertNotNull(alarms.peekNextScheduledAlarm());

        shadowOf(app).clearNextStartedActivities();
        // Sending the reminder's content intent opens MonitorActivity.
        reminder.contentIntent.send(app, 0, null);
        assertEquals(MonitorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dayCountFollowsTheMonthAndTheDayIsClamped() {
        Schedule schedule = new Schedule(app);
        // Day 31 in month 0 is stored before the screen opens, so the wheels start there.
        schedule.setDay(31);
        schedule.setMonth(0);
        ScheduleActivity screen = Robolectric.setupActivity(ScheduleActivity.class);
        WheelView day = (WheelView) screen.findViewById(R.id.day);
        WheelView month = (WheelView) screen.findViewById(R.id.month);
        assertEquals("31", shown(day));
        // Month 3 has 30 days, so day 31 is clamped to 30.
        month.setCurrentItem(3);
        assertEquals("30", shown(day));
        month.setCurrentItem(1);
        assertEquals("29", shown(day));
        // Month 2 has 31 days, but the day stays 29: the clamp from February is kept.
        month.setCurrentItem(2);
        assertEquals("29", shown(day));

        // For each month the day is set to index 0, and dragging down one item wraps to the last
        // day, DAYS[m].
        for (int m = 0; m < 12; m++) {
            month.setCurrentItem(m);
            day.setCurrentItem(0);
            drag(screen, day, 1);
            assertEquals(String.valueOf(DAYS[m]), shown(day));
        }
    }

    @Test
    public void leavingWithoutAChangeStoresNothing() {
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        controller.pause().stop().destroy();
        // Closing an unchanged screen writes no preference and sets no alarm.
        assertTrue(app.getSharedPreferences("schedulePreferences", 0).getAll().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());

        controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        ((Spinner) controller.get().findViewById(R.id.recurrence)).setSelection(4);
        // Idling delivers the spinner's selection callback before pause stores it; selection 4
        // gives a period of 12.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        assertEquals(12, new Schedule(app).getPeriod());
    }

    @Test
    public void reminderOnlyOnTheMatchingDayAndPeriod() {
        int d = today.get(Calendar.DAY_OF_MONTH), m = today.get(Calendar.MONTH);
        // A disabled alarm posts nothing, even on the matching day.
        assertFalse(fires(false, d, m, 0));
        assertTrue(fires(true, d, m, -1));
        // With the default recurrence, the same day of the next month posts nothing.
        assertFalse(fires(true, d, (m + 1) % 12, -1));
        // d % 28 + 1 always differs from d for days 1 to 31, e.g. 28 gives 1 and 5 gives 6.
        assertFalse(fires(true, d % 28 + 1, m, 0));
        // Four months away: every month and every two months, not every three, six or twelve.
        boolean[] fourAway = {true, true, false, false, false};
        // Index r in 0..4 picks the recurrence; at four months away it fires for r 0 and 1 only.
        for (int r = 0; r < 5; r++) {
            assertEquals(fourAway[r], fires(true, d, (m + 4) % 12, r));
        }
        // Six months away matches recurrence 3 but not 4, while recurrence 4 does match the same
        // month.
        assertTrue(fires(true, d, (m + 6) % 12, 3));
        assertFalse(fires(true, d, (m + 6) % 12, 4));
        assertTrue(fires(true, d, m, 4));
        // Day 31 comes on the last day of shorter months.
        assertEquals(d == today.getActualMaximum(Calendar.DAY_OF_MONTH), fires(true, 31, m, 0));
    }

    @Test
    public void alarmIsSetCancelledAndReArmedAfterAnUpdate() throws Exception {
        Schedule schedule = new Schedule(app);
        schedule.setIsAlarmEnabled(true);
        schedule.setAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm uses elapsed realtime and wakes the device, with its first trigger after now
        // and at most one day ahead.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        long ahead = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        assertEquals(ScheduleNotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class).setup();
        // Clicking the toggle turns the alarm off; pausing stores that and cancels the alarm.
        controller.get().findViewById(R.id.enabled).performClick();
        controller.pause();
        assertFalse(schedule.isAlarmEnabled());
        assertNull(alarms.peekNextScheduledAlarm());

        // Enabling it in the settings alone sets no alarm.
        schedule.setIsAlarmEnabled(true);
        // A replaced package other than this app leaves the alarm unset, and only this app's own
        // package name re-arms it.
        packageReplaced("com.other.app");
        assertNull(alarms.peekNextScheduledAlarm());
        packageReplaced(app.getPackageName());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().interval);
    }
}
