/*
 * Lets the user edit the alarm schedule with an enabled checkbox, a month wheel, a day wheel and a
 * recurrence spinner, all loaded from Schedule in onCreate. Every listener only sets isDirty,
 * except the month listener, which also resizes the day wheel to the new month's length. onPause
 * writes all four values back and re-arms the alarm, but only when isDirty is set, so a visit with
 * no edits leaves the stored schedule untouched.
 */
package com.mirevex.melanoom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.schedule.Schedule;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class ScheduleActivity extends FragmentActivity {
    private WheelView dayWheel;
    private WheelView monthWheel;

    private Schedule schedule;
    private Spinner recurrence;
    private CheckBox enabledCheck;
    private Typeface calendarTypeface;
    private DayAdapter dayWheelAdapter;
    /**
     * Also set by the setCurrentItem calls made while onCreate sets up the wheels, which is why
     * onCreate clears it as its last step.
     */
    private boolean isDirty = false;

    private final OnWheelChangedListener onMonthChanged = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Example: moving from March with the 31st selected (item 30) to April gives 30 days,
            // so the day wheel moves to item 29, the 30th.
            int days = getDayCount(newValue);

            // Ensure valid day is selected
            if (dayWheel.getCurrentItem() > days - 1)
                dayWheel.setCurrentItem(days - 1);

            // Set after clamping, so the wheel never shows an index beyond the new count.
            dayWheelAdapter.setDaysCount(days);
            isDirty = true;
        }
    };

    private final OnWheelChangedListener onDayChanged = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            isDirty = true;
        }
    };

    private final Spinner.OnItemSelectedListener onRecurrenceChanged = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            isDirty = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_screen);

        StyleHelper.run(this);
        HintDialogFragment.bind(this, "schedule");

        // Init
        calendarTypeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTPro-Th.ttf");
        schedule = new Schedule(this);

        // Enabled checkbox
        enabledCheck = (CheckBox)findViewById(R.id.enabled);
        enabledCheck.setChecked(schedule.isAlarmEnabled());
        enabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isDirty = true;
            }
        });

        // Init day wheel
        dayWheel = (WheelView)findViewById(R.id.day);
        dayWheel.setVisibleItems(1);
        // Cyclic with one visible item, so scrolling past the last day wraps around to the 1st.
        dayWheel.setCyclic(true);
        // The stored month's count: onMonthChanged is not told when that month is item 0 (January).
        dayWheelAdapter = new DayAdapter(this, getDayCount(schedule.getMonth()));
        dayWheel.setViewAdapter(dayWheelAdapter);
        dayWheel.addChangingListener(onDayChanged);

        // Init month wheel
        monthWheel = (WheelView)findViewById(R.id.month);
        monthWheel.setVisibleItems(1);
        monthWheel.setCyclic(true);
        monthWheel.setViewAdapter(new MonthAdapter(this));
        monthWheel.addChangingListener(onMonthChanged);
        // The month is set before the day, so any month listener call has already sized the day
        // adapter when the stored day is applied.
        monthWheel.setCurrentItem(schedule.getMonth());
        // Schedule stores the day 1-based and the wheel is 0-based, so day 1 is item 0.
        dayWheel.setCurrentItem(schedule.getDay() - 1);

        // Recurrence spinner
        ArrayAdapter<Schedule.Recurrence> adapter =
                new ArrayAdapter<Schedule.Recurrence>(this, android.R.layout.simple_spinner_item, schedule.getRecurrences());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recurrence = (Spinner)findViewById(R.id.recurrence);
        recurrence.setAdapter(adapter);
        // Selected at once, before the listener is set, so the first layout reports no selection.
        recurrence.setSelection(schedule.getCurrentRecurrence(), false);
        recurrence.setOnItemSelectedListener(onRecurrenceChanged);
        // Clears the flag raised by the setup calls above, so only the user's later changes count.
        isDirty = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.stopSession(this);
    }

    /**
     * Undoes the index shift made in onCreate: the day goes back to 1-based, while the month stays
     * as the 0-based wheel index. setAlarm runs last, so it sees every updated field.
     */
    private void applySettings() {
        schedule.setIsAlarmEnabled(enabledCheck.isChecked());
        schedule.setCurrentRecurrence(recurrence.getSelectedItemPosition());
        schedule.setDay(dayWheel.getCurrentItem() + 1);
        schedule.setMonth(monthWheel.getCurrentItem());
        schedule.setAlarm();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isDirty)
            applySettings();
    }

    /**
     * Takes a 0-based month. Index 1 (February) gives 29, so the 29th is always selectable. The
     * other indices not listed for 31, and any out-of-range value, fall to the default of 30.
     */
    private static int getDayCount(int month) {
        int days;

        switch (month) {
            case 0: case 2: case 4: case 6: case 7: case 9: case 11:
                days = 31;
                break;

            case 1:
                days = 29;
                break;

            default:
                days = 30;
                break;
        }

        return days;
    }

    private class MonthAdapter extends AbstractWheelTextAdapter {
        /**
         * Loaded from resources. The wheel index is the array index, and that index is stored as
         * the schedule's month.
         */
        private final String months[];

        protected MonthAdapter(Context context) {
            super(context);
            months = context.getResources().getStringArray(R.array.months);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return months[index];
        }

        @Override
        public int getItemsCount() {
            return months.length;
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            view.setTypeface(calendarTypeface, Typeface.BOLD);
            view.setTextColor(Color.BLACK);
            // 100 dp converted to pixels. For example, a density of 2.0 gives 200 px.
            int height = (int)(100 * context.getResources().getDisplayMetrics().density);
            view.setHeight(height);
        }
    }

    private class DayAdapter extends AbstractWheelTextAdapter {
        /**
         * Changed through setDaysCount when the month changes. getItemText shows index + 1, so
         * item 0 reads "1".
         */
        private int daysCount;

        protected DayAdapter(Context context, int daysCount) {
            super(context);
            this.daysCount = daysCount;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return Integer.toString(index + 1);
        }

        @Override
        public int getItemsCount() {
            return daysCount;
        }

        /**
         * The change event makes the wheel ask for the item count again, so the shorter or longer
         * range shows at once.
         */
        public void setDaysCount(int daysCount) {
            this.daysCount = daysCount;
            notifyDataChangedEvent();
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 100);
            view.setTextColor(Color.BLACK);
            view.setTypeface(calendarTypeface, Typeface.BOLD);
        }
    }
}
