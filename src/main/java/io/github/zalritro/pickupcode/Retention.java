package io.github.zalritro.pickupcode;

/**
 * User-tunable retention window for tracked package history, plus helpers for
 * stale and probably-expired labels.
 */
public final class Retention {

    /** 0 = keep forever (never auto-deleted). */
    public static final int KEEP_FOREVER = 0;
    public static final int KEEP_30D     = 30;
    public static final int KEEP_90D     = 90;
    public static final int KEEP_180D    = 180;
    public static final int KEEP_365D    = 365;

    /** Fallback for unknown values. */
    public static final int DEFAULT_DAYS = 90;

    /** Age after which a receipt counts as probably expired (one day). */
    public static final long EXPIRED_AFTER_MS = 86_400_000L;

    /** Stale badges count days up to this, then show a capped label. */
    public static final int STALE_LABEL_MAX_DAYS = 7;

    private static final long DAY_MS = 86_400_000L;

    private Retention() {}

    /** Selectable retention options. */
    public static int[] options() {
        // A new array each call, so callers cannot change the list of options.
        return new int[] { KEEP_FOREVER, KEEP_30D, KEEP_90D, KEEP_180D, KEEP_365D };
    }

    public static int sanitize(int days) {
        for (int d : options()) if (d == days) return days;
        // A stored value outside the options, for example 45, becomes 90.
        return DEFAULT_DAYS; // unknown values fall back to the default
    }

    /** Short label for settings rows / chips. */
    public static String label(int days) {
        switch (sanitize(days)) {
            case KEEP_FOREVER: return "永久保留";
            case KEEP_30D:     return "30 天";
            case KEEP_180D:    return "180 天";
            case KEEP_365D:    return "1 年";
            case KEEP_90D:     return "90 天";
            // Unreachable after sanitize, but the switch needs a result for every path.
            default:           return "90 天";
        }
    }

    /** Label paired with note explaining what happens when the window closes. */
    public static String labelWithHint(int days) {
        int d = sanitize(days);
        // Only KEEP_FOREVER gets here, since sanitize returns one of the listed options.
        if (d <= 0) return "永久保留 · 已取件记录也不会自动删除";
        return d + " 天 · 已取件记录保留 " + d + " 天后自动清理";
    }

    /** Cutoff timestamp; rows older than this may be cleaned. 0 means keep forever. */
    public static long cutoffBefore(int days, long now) {
        int d = sanitize(days);
        if (d <= 0) return 0L;
        // The long cast avoids int overflow, for example 365 × 86,400,000 ms is more than
        // Integer.MAX_VALUE.
        return now - (long) d * DAY_MS;
    }

    /** Stale day count = whole days since receipt, clamped at zero. */
    public static int staleDays(long receivedAt, long nowMillis) {
        // A missing receipt time (0 or below) gives zero days, not the time since the epoch.
        if (receivedAt <= 0) return 0;
        return daysSince(receivedAt, nowMillis);
    }

    /** Chinese stale label; empty for zero days. */
    public static String staleBadge(int staleDays) {
        if (staleDays <= 0) return "";
        // Anything past seven days shows the capped "7 days or more" label instead of the real
        // count.
        if (staleDays > STALE_LABEL_MAX_DAYS) return "滞留 " + STALE_LABEL_MAX_DAYS + " 天以上";
        return "滞留 " + staleDays + " 天";
    }

    /** Whole days since receipt, clamped at zero for clock rollback tolerance. */
    public static int daysSince(long receivedAt, long nowMillis) {
        if (receivedAt <= 0) return 0;
        if (nowMillis <= receivedAt) return 0;
        // Integer division floors, so 47 hours counts as 1 day.
        return (int) ((nowMillis - receivedAt) / DAY_MS);
    }

    /**
     * Returns whether {@code receivedAt} is more than {@link #EXPIRED_AFTER_MS}
     * ago. This only classifies; it deletes nothing.
     */
    public static boolean isProbablyExpired(long receivedAt, long nowMillis) {
        if (receivedAt <= 0) return false;
        // Strictly greater: exactly 24 hours old is not yet expired.
        return nowMillis - receivedAt > EXPIRED_AFTER_MS;
    }
}
