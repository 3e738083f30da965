/*
 * Keeps a reminder schedule in the private "schedulePreferences" store: an enabled flag, a start
 * day and month, and a repeat period in months picked from a fixed list of Recurrence options.
 * Each setter commits its one value synchronously, so a later read, or the notification service
 * building its own Schedule, sees it at once. setAlarm turns the stored flag into a daily wake-up
 * alarm at noon that starts ScheduleNotificationService, or cancels that alarm. The service then
 * decides from day, month and period whether a reminder is due.
 */
package com.mirevex.melanoom.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.mirevex.melanoom.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Schedule {
    private final Context context;
    /**
     * List order defines the positions used by getCurrentRecurrence and setCurrentRecurrence.
     */
    private final ArrayList<Recurrence> recurrences = new ArrayList<Recurrence>();
    private SharedPreferences prefs;

    public Schedule(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("schedulePreferences", Context.MODE_PRIVATE);

        //initialize available recurrence options
        recurrences.add(new Recurrence(R.string.recurrence_monthly, 1));
        recurrences.add(new Recurrence(R.string.recurrence_bimonthly, 2));
        recurrences.add(new Recurrence(R.string.recurrence_trimonthly, 3));
        recurrences.add(new Recurrence(R.string.recurrence_twice_a_year, 6));
        recurrences.add(new Recurrence(R.string.recurrence_yearly, 12));
    }

    /**
     * Inner rather than static so toString can resolve its label through the outer context; period
     * counts the months between reminders.
     */
    public class Recurrence {
        private int period;
        private int nameResId;

        public Recurrence(int nameResId, int period) {
            this.period = period;
            this.nameResId = nameResId;
        }

        public int getPeriod() {
            return period;
        }

        @Override
        public String toString() {
            return context.getString(nameResId);
        }
    }

    public boolean isAlarmEnabled() {
        return prefs.getBoolean("alarmEnabled", false);
    }

    public void setIsAlarmEnabled(boolean alarmEnabled) {
        prefs.edit().putBoolean("alarmEnabled", alarmEnabled).commit();
    }

    /**
     * Unset day and month fall back to today's date; the month is Calendar's zero-based month, so
     * January is 0.
     */
    public int getDay() {
        return prefs.getInt("day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    public int getMonth() {
        return prefs.getInt("month", Calendar.getInstance().get(Calendar.MONTH));
    }

    public void setDay(int day) {
        prefs.edit().putInt("day", day).commit();
    }

    public void setMonth(int month) {
        prefs.edit().putInt("month", month).commit();
    }

    public List<Recurrence> getRecurrences() {
        return recurrences;
    }

    /**
     * Returns 0 when no period was stored, which the notification service treats as reminding only
     * in the start month itself.
     */
    public int getPeriod() {
        return prefs.getInt("period", 0);
    }

    /**
     * Maps the stored period back to its list index; an unknown period, including the default 0,
     * yields index 0.
     */
    public int getCurrentRecurrence() {
        int period = prefs.getInt("period", 0);

        int pos = 0;

        for (Recurrence rec : recurrences) {
            if (rec.getPeriod() == period) {
                return pos;
            }
            pos++;
        }

        return 0;
    }

    public void setCurrentRecurrence(int pos) {
        // pos must be a valid list index; only the period number is stored, not the position.
        prefs.edit().putInt("period", recurrences.get(pos).getPeriod()).commit();
    }

    /**
     * Example: at 09:30 this returns today at 12:00, at 14:30 tomorrow at 12:00.
     */
    private Calendar getNextFireDate() {
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, 12); //12:00
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        if (cal.before(Calendar.getInstance())) {
            //today's fire time has passed: move to the next day
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal;
    }

    public void setAlarm() {
        Intent service = new Intent(context.getApplicationContext(), ScheduleNotificationService.class);
        // Request code 0 and the same target make every call refer to one PendingIntent, so a
        // repeat call replaces the earlier alarm and cancel finds it.
        PendingIntent intent = PendingIntent.getService(context.getApplicationContext(), 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (isAlarmEnabled()) {
            //convert the wall-clock fire time to the elapsed realtime base used by the alarm
            long timeShift = SystemClock.elapsedRealtime() - Calendar.getInstance().getTimeInMillis();
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, getNextFireDate().getTimeInMillis() + timeShift, AlarmManager.INTERVAL_DAY, intent);
        } else {
            alarmManager.cancel(intent);
        }
    }
}
