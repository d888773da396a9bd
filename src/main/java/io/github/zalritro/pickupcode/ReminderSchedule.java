package io.github.zalritro.pickupcode;

import java.util.Calendar;

/**
 * Pure next-fire time for the daily pickup reminder.
 *
 * <p>Kept separate from {@link Reminder} (which needs a {@code Context} for
 * SharedPreferences and AlarmManager) so it has no Android dependency. The
 * reminder is a one-shot alarm re-scheduled after every fire, so each
 * reschedule recomputes the time with {@link Calendar}.</p>
 */
public final class ReminderSchedule {

    private ReminderSchedule() {}

    /**
     * The next trigger instant in ms, strictly after {@code nowMs}. If the
     * configured time has already passed (or is exactly now) today, it is
     * pushed to the same time tomorrow, so a reschedule never re-fires
     * immediately.
     */
    public static long nextTriggerAt(int hour, int minute, long nowMs) {
        // The default time zone is used, so the trigger follows the device's local wall clock.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMs);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Equal to now also rolls over, so the result is always strictly later than nowMs.
        if (c.getTimeInMillis() <= nowMs) {
            // Adding a calendar day keeps the same wall-clock time across DST changes, unlike
            // adding 24 hours.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c.getTimeInMillis();
    }
}
