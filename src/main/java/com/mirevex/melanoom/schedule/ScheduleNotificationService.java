/*
 * Runs each time the noon alarm fires: it re-reads the schedule, re-arms the alarm, and posts a
 * reminder when today is the stored day and the month offset fits the period. Tapping the reminder
 * opens MonitorActivity.
 */
package com.mirevex.melanoom.schedule;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mirevex.melanoom.MonitorActivity;
import com.mirevex.melanoom.Notifications;
import com.mirevex.melanoom.R;

import java.util.Calendar;

public class ScheduleNotificationService extends IntentService {
    public ScheduleNotificationService() {
        super("ScheduleNotification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Schedule schedule = new Schedule(this);
        if (!schedule.isAlarmEnabled()) {
            return;
        }

        // Re-registers the repeating alarm from the next noon on each run.
        schedule.setAlarm();

        Calendar current = Calendar.getInstance();
        // Clamps the day to this month's length, so a stored 31 fires on the 28th in a 28-day
        // February.
        int targetDay = Math.min(current.getActualMaximum(Calendar.DAY_OF_MONTH), schedule.getDay());
        if (current.get(Calendar.DAY_OF_MONTH) == targetDay) {
            // The month offset ignores the year. Example: start month 1, period 3, now month 7:
            // offset 6, 6 % 3 = 0, reminder shown; in month 6 the offset 5 leaves a remainder and
            // the method returns.
            int monthShift = Math.abs(current.get(Calendar.MONTH) - schedule.getMonth());
            int period = schedule.getPeriod();
            if (period != 0 || monthShift == 0) {
                if (period > 0 && (monthShift % period) != 0) {
                    return;
                }
                NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id replaces any reminder still showing.
                nm.notify(Notifications.SCHEDULE, createNotification());
            }
        }
    }

    /**
     * Uses the pre-builder Notification API; auto-cancel removes it on tap and DEFAULT_ALL adds
     * the default sound, vibration and lights.
     */
    private Notification createNotification() {
        @SuppressWarnings("deprecation")
        Notification notification = new Notification(R.drawable.ic_notification_schedule, getString(R.string.schedule_notification_title), System.currentTimeMillis());
        Intent intent = new Intent(getApplicationContext(), MonitorActivity.class);
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), getString(R.string.schedule_notification), pending);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;

        return notification;
    }
}
