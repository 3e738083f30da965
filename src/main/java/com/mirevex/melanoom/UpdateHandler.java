/*
 * When it receives a broadcast whose data string ends with this app's package name, it reloads the
 * stored schedule and sets its alarm again. For other packages nothing happens.
 */
package com.mirevex.melanoom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevex.melanoom.schedule.Schedule;

public class UpdateHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Simple check: verify that intent is for our app
        if (intent.getDataString().endsWith(context.getApplicationInfo().packageName)) {
            Schedule schedule = new Schedule(context);
            schedule.setAlarm();
        }
    }
}
