package io.github.zalritro.pickupcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily reminder alarm and hands off to {@link Reminder#fire} to
 * count pending pickups and notify.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This returns at once; fire does its work on its own thread.
        Reminder.fire(context);
    }
}
