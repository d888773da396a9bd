package io.github.zalritro.pickupcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 开机广播——Reminder 已开启时重新排程一次；未开启直接忽略。
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Receivers must not throw, so any scheduling error is only logged.
        try {
            // When the reminder is off, boot leaves scheduling untouched.
            if (Reminder.isEnabled(ctx)) {
                Reminder.schedule(ctx);
                Log.i("PICKUPDEBUG", "REMINDER rescheduled after boot");
            }
        } catch (Throwable t) {
            Log.w("PICKUPDEBUG", "REMINDER boot reschedule failed: " + t);
        }
    }
}
