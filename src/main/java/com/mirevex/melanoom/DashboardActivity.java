/*
 * Builds the home screen as five tiles in three table rows, and each tile opens its own screen
 * through onDashItemClicked. On creation it also starts the message sync service. It keeps a
 * launch counter in this activity's private preferences, and that counter decides whether the
 * disclaimer and hint (first run) or the enquiry screen (third run) appear. Analytics sessions
 * open and close with the visible lifetime in onStart and onStop.
 */
package com.mirevex.melanoom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.mirevex.melanoom.info.DisclaimerActivity;
import com.mirevex.melanoom.info.EnquiryActivity;
import com.mirevex.melanoom.info.HintDialogFragment;
import com.mirevex.melanoom.info.MoreActivity;
import com.mirevex.melanoom.push.SyncMessagesService;

public class DashboardActivity extends FragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        StyleHelper.run(this);
        HintDialogFragment.bind(this, "main");

        ViewGroup row = (ViewGroup) findViewById(R.id.row1);
        row.addView(createItem(Item.CHECK, R.string.dash_check, R.drawable.ic_dash_check));
        row.addView(createItem(Item.MONITOR, R.string.dash_monitor, R.drawable.ic_dash_monitor));

        row = (ViewGroup) findViewById(R.id.row2);
        row.addView(createItem(Item.PERSONS, R.string.dash_persons, R.drawable.ic_dash_persons));
        row.addView(createItem(Item.SCHEDULE, R.string.dash_schedule, R.drawable.ic_dash_schedule));

        row = (ViewGroup) findViewById(R.id.row3);
        row.addView(createItem(Item.MORE, R.string.dash_more, R.drawable.ic_dash_more));

        startService(new Intent(getApplicationContext(), SyncMessagesService.class));

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The counter defaults to 1 when absent and is stored already incremented, so the value
        // read is the number of this onCreate: the first run reads 1 and stores 2, and the third
        // reads 3 and stores 4. It counts every onCreate of this activity, so a recreation of the
        // screen also advances it.
        int startCounter = prefs.getInt("startCounter", 1);
        // commit writes the new value synchronously, before the checks below run.
        prefs.edit().putInt("startCounter", startCounter + 1).commit();

        // Only the exact values 1 and 3 trigger anything; every other count opens nothing extra.
        if (startCounter == 1) {
            startActivity(new Intent(getApplicationContext(), DisclaimerActivity.class));
            HintDialogFragment.show(this, "main");
        } else if (startCounter == 3) {
            // Show the enquiry screen on the third launch of the app
            startActivity(new Intent(getApplicationContext(), EnquiryActivity.class));
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryHelper.startSession(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryHelper.stopSession(this);
    }

    /**
     * Inflates one tile, sets its caption and places the icon above the text as the top compound
     * drawable. Inflating with a null parent drops the layout root's own parameters, which is why
     * TableRow parameters are set by hand below.
     */
    private View createItem(final Item itemId, int caption, int icon)
    {
        View item = LayoutInflater.from(this).inflate(R.layout.dash_item, null);

        TextView label = (TextView) item.findViewById(R.id.item_label);
        label.setText(caption);
        label.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);

        // The listener captures the final itemId, so each tile reports its own Item.
        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDashItemClicked(itemId);
            }
        });
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // Weight 1 on every tile lets the tiles in one row split its width evenly.
        params.weight = 1.0f;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        item.setLayoutParams(params);
        return item;
    }

    private void onDashItemClicked(Item itemId)
    {
        Class<? extends Activity> activity;
        switch (itemId)
        {
            case CHECK: activity = CheckActivity.class; break;
            case MONITOR: activity = MonitorActivity.class; break;
            case PERSONS: activity = PersonsActivity.class; break;
            case SCHEDULE: activity = ScheduleActivity.class; break;
            case MORE: activity = MoreActivity.class; break;
            // The default keeps activity definitely assigned for the compiler; with all five Item
            // constants handled, it is reached only if a constant is added without a case here.
            default:
                throw new RuntimeException("Invalid item ID: " + itemId);
        }
        startActivity(new Intent(getApplicationContext(), activity));
    }

    /**
     * Tile identifiers passed from createItem to the click handler; each maps to one screen in
     * onDashItemClicked.
     */
    private static enum Item
    {
        CHECK,
        MONITOR,
        PERSONS,
        SCHEDULE,
        MORE
    }
}
