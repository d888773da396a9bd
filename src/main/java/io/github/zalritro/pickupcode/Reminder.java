package io.github.zalritro.pickupcode;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

/**
 * Optional daily reminder: "还有 N 件包裹没取".
 *
 * <p>An {@link AlarmManager} alarm fires daily at a user-chosen time (exact
 * while idle when the exact-alarm permission is granted, otherwise inexact).
 * The broadcast handler runs {@link #fire(Context)}, which counts pending
 * pickups and posts one notification linking to the pickup list. If there is
 * nothing pending it stays silent. Disabled by default.</p>
 *
 * <p>Debug log: {@code adb logcat -s PICKUPDEBUG}.</p>
 */
public final class Reminder {

    private static final String PREFS = "pickup_reminder";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";

    private static final String CHANNEL_ID = "pickup_reminder";

    /** Action of the reminder broadcast. */
    public static final String ACTION_FIRE = "io.github.zalritro.pickupcode.action.REMINDER";

    private static final int REQUEST = 8801;
    private static final int NOTIFY_ID = 8802;

    private static final String TAG = "PICKUPDEBUG";

    private Reminder() {}

    // ---------- preferences ----------

    public static boolean isEnabled(Context ctx) {
        // Off by default: with no stored value the reminder stays disabled until the user turns it
        // on.
        return prefs(ctx).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        // The flag is written first, so any later isEnabled check (for example from setTime)
        // already sees the new state.
        prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (enabled) schedule(ctx); else cancel(ctx);
    }

    public static int hour(Context ctx) {
        // Defaults to 09:00 when no time has been stored.
        return prefs(ctx).getInt(KEY_HOUR, 9);
    }

    public static int minute(Context ctx) {
        return prefs(ctx).getInt(KEY_MINUTE, 0);
    }

    public static void setTime(Context ctx, int hour, int minute) {
        prefs(ctx).edit().putInt(KEY_HOUR, hour).putInt(KEY_MINUTE, minute).apply();
        // A time change only reschedules while enabled; a disabled reminder picks up the new time
        // when it is next enabled.
        if (isEnabled(ctx)) schedule(ctx);
    }

    public static String timeLabel(Context ctx) {
        // A fixed locale keeps the two-digit zero padding the same whatever the device language,
        // for example 9:05 becomes "09:05".
        return String.format(Locale.CHINA, "%02d:%02d", hour(ctx), minute(ctx));
    }

    /** Next trigger instant in ms. */
    public static long nextTriggerAt(Context ctx) {
        return nextTriggerAt(hour(ctx), minute(ctx), System.currentTimeMillis());
    }

    /**
     * The next trigger instant in ms, strictly after {@code nowMs}. Pure;
     * delegates to {@link ReminderSchedule#nextTriggerAt}.
     */
    public static long nextTriggerAt(int hour, int minute, long nowMs) {
        return ReminderSchedule.nextTriggerAt(hour, minute, nowMs);
    }

    // ---------- exact-alarm permission ----------

    /** Live exact-alarm permission (checked at schedule time, not cached). */
    public static boolean exactAllowed(Context ctx) {
        // Before Android S there is no exact-alarm permission to check, so exact alarms are
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Any failure, including a missing AlarmManager, counts as not allowed, so scheduling
            // falls back to an inexact alarm.
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) { return false; }
    }

    /** Opens Settings for "alarms & reminders"; true if it could be launched. */
    public static boolean requestExactPermission(Context ctx) {
        // Before S there is no settings screen for this permission, so nothing is launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK is needed because ctx may be a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }

    // ---------- scheduling ----------

    /** (Re)schedule the next daily reminder. Exact while idle when allowed. */
    public static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = firePendingIntent(ctx);
            // The old alarm is cancelled first so only one pending reminder exists at a time.
            am.cancel(pi);
            long at = nextTriggerAt(ctx);

            // Exact-while-idle when allowed, else a best-effort alarm.
            if (exactAllowed(ctx)) {
                // Only one alarm is ever set; the next day's occurrence depends on fire()
                // rescheduling after it runs.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                Log.i(TAG, "REMINDER scheduled EXACT at " + timeLabel(ctx));
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                Log.w(TAG, "REMINDER scheduled INEXACT（未授予精确闹钟）at " + timeLabel(ctx));
            }
        } catch (Throwable t) {
            Log.w(TAG, "REMINDER schedule failed: " + t);
        }
    }

    /** Cancel the pending reminder (e.g. when disabled). */
    public static void cancel(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(firePendingIntent(ctx));
        } catch (Throwable ignored) {}
    }

    private static PendingIntent firePendingIntent(Context ctx) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.setAction(ACTION_FIRE);
        // The same request code, component and action give the same PendingIntent in schedule and
        // cancel, which is what lets cancel find the alarm.
        return PendingIntent.getBroadcast(ctx, REQUEST, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------- firing (reached via ReminderReceiver) ----------

    /**
     * Alarm handler: count pending pickups and post one notification, or stay
     * silent if nothing is pending. Off the main thread (the DB read), then
     * reschedules the next daily occurrence.
     */
    public static void fire(Context ctx) {
        // The application context is captured because the receiver's context must not be kept past
        // onReceive.
        final Context app = ctx.getApplicationContext();
        // The database read runs on a plain thread; the broadcast is not held open for it, so the
        // process may be killed before it ends.
        new Thread(() -> {
            try {
                int pending = countPending(app);
                if (pending <= 0) {
                    Log.i(TAG, "REMINDER fire: 没有待取件，静默跳过");
                } else {
                    notifyPending(app, pending);
                }
            } catch (Throwable t) {
                Log.w(TAG, "REMINDER fire failed: " + t);
            } finally {
                // The reschedule sits in finally so the daily chain continues even when counting
                // or notifying fails.
                try { schedule(app); } catch (Throwable ignored) {} // next day
            }
        }, "pickup-reminder").start();
    }

    /**
     * Runs the reminder check synchronously on the calling thread and returns
     * the pending count (0 on failure). Does not reschedule.
     */
    public static int fireNow(Context ctx) {
        try {
            // Unlike fire(), this runs on the caller's thread and does not reschedule, so calling
            // it leaves the daily alarm unchanged.
            int pending = countPending(ctx);
            if (pending <= 0) {
                Log.i(TAG, "REMINDER fire: 没有待取件，静默跳过");
            } else {
                notifyPending(ctx, pending);
            }
            return pending;
        } catch (Throwable t) {
            Log.w(TAG, "REMINDER fire failed: " + t);
            return 0;
        }
    }

    private static int countPending(Context ctx) {
        try {
            return PickupRepository.get(ctx).countPendingSync();
        } catch (Throwable t) {
            Log.w(TAG, "REMINDER count failed: " + t);
            // A failed count reads as zero, so the reminder stays silent instead of failing.
            return 0;
        }
    }

    private static void notifyPending(Context ctx, int pending) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating the channel each time is harmless: re-creating an existing channel keeps the
        // user's settings for it.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "取件提醒", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("每天提醒还有多少件包裹没取");
        nm.createNotificationChannel(ch);

        Intent open = new Intent(ctx, PickupListActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NOTIFY_ID doubles as the request code; it differs from REQUEST, so this activity intent
        // never replaces the alarm broadcast.
        PendingIntent contentIntent = PendingIntent.getActivity(
                ctx, NOTIFY_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle("还有 " + pending + " 件包裹没取")
                .setContentText("点击查看待取件清单")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // The fixed id makes each day's notification replace the previous one instead of stacking.
        nm.notify(NOTIFY_ID, nb.build());
        Log.i(TAG, "REMINDER notified pending=" + pending);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
